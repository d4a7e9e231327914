package com.velrazo.croberts.mantis.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Prefs;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import device.mantis.MantisSensor;

/**
 * The radio between the phone and the sensor stand-in (stubs/device/mantis/MantisSensor) under
 * Robolectric: the phone's Bluetooth is on and location granted; the sensor is a BluetoothDevice
 * that advertises every 0.1 s while not connected, reported to each running LE scan as a phone
 * does; a connectGatt to it is accepted 0.1 s later with the sensor's services to discover, and its
 * GATT callbacks pass through here so the sensor sees the app's writes and subscriptions and can
 * notify. As on a phone, a connection the app has closed gets no more callbacks. Also the user's
 * way to the sensor from the train tab.
 */
public final class SensorInRange {
    private SensorInRange() {
    }

    /** Puts the sensor in range at the given signal strength; StartApp and the tests call this. */
    /** A phone with Bluetooth LE whose user, a guest, is past the first-run gate. */
    public static void guestPastTheGate() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        DataController.getInstance().context = RuntimeEnvironment.getApplication();
        Account.resetCurrent();
        DataController.getInstance().reset();
        Prefs.putBoolean("accepted_privacy_policy", true);
        Prefs.putBoolean("guest", true);
    }

    public static MantisSensor place(MantisSensor sensor, String address, int rssi) {
        Context app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(sensor.name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> new Radio(sensor, gatt));
        ScanResult advertisement = new ScanResult(device, ScanRecord.parseFromBytes(sensor.advertisement()), rssi, 0);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!sensor.isConnected()) {
                    for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
                    }
                }
                handler.postDelayed(this, 100);
            }
        });
        return sensor;
    }

    /**
     * After a test: the app disconnects, and its connector, device, pipe and calibrator are left as
     * on a phone that never had a sensor, for the tests that run next in the same sandbox.
     */
    public static void forget() {
        MantisConnector connector = MantisConnector.getInstance();
        connector.disconnect();
        connector.connectedDevice = null;
        ReflectionHelpers.setField(connector, "streaming", false);
        ReflectionHelpers.setField(connector, "hardwareCalibrated", false);
        MantisDevice.connect(new MantisDevice(null, 0, ""));
        DataPipe.setInstance(null);
        Calibrator.getInstance().resetState();
    }

    /** Taps Connect on the train tab and waits out the scan, connection and both calibrations. */
    public static void connectFromTrainTab(FragmentActivity main) {
        trainTab(main).findFragmentById(R.id.connect_fragment).getView().findViewById(R.id.connect_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Picks the first sport on the train tab and returns its training screen. */
    public static Fragment openFirstSport(FragmentActivity main) {
        RecyclerView sports = trainTab(main).findFragmentByTag("select-drill").getView().findViewById(R.id.drills_list);
        sports.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.drill_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return trainTab(main).findFragmentByTag("train");
    }

    private static FragmentManager trainTab(FragmentActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("train").getChildFragmentManager();
    }

    private static final class Radio extends BluetoothGattCallback implements MantisSensor.Link {
        private final MantisSensor sensor;
        private final BluetoothGatt gatt;
        private final ShadowBluetoothGatt shadow;
        private final BluetoothGattCallback app;
        private final Handler handler = new Handler(Looper.getMainLooper());

        Radio(MantisSensor sensor, BluetoothGatt gatt) {
            this.sensor = sensor;
            this.gatt = gatt;
            shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);
            handler.postDelayed(() -> {
                for (BluetoothGattService service : sensor.connect(this)) {
                    shadow.addDiscoverableService(service);
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        shadow.allowCharacteristicNotification(characteristic);
                    }
                }
                shadow.notifyConnection(gatt.getDevice().getAddress());
            }, 100);
        }

        @Override
        public void notify(BluetoothGattCharacteristic characteristic) {
            if (!shadow.isClosed()) app.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                app.onConnectionStateChange(g, status, newState);
                return;
            }
            sensor.disconnected();
            handler.post(() -> {
                if (!shadow.isClosed()) app.onConnectionStateChange(g, status, newState);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            sensor.onWrite(c);
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            sensor.onDescriptorWrite(d);
            app.onDescriptorWrite(g, d, status);
        }
    }
}
