package com.velrazo.croberts.mantis.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.velrazo.croberts.mantis.util.AppConfig;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds information relating to the Mantis device the user is currently connected to.
 */
public class MantisDevice {

    private static MantisDevice instance;
    private BluetoothDevice device;
    private int rawRssi;
    private String displayName = "";
    private String model = "";

    public MantisDevice(BluetoothDevice device, int rssi, String name) {
        this.device = device;
        // Offset by 50 and capped at 0, e.g. rssi -70 gives -20 and rssi -40 gives 0.
        this.rawRssi = rssi + 50;

        if (rawRssi > 0) {
            rawRssi = 0;
        }

        this.model = name;
    }

    public static void connect(MantisDevice device) {
        // Connect to the given Mantis.

        Logger.logDebug("Hardware", "Connecting to a " + device.getModel() + "!!!");
        // Replaces the current instance; getInstance returns this device from now on.
        instance = device;
    }

    public static MantisDevice getInstance() {
        // Get the currently connected instance. Returns a not connected instance if none is currently set.

        if (instance == null) {
            // Placeholder with a null device and empty model, so getAddress and updateDisplayName
            // need a device set through connect first.
            instance = new MantisDevice(null, 0, "");
        }

        return instance;
    }

    public static String getLastConnectedName() {
        // Return the name of the last Mantis that was connected. Will return "none" if none has been.

        String lastName = Prefs.getString("last_mantis_name", "none");
        Logger.logDebug("Mantis", "Last connected mantis was: " + lastName);
        return lastName;
    }

    public static void saveLastConnectedName(String name) {
        // Save the given name as the last connected name.

        Prefs.putString("last_mantis_name", name);
    }

    public boolean isSpecialModel() {
        // Check whether this is an DFMX or X2 model.

        return this.isX2() || this.isDfmx();
    }

    public String getAddress() {
        // Return the address of this Mantis.

        return device.getAddress();
    }

    public BluetoothDevice getDevice() {
        // Return the Bluetooth Device given to this Mantis.

        return device;
    }

    public String getDisplayName() {
        // Return the Mantis's display name.

        return this.displayName;
    }

    public String getModel() {
        // Return the model of the current Mantis.

        return this.model;
    }

    public int getLevel() {
        // Return a level indicating the bluetooth signal strength.

        double dist = this.rawRssi / -25f;

        // rawRssi is never positive, so dist is never negative and d is below 0.5, rounding dist
        // down to a multiple of 0.5, e.g. 2.4 becomes 2.0.
        double d = dist % 0.5;

        if (d < 0.5) {
            // Round down to a multiple of 0.5.
            dist -= d;
        } else {
            dist += d;
        }

        double distReversed = dist + 1;

        distReversed = Math.ceil(distReversed);

        return (int) distReversed;
    }

    public int getRawRssi() {
        // Return the signal strength, offset by 50 and capped at 0.

        return this.rawRssi;
    }

    public boolean isDfmx() {
        // Check whether this is an DFMX.

        return model.equals("DFMX") || AppConfig.dfmxOverride;
    }

    public boolean isModernHardware() {
        // Check whether this is a DFMX or an X10
        return isDfmx() || isX10();
    }

    public boolean isV1() {
        // Check whether this is a Mantis V1.

        return this.model.equals("V1") || AppConfig.v1Override;
    }

    public boolean supportsAdvancedFeatures() {
        // Check whether this Mantis is not a V1 or a feature override is set.

        return !this.isV1() || AppConfig.advancedFeatures || AppConfig.dfmxOverride || AppConfig.extraFeatures;
    }

    public boolean isX10() {
        return AppConfig.x10Override || model.equals("X10");
    }

    public boolean hasRecoilMeter() {
        // Check whether this Mantis measures recoil; only the X10 does.
        return isX10();
    }

    public boolean isX2() {
        // Check whether this is an X2.

        return model.equals("X2");
    }

    public boolean isX8() {
        // Check whether this is an X8.

        return model.equals("X8");
    }

    public void updateDisplayName(String lastUsed) {
        // Update the display name of this Mantis.

        String name = device.getName();

        try {
            // Keeps everything from the first digit onward; a name with no digit makes group()
            // throw, and the raw name is used.
            Pattern regex = Pattern.compile("[0-9].*");
            Matcher regexMatcher = regex.matcher(name);
            regexMatcher.find();

            displayName = "Mantis-" + regexMatcher.group(0);
        } catch (Exception e) {
            displayName = name;
        }

        // Compared against the raw device name, not the built display name.
        if (name.equals(lastUsed)) {
            displayName += " (Previously Used)";
        }
    }
}
