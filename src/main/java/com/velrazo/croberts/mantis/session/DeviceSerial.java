/*
 * A singleton that collects the device's identity as strings arrive: code, product name, hardware
 * version and firmware version. After each of the last three setters, it checks whether the set is
 * complete. notifyIfComplete tells the connector it is ready when the product, hardware and
 * firmware values are positive and no code is set. clearInstance drops the singleton, so the next
 * getInstance starts with empty fields.
 */
package com.velrazo.croberts.mantis.session;

import com.velrazo.croberts.mantis.bluetooth.MantisConnector;
import com.velrazo.croberts.mantis.util.Logger;

public class DeviceSerial
{

    private static DeviceSerial instance = null;

    private String TAG = "Serial";
    private String code = null;
    private int firmwareVersion;
    private int hardwareVersion;
    private int productId;

    public interface SerialCallback
    { }

    /**
     * An unknown name gives -1, which keeps notifyIfComplete from firing; a null name makes the
     * switch throw NullPointerException.
     */
    public static int productIdFor(String device)
    {
        switch(device)
        {
            case "V1":
                return 1;
            case "X3":
                return 2;
            case "X7":
                return 3;
            case "X10":
                return 4;
            case "D1":
                return 5;
            case "X2":
                return 6;
            case "X8":
                return 7;
            default:
                return -1;
        }
    }

    public static void clearInstance() {
        instance = null;
    }

    public static DeviceSerial getInstance()
    {
        if(instance == null) instance = new DeviceSerial();
        return instance;
    }

    public int getFirmwareVersion()
    { return firmwareVersion; }

    public void setCode(String code)
    {
        Logger.logDebug(TAG, "setCode: " + code);
        this.code = code;
    }

    /**
     * A non-numeric value is logged and leaves the previous version in place (0 at first), which
     * keeps the completeness check from passing; the check still runs.
     */
    public void setFirmwareVersion(String firmwareVersion)
    {
        Logger.logDebug(TAG, "setFirmwareVersion: " + firmwareVersion);
        try {
            this.firmwareVersion = Integer.valueOf(firmwareVersion);
        } catch (Exception e) {
            Logger.logError(TAG, "" + e, e);
        }
        notifyIfComplete();
    }

    public void setHardwareVersion(String hardwareVersion)
    {
        Logger.logDebug(TAG, "setHardwareVersion: " + hardwareVersion);
        try {
            this.hardwareVersion = Integer.valueOf(hardwareVersion);
        } catch (Exception e) {
            Logger.logError(TAG, "" + e, e);
        }
        notifyIfComplete();
    }

    public void setProduct(String product)
    {
        Logger.logDebug(TAG, "setProduct: " + product);
        this.productId = productIdFor(product);
        notifyIfComplete();
    }

    private void notifyIfComplete()
    {
        Logger.logDebug(TAG, code + " " + productId + " " + hardwareVersion + " " + firmwareVersion);

        // The product and versions default to 0, so all three setters must have succeeded with
        // positive values, and a non-null code blocks the notice. Each later setter call that
        // keeps the set complete notifies again.
        if((code == null) && (productId > 0) && (hardwareVersion > 0) && (firmwareVersion > 0)) {
            MantisConnector.getInstance().notifyReady();
            addCallback(new SerialCallback(){ });
        }
    }

    public void addCallback(SerialCallback callback)
    {
    }
}
