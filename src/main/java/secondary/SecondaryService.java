/*
 * Implementation of the secondary service API that only keeps the Context and the shared
 * ContextHolder it is given.
 */
package secondary;

import android.content.Context;

import holder.ContextHolder;

import secondaryapi.SecondaryServiceApi;

public class SecondaryService implements SecondaryServiceApi {

    public final Context context;
    public final ContextHolder contextHolder;

    public SecondaryService(Context context, ContextHolder contextHolder) {
        this.context = context;
        this.contextHolder = contextHolder;
    }
}
