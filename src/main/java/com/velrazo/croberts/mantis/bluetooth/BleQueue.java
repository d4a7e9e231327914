/*
 * Runs Bluetooth GATT operations one at a time in the order they were queued. Each one is
 * dispatched 50 ms after processNext, on the handler of the thread that created the queue. New
 * actions go to the front of a list and the oldest is taken from the end, so the list acts
 * first-in, first-out. A running flag stops a second dispatch from being scheduled while one is
 * pending. After a dispatch the runnable does not start the next action; the following processNext
 * or enqueue call does. Descriptor writes flagged as V2 subscribe also arm a 2-second check that
 * data is streaming, which retries and finally disconnects.
 */
package com.velrazo.croberts.mantis.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.session.DeviceSerial;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.util.Analytics;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

public class BleQueue {

    private String tag = "BLEQueue";
    /**
     * Kept separate from timeoutHandler, so cancelling pending stream checks never drops a
     * scheduled dispatch.
     */
    private Handler handler = new Handler();
    private Handler timeoutHandler = new Handler();
    private ArrayList<BleAction> actions = new ArrayList<>();
    private boolean running = false;
    /**
     * Counts dispatched actions for the queue's whole lifetime, since clear resets only
     * processedSinceDisconnect. Once this passes 600, every buildDiagnostics call replaces the
     * log.
     */
    private int processedCount = 0;
    public int processedSinceDisconnect = 0;
    /**
     * Compact trace of queue activity sent with diagnostics: "A" marks an added action, "L" one
     * taken for dispatch, and ".RST" an empty queue.
     */
    public String log = "";
    /**
     * Consecutive failed stream checks. Reset when data is seen, or after the disconnect that
     * happens at 4.
     */
    private int failedCount = 0;

