/*
 * Manages one Bluetooth LE link to a Mantis sensor, from scan to teardown. A scan callback filters
 * advertisements by name and classifies each device by type, then collects the supported devices
 * seen within one second of the first. It then either connects to a lone device or hands a list
 * sorted by signal strength to the scan listener. Once connected, the GATT callback maps
 * characteristics by UUID and, for advanced devices, queues subscriptions, info reads and control
 * writes through one BleQueue that the read, write and descriptor callbacks advance. Notifications
 * are routed to boot handling, calibration handling or the current DataPipe, while a 3-second
 * watchdog disconnects when a running stream goes quiet, and disconnect is deferred while a
 * recording is in progress.
 */
package com.velrazo.croberts.mantis.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.session.BootState;
import com.velrazo.croberts.mantis.session.ConnectionController;
import com.velrazo.croberts.mantis.session.DeviceSerial;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.util.AppConfig;
import com.velrazo.croberts.mantis.util.Analytics;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

/**
 * Singleton that owns the adapter, the scan callbacks, the single BluetoothGatt and the flags that
 * gate streaming; its public characteristic fields are set during service discovery.
 */
@TargetApi(21)
public class MantisConnector {
    /**
     * onConnected is called for V1 devices on their first data packet and for advanced devices
     * right after service discovery; onDisconnected is called at the end of a full disconnect.
     */
    public interface StatusListener {
        void onDisconnected();
        void onConnected();
    }

    /**
     * onSerialRead fires after every serial-number read callback, even when the serial is rejected
     * as unset; onReady fires only through notifyReady.
     */
    public interface ReadyListener {
        void onSerialRead();
        void onReady();
    }

    /**
     * onScanTimeout receives the last unsupported device type seen during the scan, or null when a
     * connection fails before any data arrives; onStateChanged receives every value passed to
     * updateState.
     */
    public interface ScanListener {
        void onDevicesReady();
        void onStateChanged(int state);
        void onScanTimeout(String pendingDeviceType);
    }

    /**
     * Created lazily by getInstance; its Handler fields are built at that moment, so the first
     * call must come from a thread with a Looper.
     */
    private static MantisConnector instance;
    /**
     * Assigned by UUID in onServicesDiscovered; writeValue and writeCharacteristic drop any write
     * aimed at one that is still null.
     */
    public BluetoothGattCharacteristic notifyCharacteristic;
    public BluetoothGattCharacteristic v1DataCharacteristic;
    public BluetoothGattCharacteristic ePacketCharacteristic;
    public BluetoothGattCharacteristic calibrationCharacteristic;
    public BluetoothGattCharacteristic sampleRateCharacteristic;
    public BluetoothGattCharacteristic mountLocationCharacteristic;
    /**
     * Standard Client Characteristic Configuration descriptor, written by setSubscription to turn
     * notifications on or off.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private String tag = "BluetoothRegulator";
    /**
     * Carries the scan-timeout runnable; onDeviceFound clears it, so finding a supported device
     * cancels the timeout.
     */
    private Handler scanHandler = new Handler();
    /**
     * Delays selectDevice by one second after the first supported device, so other devices
     * advertising in that window are collected too.
     */
    private Handler foundDeviceHandler = new Handler();
    /**
     * Runs the recurring 3-second checkWatchdog; startNotifications and stopStreaming clear it.
     */
    private Handler watchdogHandler = new Handler();

    /**
     * Static, so the value carries across scans. The first timeout fires after 10000 ms; each
     * timeout adds 3000 ms and clamps at 12000, so 10000 becomes 13000, is clamped to 12000 and
     * stays there for every later scan.
     */
    private static long scanTimeoutMs = 10000;
    /**
     * Set by each streamed packet and cleared by each watchdog pass; a pass that still finds it
     * false means no packet arrived in the last 3 seconds.
     */
    private boolean dataSeen = false;
    /**
     * While false, notifications from advanced devices are not passed to the pipe;
     * startNotifications sets it and stopStreaming clears it.
     */
    private boolean watchdogDisabled = false;
    /**
     * Allows one automatic reconnect after a disconnect that comes before any data: a fresh
     * connect sets it, and the retry path clears it.
     */
    private boolean connectRetryable = false;
    /**
     * True once packets are flowing; a new subscription to notifyCharacteristic resets it, so the
     * next packet re-arms the watchdog.
     */
    private boolean streaming = false;
    /**
     * Chooses how a disconnect callback is handled and makes the first packet store the device
     * name; cleared on every connect and disconnect.
     */
    private boolean hasReceivedData = false;
    /**
     * The last unsupported type seen during a scan; it is passed to onScanTimeout so the listener
     * can report it.
     */
    private String pendingDeviceType;

    private BluetoothLeScanner leScanner;
    private ScanCallback scanCallback;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt gatt;
    public BluetoothDevice connectedDevice;
    private StatusListener statusListener;
    private ScanListener scanListener;
    private ReadyListener readyListener;
    /**
     * Devices seen in the current scan, deduplicated by address; cleared on startScan, on a fresh
     * connect and on disconnect.
     */
    private ArrayList<MantisDevice> foundDevices = new ArrayList<MantisDevice>();

