/*
 * Implementation of the primary service API that only keeps the Context and the shared
 * ContextHolder it is given.
 */
package primary;

import android.content.Context;

import holder.ContextHolder;

import primaryapi.PrimaryServiceApi;

public class PrimaryService implements PrimaryServiceApi {

    public final Context context;
    public final ContextHolder contextHolder;

    public PrimaryService(Context context, ContextHolder contextHolder) {
        this.context = context;
        this.contextHolder = contextHolder;
    }
}
