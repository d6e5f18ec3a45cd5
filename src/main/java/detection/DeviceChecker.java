/*
 * Reports whether the device is safe by checking a fixed list of system paths for an su binary.
 * The first path that exists makes it return false; if none exists, it returns true.
 */
package detection;

import java.io.File;

/**
 * 设备安全检查：系统路径下存在su即视为已root，不安全
 */
public final class DeviceChecker {

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su", "/su/bin/su"
    };

    private DeviceChecker() {
    }

    public static boolean isDeviceSafe() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return false;
            }
        }
        return true;
    }
}