    private BluetoothGattCharacteristic batteryCharacteristic;
    private BluetoothGattCharacteristic serialNumberCharacteristic;
    private BluetoothGattCharacteristic firmwareCharacteristic;
    private BluetoothGattCharacteristic hardwareCharacteristic;
    private BluetoothGattCharacteristic productCharacteristic;
    // 1 disconnected, 2 scanning, 3 connecting, 5 V1 handshake, 6 connected
    private int connectionState = 1;

    /**
     * -1 means not read yet; otherwise it holds the battery read result after the curve below.
     * Reset to -1 on disconnect.
     */
    public int batteryPercent = -1;
    /**
     * Set by onHardwareCalibrated and cleared on each connect; until it is set, calibration
     * notifications are consumed instead of treated as data.
     */
    private boolean hardwareCalibrated = false;

    /**
     * Reschedules disconnect every 300 ms while a recording is still running.
     */
    private Handler disconnectHandler = new Handler();
    /**
     * Set while disconnect waits for recording to stop; a completed descriptor write that sees it
     * calls disconnect again.
     */
    private boolean disconnectPending = false;

    /**
     * Serializes GATT operations: the read, write and descriptor-write callbacks each call
     * processNext to start the next queued action.
     */
    public BleQueue operationQueue = new BleQueue();

