/*
 * Stand-in for the device-info library that the account sync uses, which is not served: the
 * phone's make, model and system, from android.os.Build, as JSON.
 */
package device.info.library.core;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("manufacturer", Build.MANUFACTURER);
        json.put("model", Build.MODEL);
        json.put("device", Build.DEVICE);
        json.put("os_version", Build.VERSION.RELEASE);
        json.put("sdk", Build.VERSION.SDK_INT);
        return json;
    }
}
