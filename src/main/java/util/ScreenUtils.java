/*
 * Screen size and window brightness helpers. Both size getters read DisplayMetrics, which follow
 * the current orientation. On a 1080x2340 display held in portrait, getScreenWidth returns 2340
 * and getScreenHeight returns 1080; in landscape the values swap.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.WindowManager;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The display's vertical pixel count, whatever the orientation: the screen's "width" as the
     * activity's layout code counts it.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The display's horizontal pixel count, whatever the orientation: in portrait the preview is
     * 3/5 of it wide and centred with (getScreenHeight - width) / 2.
     */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The window's screen brightness, 0..1, or a negative value while it follows the system.
     */
    public static float getBrightness(Activity activity) {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    /**
     * A value from 0 to 1 sets a fixed level; a negative value such as BRIGHTNESS_OVERRIDE_NONE
     * (-1) hands brightness back to the system.
     */
    public static void setBrightness(Activity activity, float brightness) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.screenBrightness = brightness;
        // Writing the params back is what applies the change; editing them alone does nothing.
        activity.getWindow().setAttributes(params);
    }
}