    /**
     * Scan path used below API 21.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // Drops names that do not start with mantis and addresses already collected.
                    if(!isUnknownMantis(device)) return;
                    Logger.logDebug(tag, "onLeScan");

                    String type = "X2";
                    // The raw advertisement bytes are read as UTF-8 text, and only the part before
                    // the first newline is searched. The checks run in order and the first
                    // substring found wins, so a first part containing X10 yields X10. Unmatched
                    // text, or a null record, is treated as V1.
                    if(scanRecord != null) {
                        String headerInfo = new String(scanRecord, Charset.forName("UTF-8"));
                        String[] parts = headerInfo.split("\n");
                        String first_part = parts[0];
                        if (first_part.contains("X3")) type = "X3";
                        else if(first_part.contains("X7")) type = "X7";
                        else if(first_part.contains("X8")) type = "X8";
                        else if(first_part.contains("X10")) type = "X10";
                        else if(first_part.contains("D1")) type = "DFMX";
                        else if(first_part.contains("X2")) type = "X2";
                        else type = "V1";
                    } else {
                        type = "V1";
                    }

                    onDeviceFound(device, rssi, type);
                }
            };

    /**
     * Unsupported types are only remembered for the timeout report and are never added. A
     * supported device cancels the scan timeout and joins foundDevices; if it is the first one, it
     * also starts the one-second window that ends in selectDevice.
     */
    private void onDeviceFound(final BluetoothDevice device, int rssi, String type) {
        if(!isSupportedType(type)) {
            pendingDeviceType = type;
            return;
        }
        // Clears the stored serial so a previous device's serial is not kept; a serial read after
        // connection sets it again.
        ShooterSettings.getInstance().setSerialNumber(null);
        Logger.logDebug(tag, "foundDevice: " + device.getName());

        scanHandler.removeCallbacksAndMessages(null);
        MantisDevice mantisDevice = new MantisDevice(device, rssi, type);
        foundDevices.add(mantisDevice);
        if(foundDevices.size() == 1) {
            foundDeviceHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    selectDevice();
                }
            }, 1000);
        }
    }

    public static MantisConnector getInstance() {
        if(instance == null) {
            instance = new MantisConnector();
        }
        return instance;
    }

    /**
     * Only X7 and X10 devices are collected; every other type, V1 included, ends up as
     * pendingDeviceType.
     */
    private boolean isSupportedType(String type) {
        return type.equals("X7") || type.equals("X10");
    }

    private boolean isUnknownMantis(BluetoothDevice device) {
        // The name needs at least six characters whose first six match mantis ignoring case, so
        // Mantis and MANTIS-X10 pass while Manti or a null name fails.
        boolean appearsToBeMantis = (device.getName() != null && device.getName().length() > 5 && device.getName().substring(0, 6).equalsIgnoreCase("mantis"));
        if(!appearsToBeMantis) return false;

        // A device already in foundDevices is ignored, so repeated advertisements do not add
        // duplicates.
        for(MantisDevice mantisDevice : foundDevices) { if(mantisDevice.getAddress().equals(device.getAddress())) return false; }
        return true;
    }

    /**
     * Drives the connection after connectGatt; each callback that completes a queued operation
     * advances operationQueue.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();

            // During a boot exchange, every notification belongs to BootState and is not parsed as
            // sensor data.
            if(BootState.getInstance().isActive()) {
                BootState.getInstance().onReceive(data);
                return;
            } else if(calibrationCharacteristic == characteristic) {
                Logger.logDebug(tag, "Hardware calibration onCharacteristicChanged");
                if(!hardwareCalibrated) {
                    if (data[0] == 0) {
                        Logger.logDebug(tag, "Hardware calibration onCharacteristicChanged CALIBRATED");
                        ShooterSettings.getInstance().appendLog("Firmware Calibrated");
                        DataController.getInstance().showMessage("Firmware Calibrated Notification");
                        onHardwareCalibrated("onCharacteristicChanged");
                    } else {
                        Logger.logDebug(tag, "Hardware calibration onCharacteristicChanged NOT CALIBRATED");
                        ShooterSettings.getInstance().appendLog("Firmware Not Calibrated");
                    }
                    return;
                }
            } else if(characteristic == mountLocationCharacteristic) {
                Log.i("morgan", "mount location char changed!!");
                DataController.getInstance().showMessage("Mount Location Notification");
            } else if(!hasReceivedData) {
                setHasReceivedData(true);
                Logger.logDebug(tag, "onCharacteristicChanged: We have received data! remember " + gatt.getDevice().getName());
                MantisDevice.saveLastConnectedName(gatt.getDevice().getName());
                if(MantisDevice.getInstance().isV1()) {
                    onConnected();
                }
            }

            connectionState = 6; //it's connected... we are getting data!
            // connectionState is already 6 at this point, yet packets from advanced devices do not
            // reach the pipe until startNotifications has set watchdogDisabled.
            if(!watchdogDisabled && MantisDevice.getInstance().supportsAdvancedFeatures()) return; //wait for hardware calibration...

            // The first packet of a stream arms the watchdog; later packets only refresh dataSeen,
            // which the watchdog checks every 3 seconds.
            if(!streaming) {
                ShooterSettings.getInstance().appendLog("Getting Data Stream");
                watchdogHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkWatchdog(true);
                    }
                }, 3000);
            }

            dataSeen = true;
            streaming = true;

            // Packets go to whichever DataPipe instance the E or H stream setup last installed.
            DataPipe.getInstance().parsePacket(data);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] data = characteristic.getValue();
            String uuid = characteristic.getUuid().toString().toUpperCase();

            if(uuid.equals("00002A19-0000-1000-8000-00805F9B34FB") && data != null) { //battery
                // data[0] is a signed byte, so a raw reading above 127 arrives negative.
                batteryPercent = data[0];

                // map the raw reading onto a tangent curve and keep the lower value
                float percent = batteryPercent / 100.0f;
                // Worked example: a raw 80 gives 0.8, then 1.2; tan(1.2) is about 2.57, times 20
                // about 51.4, so 51 is kept. A raw 100 gives tan(1.5) times 20, about 282, so 100
                // is kept, and a raw 50 ends at 18.
                float voltage = (percent * 3.0f) / 2.0f;
                double batteryPercentCurve = Math.tan(voltage) * 20.0;
                batteryPercent = Math.min(batteryPercent, (int) batteryPercentCurve);

                DataController.getInstance().showMessage("Battery Read");
                Prefs.putInt("battery_percentage", batteryPercent);
            } else if(uuid.equals("00002A24-0000-1000-8000-00805F9B34FB") && data != null) { //product
                String product = new String(data, Charset.forName("UTF-8"));
                DeviceSerial.getInstance().setProduct(product);
            } else if(uuid.equals("00002A27-0000-1000-8000-00805F9B34FB") && data != null) { //hardware
                String hardware = new String(data, Charset.forName("UTF-8"));
                DeviceSerial.getInstance().setHardwareVersion(hardware);
            } else if(uuid.equals("00002A26-0000-1000-8000-00805F9B34FB") && data != null) { //firmware
                String firmware = new String(data, Charset.forName("UTF-8"));
                DeviceSerial.getInstance().setFirmwareVersion(firmware);
            } else if(uuid.equals("00002A25-0000-1000-8000-00805F9B34FB") && data != null) { //serial
                boolean success = false;
                // A serial made only of 0xFF bytes (-1 as signed bytes) is treated as unset and is
                // not stored, and an empty array counts as unset too. The listener is told either
                // way.
                for(int i = 0; i < data.length; i++) if(data[i] != -1) { success = true; break; };
                if(success) {
                    String serialNumber = new String(data, Charset.forName("UTF-8"));
                    DeviceSerial.getInstance().setCode(serialNumber);
                    ShooterSettings.getInstance().setSerialNumber(serialNumber);
                }
                if(readyListener != null) readyListener.onSerialRead();
            }

            // Calibration reads use the same rule as notifications: a first byte of 0 means
            // calibrated. The analytics event marks that the read, rather than a notification,
            // caught calibration first. Unlike the notification path, onHardwareCalibrated runs
            // here even if already calibrated, which sets up the H stream again.
            if(characteristic == calibrationCharacteristic) {
                Logger.logDebug(tag, "Hardware calibration characeristic read");
                if(data[0] == 0) {
                    Logger.logDebug(tag, "Hardware onCharacteristicRead CALIBRATED");
                    if(!hardwareCalibrated) Analytics.logEvent("CALIBRATION_WATCHDOG");
                    DataController.getInstance().showMessage("Firmware Calibrated");
                    onHardwareCalibrated("onCharacteristicRead");
                } else {
                    Logger.logDebug(tag, "Hardware onCharacteristicRead NOT CALIBRATED");
                    ShooterSettings.getInstance().appendLog("Hardware Not Calibrated");
                }
            }

            operationQueue.processNext();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Writes have no result handling; the callback only releases the queue for the next
            // action.
            operationQueue.processNext();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Reports state 6 before discovery finishes, so isConnected is already true while the
            // services are still unknown.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Logger.logDebug(tag, "STATE_CONNECTED: Discovering services...");
                updateState(6);
                BluetoothGatt gatt1 = getGatt();
                gatt1.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                updateState(1);
                // Three outcomes. A first failure before any data reconnects once through the
                // retry path of connect. A second failure closes and drops the GATT and reports a
                // timeout with a null type. A drop after data has arrived performs the full
                // disconnect.
                if (!hasReceivedData && connectRetryable) {
                    Logger.logDebug(tag, "STATE_DISCONNECTED: Failed to connect once... retry connection...");
                    connect(connectedDevice);
                } else if (!hasReceivedData) {
                    Logger.logDebug(tag, "STATE_DISCONNECTED: We never received data from mantis");
                    gatt.close();
                    MantisConnector.this.gatt = null;
                    if(scanListener != null) scanListener.onScanTimeout(null);
                } else {
                    Logger.logDebug(tag, "STATE_DISCONNECTED: disconnect");
                    disconnect();
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A deferred disconnect is retried whenever a descriptor write completes, in addition
            // to the 300 ms timer.
            if(disconnectPending) disconnect();
            operationQueue.processNext();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (Build.VERSION.SDK_INT >= 21) {
                    BluetoothGatt gatt1 = getGatt();
                    // A denied priority request is only logged, and setup continues.
                    if (gatt1.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)) {
                        Logger.logDebug(tag, "CONNECTION_PRIORITY_HIGH granted");
                    } else Logger.logDebug(tag, "CONNECTION_PRIORITY_HIGH denied");
                }
                // Each characteristic in every service is matched against the known UUIDs; unknown
                // ones are ignored, and a later match of the same UUID overwrites an earlier one.
                for (BluetoothGattService service : getGatt().getServices()) {
                    for(BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        String uuid = characteristic.getUuid().toString().toUpperCase();
                        if(uuid.equals("0000FFE1-0000-1000-8000-00805F9B34FB")) {
                            v1DataCharacteristic = characteristic;
                        } else if(uuid.equals("6E400003-204D-616E-7469-732054656368")) {
                            notifyCharacteristic = characteristic;
                        } else if(uuid.equals("6E400005-204D-616E-7469-732054656368")) {
                            ePacketCharacteristic = characteristic;
                        } else if(uuid.equals("6E400006-204D-616E-7469-732054656368")) {
                            sampleRateCharacteristic = characteristic;
                        } else if(uuid.equals("6E40000A-204D-616E-7469-732054656368")) {
                            calibrationCharacteristic = characteristic;
                        } else if (uuid.equals("00002A25-0000-1000-8000-00805F9B34FB")) {
                            serialNumberCharacteristic = characteristic;
                        } else if (uuid.equals("00002A26-0000-1000-8000-00805F9B34FB")) {
                            firmwareCharacteristic = characteristic;
                        } else if (uuid.equals("00002A27-0000-1000-8000-00805F9B34FB")) {
                            hardwareCharacteristic = characteristic;
                        } else if (uuid.equals("00002A24-0000-1000-8000-00805F9B34FB")) {
                            productCharacteristic = characteristic;
                        } else if(uuid.equals("6E40000D-204D-616E-7469-732054656368")) {
                            mountLocationCharacteristic = characteristic;
                        } else if (uuid.equals("00002A19-0000-1000-8000-00805F9B34FB")) {
                            batteryCharacteristic = characteristic;
                        }
                    }
                }

                // Advanced devices get their whole setup queued in this order: the calibration
                // subscription; the serial, firmware, hardware, product and battery reads; then,
                // through resetCalibration, the mount write, the calibration reset write and the E
                // stream setup. updateState(6) must come before resetCalibration, which returns
                // early unless isConnected is true.
                if (MantisDevice.getInstance().supportsAdvancedFeatures()) {
                    setSubscription(calibrationCharacteristic, true, "Calibration");
                    operationQueue.enqueue(new BleAction(3, serialNumberCharacteristic, "serial"));
                    operationQueue.enqueue(new BleAction(3, firmwareCharacteristic, "firmware"));
                    operationQueue.enqueue(new BleAction(3, hardwareCharacteristic, "Hardware"));
                    operationQueue.enqueue(new BleAction(3, productCharacteristic, "Product"));
                    operationQueue.enqueue(new BleAction(3, batteryCharacteristic, "Battery"));

                    updateState(6);
                    onConnected();
                    updateFeatures();
                    resetCalibration();
                } else {
                    setSubscription(v1DataCharacteristic, true, "V1Data");
                    BootState.getInstance().sendCheck();
                    updateState(5);
                }
            }
        }
    };


    /**
     * Reached from a calibration notification or read whose first byte is 0; afterwards,
     * calibration notifications are no longer consumed and the stream switches to H packets.
     */
    private void onHardwareCalibrated(String msg) {
        hardwareCalibrated = true;
        Logger.logDebug(tag, msg + " hardware_calibrated... subscribe to data");
        Calibrator.getInstance().logMessage("# Hardware Calibrated");
        ShooterSettings.getInstance().appendLog("Hardware Calibrated");
        startHPacketStream();
    }

    /**
     * Re-arms itself every 3 seconds while packets keep arriving. A full interval without a packet
     * logs the battery, model, firmware and whether this was the first check, then disconnects.
     * Example: packets at 1 s and 2.5 s after arming let the 3 s check pass and clear dataSeen; if
     * nothing arrives by 6 s, that check triggers.
     */
    private void checkWatchdog(boolean initial_start) {
        if(dataSeen == false) {
            ShooterSettings.getInstance().appendLog("Watchdog Timed Out");
            Log.i("morgan", "WATCHDOG TRIGGERED!!");
            Bundle props = new Bundle();
            props.putInt("battery", batteryPercent);
            props.putString("model", MantisDevice.getInstance().getModel());
            props.putInt("firmware", DeviceSerial.getInstance().getFirmwareVersion());
            props.putBoolean("initial_start", initial_start);
            props.putBoolean("live fire", ShooterSettings.getInstance().isLive());
            Analytics.logEvent("BR_WATCHDOG_TRIGGERED", props);
            disconnect();
        } else {
            dataSeen = false;
            watchdogHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkWatchdog(false);
                }
            }, 3000);
        }
    }

    /**
     * Calls a refresh method found on the BluetoothGatt object by reflection; any exception yields
     * false and is only logged.
     */
    private boolean refreshCache(BluetoothGatt localBluetoothGatt) {
        boolean result = false;
        try {
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh", new Class[0]);
            if (localMethod != null) {
                result = (Boolean) localMethod.invoke(localBluetoothGatt, new Object[0]);
            }
        } catch (Exception localException) {
            Log.e(tag, "An exception occured while refreshing device");
        }
        return result;
    }

    /**
     * Ends the one-second collection window. A single device is connected directly; with several,
     * each gets a display name relative to the last connected name, the list is sorted strongest
     * signal first and the listener chooses.
     */
    private void selectDevice() {
        stopScan(true);

        Logger.logDebug(tag, "mantis count: " + foundDevices.size());
        if(foundDevices.size() == 1) {
            connectToDevice(foundDevices.get(0));
        } else {
            String lastConnectedPeripheral = MantisDevice.getLastConnectedName();
            for(MantisDevice device1 : foundDevices) {
                device1.updateDisplayName(lastConnectedPeripheral);
            }
            Collections.sort(foundDevices, new DeviceSignalComparator());
            if(scanListener != null) scanListener.onDevicesReady();
        }
    }

    /**
     * The flag only changes the log line; an IllegalStateException from the API 21 scanner is
     * logged and swallowed.
     */
    private void stopScan(boolean complete) {
        if(complete) {
            Logger.logDebug(tag, "stopScanning (completed)");
        } else {
            Logger.logDebug(tag, "stopScanning");
        }
        if (Build.VERSION.SDK_INT < 21) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        } else {
            try {
                leScanner.stopScan(scanCallback);
            } catch (IllegalStateException e) {
                Logger.logError(tag, "" + e, e);
            }
        }
    }

    /**
     * Sorts by descending raw RSSI, so -50 comes before -70; equal values keep their relative
     * order because Collections.sort is stable.
     */
    public class DeviceSignalComparator implements Comparator<MantisDevice> {
        public int compare(MantisDevice d1, MantisDevice d2) {
            if(d1.getRawRssi() > d2.getRawRssi()) return -1;
            else if(d1.getRawRssi() < d2.getRawRssi()) return 1;
            return 0;
        }
    }

    /**
     * Queues a descriptor write that turns notifications on or off; it returns silently when the
     * GATT, the characteristic or its configuration descriptor is missing.
     */
    private void setSubscription(BluetoothGattCharacteristic characteristic, boolean enabled, String label) {
        if(gatt == null) {
            return;
        }

        if(characteristic == null) {
            return;
        }

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        if(descriptor != null) {
            BleAction action = new BleAction(1, descriptor, (enabled) ? "" + label + ": Subscribe" : "" + label + ": Unsubscribe" );
            action.setSubscribe(enabled);
            action.setCharacteristic(characteristic);
            operationQueue.cancelTimeouts();

            // Enabling the main notify characteristic starts a new stream: the pipe is reset and
            // streaming is cleared so the first packet arms a fresh watchdog, and the action is
            // flagged as the V2 subscribe.
            if(characteristic == notifyCharacteristic && enabled) {
                DataPipe.getInstance().reset();
                streaming = false;
                action.setV2Subscribe(true);
            }

            operationQueue.enqueue(action);
        }
    }

    /**
     * Applies per-model settings after connection: special models get fire type 2, and DFMX
     * devices have their mount reset.
     */
    private void updateFeatures() {
        if(MantisDevice.getInstance().isSpecialModel()) {
            ShooterSettings.getInstance().setFireType(2);
        }
        if(MantisDevice.getInstance().isDfmx()) {
            ShooterSettings.getInstance().resetMount();
        }
    }

    /**
     * Two paths. When a device and a GATT are already held, it only reconnects the existing GATT
     * and allows no further automatic retry. Otherwise it stores the device, allows one retry,
     * clears the found list and opens a new GATT with autoConnect false. Serial info and the data
     * flag are cleared first, even when the device is rejected as null.
     */
    public boolean connect(BluetoothDevice device) {
        DeviceSerial.clearInstance();
        setHasReceivedData(false);

        if (bluetoothAdapter == null || device == null || device.getAddress() == null) {
            Logger.logDebug(tag, "Connecting to a null device! Stopping!");
            return false;
        }

        Calibrator.getInstance().reset();

        hardwareCalibrated = false;
        updateState(3);

        if (connectedDevice != null && gatt != null) {
            Logger.logDebug(tag, "retry connect: " + device.getName());
            connectRetryable = false;
            return gatt.connect();
        }

        Logger.logDebug(tag, "connect: " + device.getName());
        connectedDevice = device;
        connectRetryable = true;
        foundDevices.clear();
        gatt = connectedDevice.connectGatt(DataController.getInstance().context, false, gattCallback);
        // The refresh runs right after connectGatt, before services are discovered, and its result
        // is only logged.
        Log.i("morgan", "Refresh Bluetooth Cache worked: " + refreshCache(gatt));
        return true;
    }

    /**
     * Registers the chosen device with MantisDevice, then connects to its underlying
     * BluetoothDevice.
     */
    public boolean connectToDevice(MantisDevice device) {
        MantisDevice.connect(device);
        Logger.logDebug(tag, "Connecting with " + device.getModel());
        return connect(device.getDevice());
    }

    /**
     * Picks the V1 or H data mode from the device type before telling the status listener.
     */
    public void onConnected() {
        Analytics.recordKpi("CONNECTED_DEVICE");
        if(MantisDevice.getInstance().isV1()) {
            DataController.getInstance().setMode("V1");
        } else DataController.getInstance().setMode("H");
        if(statusListener != null) statusListener.onConnected();
    }

    /**
     * While recording, teardown is deferred: recording is stopped on the main thread, the session
     * is reset if the connection controller reports disconnected and shots exist, and disconnect
     * retries every 300 ms until recording is false. Otherwise it clears the battery, serial,
     * retry flag, found list and data flag, disconnects and closes the GATT, notifies the listener
     * and returns to state 1.
     */
    public void disconnect() {
        if(DataController.getInstance().recording) {
            disconnectPending = true;
            ShooterSettings.getInstance().appendLog("BR Disconnect called while recording");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    DataController.getInstance().stopRecording();
                    if(!ConnectionController.getInstance().isConnected() && DataController.getInstance().session.getShots().size() > 0) {
                        DataController.getInstance().reset();
                    }
                }
            });
            disconnectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    disconnect();
                }
            }, 300);
            return;
        } else {
            ShooterSettings.getInstance().appendLog("BR Disconnect called (not recording)");
        }
        batteryPercent = -1;
        DeviceSerial.clearInstance();
        connectRetryable = false;
        foundDevices.clear();
        setHasReceivedData(false);
        // Both calls check gatt again; a NullPointerException during teardown is logged, and the
        // rest of the teardown still runs.
        try {
            if(gatt != null) gatt.disconnect();
            if(gatt != null) gatt.close();
        } catch (NullPointerException e) {
            Logger.logError(tag, "" + e, e);
        }
        gatt = null;
        if(statusListener != null) statusListener.onDisconnected();
        updateState(1);
        disconnectPending = false;
    }

    /**
     * Sets the state without notifying the scan listener, unlike updateState.
     */
    public void setConnectionState(int state) {
        connectionState = state;
    }

    public String getQueueLabel() {
        return operationQueue.log;
    }

    /**
     * Returns the live list, not a copy, so callers see later scans and clears.
     */
    public ArrayList<MantisDevice> getFoundDevices() {
        return foundDevices;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    /**
     * Zero bytes are skipped and every other byte becomes a char, then the text must equal a known
     * code exactly. For example, the bytes X, 1, 0 and a trailing 0 give X10, while null or any
     * other text gives V1.
     */
    public String parseDeviceType(byte data[]) {
        if(data == null) return "V1";
        StringBuilder singleByte = new StringBuilder();
        for (int ii=0; ii<data.length; ii++) {
            if((int)data[ii] != 0) singleByte.append((char)data[ii]);
        }
        if(singleByte.toString().equals("X2")) return "X2";
        else if(singleByte.toString().equals("X3")) return "X3";
        else if(singleByte.toString().equals("X7")) return "X7";
        else if(singleByte.toString().equals("X8")) return "X8";
        else if(singleByte.toString().equals("X10")) return "X10";
        else if(singleByte.toString().equals("D1")) return "DFMX";
        return "V1";
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Must succeed before scanning or connecting: startScan and stopScan use the adapter or
     * scanner set here, and connect refuses to run while the adapter is null.
     */
    public boolean initialize(BluetoothManager manager) {
        bluetoothAdapter = manager.getAdapter();

        if (bluetoothAdapter == null) {
            Logger.logDebug(tag, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        if (Build.VERSION.SDK_INT >= 21) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            scanCallback = new ScanCallback() {
                @Override
                public void onScanFailed(int errorCode) {
                    Logger.logDebug(tag, "Error Code: " + errorCode);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice device = result.getDevice();

                    if(!isUnknownMantis(device)) return;

                    String type = "V1";

                    // Manufacturer-specific data is looked up under the identifier parsed from hex
                    // 0761, which is 1889 in decimal.
                    int manufacturerId = Integer.parseInt("0761", 16);
                    // Without a scan record, the device stays V1.
                    if(result.getScanRecord() != null) {
                        byte[] data = result.getScanRecord().getManufacturerSpecificData(manufacturerId);
                        type = parseDeviceType(data);
                    }

                    onDeviceFound(device, result.getRssi(), type);
                }
            };
        }
        return true;
    }

    /**
     * Only state 6 counts; a V1 device in state 5 is not connected until its first packet arrives.
     */
    public boolean isConnected() {
        return connectionState == 6;
    }

    public boolean isHardwareCalibrated() {
        return hardwareCalibrated;
    }

    public void notifyReady() {
        if(readyListener != null) readyListener.onReady();
    }

    /**
     * Requires state 6 and a calibration characteristic. It queues the mount location write, then
     * a write of 1 to the calibration characteristic, then the E stream setup, in that order.
     */
    public void resetCalibration() {
        if(calibrationCharacteristic == null || !isConnected()) return;
        updateMountLocation();
        writeValue(1, calibrationCharacteristic, "Reset Calibration"); //starts hardware calibration
        startEPacketStream();
    }

    /**
     * Starts a fresh scan: it clears the found list, the pending type and the queued operations,
     * reports state 2, and arms a timeout that fires unless onDeviceFound cancels it.
     */
    public void startScan() {
        Logger.logDebug(tag, "scan");
        foundDevices.clear();
        pendingDeviceType = null;
        operationQueue.clear();
        operationQueue.appendLog("Scan");
        ShooterSettings.getInstance().appendLog("Start Scan");
        updateState(2);
        if (Build.VERSION.SDK_INT < 21) {
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            leScanner.startScan(scanCallback);
        }

        // On timeout the scan stops, the listener gets the last unsupported type seen or null, and
        // the timeout grows for the next scan.
        scanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.logDebug(tag, "We did not find any mantis :(");
                stopScan(false);

                if(scanListener != null) scanListener.onScanTimeout(pendingDeviceType);
                scanTimeoutMs = scanTimeoutMs + 3000;
                if(scanTimeoutMs > 12000) scanTimeoutMs = 12000;
            }
        }, scanTimeoutMs);
    }

    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    public void setScanListener(ScanListener listener) {
        scanListener = listener;
    }

    /**
     * Logs only real changes; assigning the current value again is silent.
     */
    public void setHasReceivedData(boolean value) {
        if(hasReceivedData != value) {
            Logger.logDebug(tag, "has_received_data: " + value);
        }
        hasReceivedData = value;
    }

    /**
     * Modern hardware needs both the E packet and sample-rate characteristics. The shared pipe is
     * switched to DataPipeV2 before the two writes and the subscription are queued, so packets
     * from the new stream reach the matching parser. Other hardware falls back to the H stream.
     */
    public void startEPacketStream() {
        if(AppConfig.noTesting) {
            Logger.logDebug(tag, "NO TESTING startEPacketStream");
            return;
        }

        if(MantisDevice.getInstance().isModernHardware()) {
            if (ePacketCharacteristic == null || sampleRateCharacteristic == null) {
                Logger.logDebug(tag, "STOP Starting E Packet Stream");
                Analytics.logEvent("START_STREAM_BUT_CHAR_IS_NULL");
                return;
            }
            DataController.getInstance().showMessage("Starting E Packet Stream");
            Logger.logDebug(tag, "Elite! Starting E Packet Stream " + hardwareCalibrated);
            ShooterSettings.getInstance().appendLog("Set E Pipe");
            DataPipe.setInstance(DataPipeV2.getSingleton());
            writeValue(2, ePacketCharacteristic, "Changing to E Packets"); //set output packet E
            writeValue(9, sampleRateCharacteristic, "Changing to 200 samples"); //set sample rate
            startNotifications("AfterEPackets"); //start notifier for E
            Logger.logDebug(tag, "Elite! Starting E Packet Stream DONE");
        } else {
            Logger.logDebug(tag, "Non Elite! Starting H Packet Stream instead " + hardwareCalibrated);
            startHPacketStream();
        }
    }

    /**
     * Modern hardware gets writes of 6 and 4; older hardware gets the write of 6 only when its
     * firmware version is above 3. The H pipe is installed before notifications are subscribed
     * again.
     */
    public void startHPacketStream() {
        if(AppConfig.noTesting) {
            Logger.logDebug(tag, "NO TESTING startHPacketStream");
            return;
        }

        Logger.logDebug(tag, "startHPacketStream");
        DataController.getInstance().showMessage("Starting H Packet Stream");
        if(MantisDevice.getInstance().isModernHardware()) {
            writeValue(6, ePacketCharacteristic, "Changing to I Packets"); //set output packet I
            writeValue(4, sampleRateCharacteristic, "Changing to 400 samples"); //set sample rate
        } else {
            if(DeviceSerial.getInstance().getFirmwareVersion() > 3) {
                writeValue(6, ePacketCharacteristic, "Changing to I Packets"); //set output packet I
            }
        }
        ShooterSettings.getInstance().appendLog("Set H Pipe");
        DataPipe.setInstance(HDataPipe.getHPipe());
        startNotifications("AfterHPackets"); //start notifier for H
    }

    /**
     * Cancels any pending watchdog and sets the flag even in no-testing mode; the subscription
     * itself resets streaming, so the next packet re-arms the watchdog.
     */
    public void startNotifications(String label) {
        Log.i("morgan", "Disable Watchdog start");
        watchdogDisabled = true;
        watchdogHandler.removeCallbacksAndMessages(null);

        if(AppConfig.noTesting) return;
        Logger.logDebug(tag, "Starting notifications");
        setSubscription(notifyCharacteristic, true, label);
    }

    /**
     * Unlike setConnectionState, this also notifies the scan listener.
     */
    public void updateState(int state) {
        connectionState = state;
        if(scanListener != null) scanListener.onStateChanged(state);
    }

    /**
     * Reverses startNotifications: packets from advanced devices stop reaching the pipe, the
     * watchdog is cancelled, notifications are disabled and a battery read is queued after the
     * unsubscribe.
     */
    public void stopStreaming(String label) {
        ShooterSettings.getInstance().appendLog("Stop Streaming (" + label + ")");
        watchdogDisabled = false;
        watchdogHandler.removeCallbacksAndMessages(null);

        if(AppConfig.noTesting) return;

        setSubscription(notifyCharacteristic, false, label); //STOP EPACKET...
        operationQueue.enqueue(new BleAction(3, batteryCharacteristic, "Battery"));
    }

    /**
     * Packs the mount code shifted left one bit, with the backwards flag in bit 0. For example, a
     * right mount gives 2, shifted to 4, and backwards adds 1 for 5; unknown mounts encode as 0.
     */
    public void updateMountLocation() {
        if(mountLocationCharacteristic == null) return;
        ShooterSettings settings = ShooterSettings.getInstance();
        char config = 0;
        int tempMount = settings.getMountLocation();

        if (tempMount == AppConfig.MOUNT_NONE)
            tempMount = 0;
        else if (tempMount == AppConfig.MOUNT_LOCATION_LEFT)
            tempMount = 1;
        else if (tempMount == AppConfig.MOUNT_LOCATION_RIGHT)
            tempMount = 2;
        else if (tempMount == AppConfig.MOUNT_LOCATION_TOP)
            tempMount = 3;
        else
            tempMount = 0;

        config += (tempMount << 1);
        config += (settings.isBackwards() ? 1 : 0);
        writeValue(config, mountLocationCharacteristic, "Change mount location");
    }

    /**
     * Sets the bytes on the characteristic now and queues the write; it returns silently without a
     * GATT or a characteristic.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] bytes) {
        if (gatt == null) {
            Logger.logDebug(tag, "mBluetoothGatt is null");
            return;
        }

        if (characteristic == null) {
            Logger.logDebug(tag, "characteristic is null");
            return;
        }

        characteristic.setValue(bytes);
        operationQueue.enqueue(new BleAction(2, characteristic, "Sending a message"));
    }

    public void writeV1Data(byte[] data) {
        writeCharacteristic(v1DataCharacteristic, data);
    }

    /**
     * Sends only the low 8 bits, so 300 goes out as 44. A null characteristic logs an analytics
     * event with the description and nothing is written; unlike writeCharacteristic, this does not
     * check for a GATT.
     */
    public void writeValue(int value, BluetoothGattCharacteristic characteristic, String description) {
        byte input = (byte) (value & 0xFF);
        byte temp[] = new byte[1];
        temp[0] = input;

        if(characteristic == null) {
            Bundle props = new Bundle();
            props.putString("name", description);
            Analytics.logEvent("WRITE_VALUE_TO_CHAR_IS_NULL", props);
            return;
        }
        characteristic.setValue(temp);

        operationQueue.enqueue(new BleAction(2, characteristic, description));
    }
}