    private void scheduleListenCheck() {

        ShooterSettings.getInstance().appendLog("Listen For Data Stream");

        // Cancels any pending check, so at most one is ever scheduled.
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MantisConnector.getInstance().isStreaming()) {
                    ShooterSettings.getInstance().appendLog("listener Okay");
                    Logger.logDebug(tag, "Data coming in!");
                    failedCount = 0;
                } else {
                    ShooterSettings.getInstance().appendLog("listener Failed");
                    Logger.logInfo(tag, "Haven't heard anything... try again...");
                    Bundle extras = buildDiagnostics();
                    extras.putInt("failed_count", failedCount);
                    Analytics.logEvent("Subscribe_Checkpoint_Failed", extras);
                    // Trace of consecutive failures: counts 0, 1 and 3 just restart notifications;
                    // count 2 first stops streaming and then restarts; count 4 disconnects, warns
                    // the user and resets the count without retrying.
                    if (failedCount == 2) {
                        MantisConnector.getInstance().stopStreaming("QueueListen");
                    } else if (failedCount == 4) {
                        // Hard reset
                        MantisConnector.getInstance().disconnect();

                        Toast.makeText(DataController.getInstance().context, "Not getting data. Please restart the sensor and try again.", Toast.LENGTH_LONG).show();
                        failedCount = 0;

                        return;
                    }
                    // The check does not reschedule itself. Another one runs only when the next
                    // V2-subscribe descriptor write is dispatched.
                    MantisConnector.getInstance().startNotifications("QueueListen");
                    failedCount++;
                }
            }
        }, 2000);
    }

    public void enqueue(BleAction action) {
        ShooterSettings.getInstance().appendLog("Add Action | " + describe(action));
        logAction(action, "A");
        // Inserting at index 0 while dispatch takes from the end keeps first-in, first-out order.
        // For example, enqueue A then B gives [B, A], and A goes first.
        actions.add(0, action);
        processNext();
    }

    public void cancelTimeouts() {
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Dropping running lets the next processNext schedule at once even if a dispatch is still
     * pending. That pending runnable then works on whatever the list holds when it runs.
     */
    public void clear() {
        processedSinceDisconnect = 0;
        actions.clear();
        running = false;
        ShooterSettings.getInstance().appendLog("Clear Queue");
    }

    /**
     * Yields the action that will be dispatched next, or null when the list is empty, appending
     * ".RST" to the log in that case.
     */
    public BleAction peekLast() {
        int last = actions.size() - 1;
        if (last < 0) {
            Logger.logDebug(tag, "emptied");
            log += ".RST";
            return null;
        }

        return actions.get(last);
    }

    public String describe(BleAction action) {
        // Builds one readable line of operation, characteristic and label. Type checks come first,
        // so a descriptor write flagged as V2 subscribe still reads "Write Descriptor"; the
        // subscribe names appear only for actions of an unknown type.
        String string = "";

        // Log Action
        if (action.isRead()) {
            string += "Read Char";
        } else if (action.isWrite()) {
            string += "Write Char";
        } else if (action.isDescriptorWrite()) {
            string += "Write Descriptor";
        } else if (action.isV2Subscribe()) {
            string += "V2 Data Subscribe";
        } else if (action.isSubscribe()) {
            string += "Subscribe";
        } else {
            string += "Unknown Action";
        }

        String uuid;
        if (action.getCharacteristic() != null) {
            uuid = action.getCharacteristic().getUuid().toString().toUpperCase();
        } else {
            uuid = "null";
        }

        // The UUID is matched by substring in the order below and the first match wins. An action
        // without a characteristic falls through to UUID(null).
        string += ", ";

        // Log Characteristic
        if (uuid.contains("6E400003")) {
            string += "Data Stream Char";
        } else if (uuid.contains("6E400005")) {
            string += "Packet Type Char";
        } else if (uuid.contains("6E400006")) {
            string += "Sample Rate Char";
        } else if (uuid.contains("6E400008")) {
            string += "0008";
        } else if (uuid.contains("6E40000C")) {
            string += "Sensors Char";
        } else if (uuid.contains("6E40000D")) {
            string += "Mount Location Char";
        } else if (uuid.contains("6E40000A")) {
            string += "Calibration Char";
        } else if (uuid.contains("2A2")) {
            string += "Hardware Char";
        } else {
            string += "UUID(" + uuid + ")";
        }

        string += ", ";

        // Log Extra
        string += action.getLabel();

        return string;
    }

    /**
     * Gathers device, calibration and queue state for analytics events. Callers add event-specific
     * keys to the returned bundle.
     */
    public Bundle buildDiagnostics() {
        Bundle extras = new Bundle();

        extras.putInt("battery", MantisConnector.getInstance().batteryPercent);
        extras.putString("model", MantisDevice.getInstance().getModel());
        extras.putInt("firmware", DeviceSerial.getInstance().getFirmwareVersion());
        extras.putBoolean("hardware_calibrated", MantisConnector.getInstance().isHardwareCalibrated());
        extras.putInt("items_in_queue", actions.size());
        extras.putBoolean("software_calibrated", Calibrator.getInstance().isCalibrated());
        extras.putInt("actions_processed", processedCount);
        extras.putInt("actions_processed_since_disconnect", processedSinceDisconnect);
        extras.putBoolean("isConnected", MantisConnector.getInstance().isConnected());

        // Past 600 processed actions the log is reset and left out of the bundle
        if (processedCount > 600) {
            log = ".APC.";
            return extras;
        }

        extras.putString("log", log);

        return extras;
    }

    public void appendLog(String message) {
        log += "| " + message;
    }

    public void logAction(BleAction action, String tag) {
        if (action == null)
        {
            return;
        }
        log += "| " + tag + " " + describe(action);
    }

    public void processNext()
    {
        // A dispatch is already scheduled, and it will take the oldest action when it runs.
        if (running) {
            return;
        }

        if (actions.size() == 0) {
            log += ".RST";
            ShooterSettings.getInstance().appendLog("BLEQueue Empty.");
            return;
        }

        running = true;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean queued = false;
                // Cleared first, so calls made while this action is handled, including the
                // recursive one below, can schedule the next dispatch.
                running = false;
                // The list may have been cleared during the 50 ms delay, so its size is read again
                // here.
                int last = actions.size() - 1;

                if (last < 0) {
                    Logger.logDebug(tag, "emptied");
                    ShooterSettings.getInstance().appendLog("BLEQueue Emptied");
                    return;
                }

                BleAction action = actions.get(last);
                logAction(action, "L");
                BluetoothGatt gatt = MantisConnector.getInstance().getGatt();

                if (gatt == null) {
                    ShooterSettings.getInstance().appendLog("BLEQueue gatt is null");
                    // With no connection nothing can be sent, so every pending action is
                    // discarded.
                    actions.clear();

                    return;
                }

                if (action.isDescriptorWrite()) {
                    // Turns local notification delivery for the characteristic on or off to match
                    // the subscribe flag. This is separate from the descriptor value that is
                    // written to the device.
                    gatt.setCharacteristicNotification(action.getCharacteristic(), action.isSubscribe());
                    // The label, not the subscribe flag, chooses the descriptor value. An
                    // Unsubscribe write also cancels any pending stream check.
                    if (action.getLabel().contains("Unsubscribe")) {
                        timeoutHandler.removeCallbacksAndMessages(null);
                        action.getDescriptor().setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    } else {
                        action.getDescriptor().setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    }

                    queued = gatt.writeDescriptor(action.getDescriptor());

                    // Armed right after the write is requested, so the 2-second check measures
                    // from the subscribe request.
                    if (action.isV2Subscribe()) {
                        scheduleListenCheck();
                    }
                } else if (action.isWrite()) {
                    queued = gatt.writeCharacteristic(action.getCharacteristic());
                } else if (action.isRead()) {

                    if (gatt == null) {
                        Bundle extras = buildDiagnostics();
                        extras.putString("action", describe(action));
                        extras.putString("name", action.getLabel());
                        extras.putString("char", action.getCharacteristic().toString());
                        Analytics.logEvent("BLEQ_GATT_IS_NULL", extras);
                        return;
                    }

                    if (action == null) {
                        Analytics.logEvent("BLEQ_ACTION_IS_NULL", buildDiagnostics());
                        return;
                    }

                    if (action.getCharacteristic() == null) {
                        Bundle extras = buildDiagnostics();
                        extras.putString("action", describe(action));
                        extras.putString("name", action.getLabel());
                        Analytics.logEvent("BLEQ_ACTION_CHAR_IS_NULL", extras);
                        actions.remove(actions.size() - 1);
                        // No GATT callback follows, so the next action is started here.
                        processNext();
                        return;
                    }

                    queued = gatt.readCharacteristic(action.getCharacteristic());
                }

                // peekLast still returns this action, because it is only removed on the next line.
                ShooterSettings.getInstance().appendLog("Processing Action | " + describe(peekLast()));

                // The action is removed whether or not the request was accepted, so a refused
                // request is logged and reported but never retried.
                actions.remove(actions.size() - 1);
                processedCount ++;
                processedSinceDisconnect ++;

                if (queued) {
                    Logger.logDebug(tag, "Popping off " + action.getLabel() + "! " + actions.size() + " remaining");
                } else {
                    Analytics.logEvent("BLEQ_ACTION_FAILED", buildDiagnostics());
                    Logger.logDebug(tag, "FAILED TO WRITE " + action.getLabel());
                }
            }
        }, 50);
    }
}
