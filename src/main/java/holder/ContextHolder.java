/*
 * Immutable wrapper around one Context, passed to both services so they share the same holder.
 */
package holder;

import android.content.Context;

/**
 * Holds the context that the primary and secondary services share.
 */
public class ContextHolder {

    public final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
