/*
 * Static helpers for runtime permissions and device state. requestPermission throttles prompts by
 * storing the time of each non-forced request in Prefs, keyed by the permission's own name. It
 * skips any new request made within 24 hours of that stamp, which wasRequestedToday reads back.
 * The remaining methods are one-shot checks of Bluetooth, notification and storage status.
 */
package com.velrazo.croberts.mantis.util;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.velrazo.croberts.mantis.DataController;

import java.util.Date;

public class AppPermissions
{
    /**
     * Holds the intent action that asks the user to turn Bluetooth on, not a permission name.
     */
    public static String[] REQUEST_ENABLE_ACTIONS = {BluetoothAdapter.ACTION_REQUEST_ENABLE};
    public static String[] STORAGE_PERMISSIONS = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /**
     * The outcome reaches the activity's onRequestPermissionsResult with requestCode. A forced
     * request skips the 24-hour check and leaves the stored timestamp unchanged.
     */
    public static void requestPermission(Activity activity, int requestCode, String permission, boolean forceRequest)
    {
        if (!forceRequest)
        {
            // Check whether permission was requested within the last day
            if (wasRequestedToday(permission))
            {
                return;
            }
            // Record the request in preferences
            try
            {
                // The stamp is written before the request is made, so the throttle applies even if
                // the user dismisses the dialog. A failure here is only logged, and the request
                // still goes ahead.
                Prefs.putString(permission, Utilities.formatIsoDate(new Date()));
            }
            catch (Exception e)
            {
                Logger.logError("AppPermissions", "" + e, e);
            }
        }

        // Request the permission
        ActivityCompat.requestPermissions(activity, new String[]{ permission }, requestCode);
    }

    private static boolean wasRequestedToday(String permission)
    {
        String lastRequest = Prefs.getString(permission, null);
        if (lastRequest != null)
        {
            // Check whether the user was asked within the last day
            try
            {
                Date lastRequestDate = Utilities.parseDate(lastRequest);
                // 24*60*60*1000 is 86,400,000 ms, which fits in an int. Example: a stamp from 10
                // hours ago is later than now minus 24 hours, so this returns true.
                if (lastRequestDate.getTime() > System.currentTimeMillis() - (24*60*60*1000))
                {
                    // The user was asked recently, no need to ask again
                    return true;
                }
            }
            catch (Exception e)
            {
                // An unparseable stamp is logged and treated as no record, so the caller asks
                // again.
                Logger.logError("AppPermissions", "" + e, e);
            }
        }
        return false;
    }

    /**
     * Checks whether bluetooth is enabled.
     */
    public static boolean isBluetoothEnabled(Activity activity)
    {
        BluetoothManager btManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        return btManager.getAdapter().isEnabled();
    }

    public static boolean areNotificationsEnabled(Context context)
    {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static boolean hasReadStoragePermission()
    {
        // Checks against the context held by DataController rather than an activity, so that
        // context must already be set.
        int permissionCheck = ContextCompat.checkSelfPermission(DataController.getInstance().context,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasWriteStoragePermission(Activity activity)
    {
        int permissionCheck = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }
}
