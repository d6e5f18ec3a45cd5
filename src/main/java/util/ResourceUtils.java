/*
 * Resolves resource ids by name at run time against the calling app's own package, rather than
 * through generated constants.
 */
package util;

import android.content.Context;

public final class ResourceUtils {

    private ResourceUtils() {
    }

    /**
     * The id of the resource of the given type ("layout", "id", "string", "color", ...) and name
     * in the app's package; 0 when there is none.
     */
    public static int getResId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
