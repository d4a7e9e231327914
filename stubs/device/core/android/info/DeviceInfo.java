/*
 * Stand-in for the device-info library that Analytics uses, which is not served: one line
 * describing the phone, built from android.os.Build.
 */
package device.core.android.info;

import android.os.Build;

public class DeviceInfo {
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + "), Android "
                + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")";
    }
}
