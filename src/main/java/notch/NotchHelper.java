/*
 * Singleton helper that detects a display cutout and lets a window lay out into it. hasNotch
 * returns false below API 28 and asks the display on API 29 and up. On API 28 it reads the decor
 * view's root insets, which exist only once the window is attached.
 */
package notch;

import android.app.Activity;
import android.os.Build;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * Display cutout (notch) support, API 28 and up.
 */
public final class NotchHelper {

    /**
     * Created eagerly; the class holds no state, so one shared instance is enough.
     */
    private static final NotchHelper INSTANCE = new NotchHelper();

    private NotchHelper() {
    }

    public static NotchHelper getInstance() {
        return INSTANCE;
    }

    public boolean hasNotch(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The display knows its cutout before the window is attached and has insets.
            return activity.getWindowManager().getDefaultDisplay().getCutout() != null;
        }
        // On API 28 getRootWindowInsets is null before the view is attached, so calling too early
        // returns false even on a notched screen.
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }

    /**
     * Lays the window out into the cutout's short edges.
     */
    public void applyNotch(Activity activity) {
        // Does nothing below API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            // Writing the params back with setAttributes is what applies the new cutout mode.
            activity.getWindow().setAttributes(params);
        }
    }
}
