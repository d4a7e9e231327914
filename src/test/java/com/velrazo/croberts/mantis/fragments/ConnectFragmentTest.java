/*
 * Tests connecting a MantisSensor from MainActivity's train tab, with sensors placed in range
 * through SensorInRange. Before each test the phone is put past the guest gate. Afterwards the
 * activity is torn down and the DataController and sensor singletons are reset so no connection or
 * recording leaks into the next test. The tests cover four cases: one sensor connecting,
 * calibrating and showing its battery and serial on the settings tab; a sensor lacking one GATT
 * characteristic; two sensors listed strongest first; and a sensor that stops sending and is
 * disconnected.
 */
package com.velrazo.croberts.mantis.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattService;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.activities.MainActivity;
import com.velrazo.croberts.mantis.bluetooth.Calibrator;
import com.velrazo.croberts.mantis.bluetooth.MantisConnector;
import com.velrazo.croberts.mantis.bluetooth.SensorInRange;
import com.velrazo.croberts.mantis.shotgun.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import device.mantis.MantisSensor;

/** Connecting the Mantis sensor (the stand-in in stubs/device) from the train tab. */
@RunWith(RobolectricTestRunner.class)
public class ConnectFragmentTest {
    /**
     * Set only by openApp(), so it stays null in a test that never opens the app, and teardown
     * checks for that.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void guestOnThePhone() {
        SensorInRange.guestPastTheGate();
    }

    @After
    public void closeTheAppAndDisconnect() {
        // Destroys the activity before resetting the singletons it was using.
        if (main != null) main.pause().stop().destroy();
        // DataController, MantisConnector and the sensors in range are process-wide, so each test
        // must leave them reset and empty.
        DataController.getInstance().reset();
        DataController.getInstance().stopRecording();
        SensorInRange.forget();
    }

    private MainActivity openApp() {
        // setup() runs create, start and resume; idling the looper afterwards applies the fragment
        // transactions these post.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main.get();
    }

    private Fragment connectScreen() {
        // The connect screen lives in the child fragment manager of the fragment tagged "train".
        return main.get().getSupportFragmentManager().findFragmentByTag("train").getChildFragmentManager()
                .findFragmentById(R.id.connect_fragment);
    }

    @Test
    public void connectsCalibratesAndShowsTheSensor() {
        // The last argument is the signal strength; -60 stands alone here, while the two-sensor
        // test uses -55 and -80 to fix the list order.
        MantisSensor sensor = SensorInRange.place(new MantisSensor("Mantis-0417", MantisSensor.HOLD), "C4:4F:33:00:04:17", -60);
        MainActivity app = openApp();
        SensorInRange.connectFromTrainTab(app);

        assertTrue(MantisConnector.getInstance().isConnected());
        // Once connected, the connect screen is hidden.
        assertTrue(connectScreen().isHidden());
        // The mount has to reach the sensor before the hardware calibration write, and only one
        // such write is expected.
        assertEquals("the mount sent, then the hardware calibration asked for", 0, sensor.mount);
        assertEquals(1, sensor.calibrationWrites);
        assertTrue(MantisConnector.getInstance().isHardwareCalibrated());
        assertTrue(Calibrator.getInstance().isCalibrated());
        assertEquals("firmware 4 read: I packets asked for", 6, sensor.packetFormat);
        // Connecting alone must not start the data stream.
        assertFalse("the stream rests until a session starts", sensor.isStreaming());

        TabHost tabs = app.findViewById(R.id.tab_host);
        // Switching tabs creates the settings fragment; the looper is idled so its view exists
        // before it is read.
        tabs.setCurrentTabByTag("settings");
        shadowOf(Looper.getMainLooper()).idle();
        View settings = app.getSupportFragmentManager().findFragmentByTag("settings").getView();
        // Both labels are filled from what was read from the sensor during connect.
        assertEquals("Estimated battery: 51%", ((TextView) settings.findViewById(R.id.label_battery)).getText().toString());
        assertEquals("Acme: X7-000417", ((TextView) settings.findViewById(R.id.text_serialNumber)).getText().toString());
    }

    @Test
    public void aSensorWithoutAProductNameStillCalibrates() {
        MantisSensor sensor = SensorInRange.place(new MantisSensor("Mantis-0417", MantisSensor.HOLD) {
            @Override
            public List<BluetoothGattService> connect(Link link) {
                List<BluetoothGattService> services = super.connect(link);
                // The third service loses its characteristic with the standard 0x2A24 UUID, so the
                // connector finds no product name on it.
                services.get(2).getCharacteristics().removeIf(c -> c.getUuid().equals(UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb")));
                return services;
            }
        }, "C4:4F:33:00:04:17", -60);
        // Clears the characteristic the singleton connector may still hold from an earlier test,
        // so this connect cannot reuse it.
        ReflectionHelpers.setField(MantisConnector.getInstance(), "productCharacteristic", null);  // as in a new process
        SensorInRange.connectFromTrainTab(openApp());
        // Calibration still happens exactly once without that characteristic.
        assertEquals(1, sensor.calibrationWrites);
        assertTrue(Calibrator.getInstance().isCalibrated());
    }

    @Test
    public void twoSensorsAreListedStrongestFirstAndTheChosenOneConnects() {
        MantisSensor near = SensorInRange.place(new MantisSensor("Mantis-0417", MantisSensor.HOLD), "C4:4F:33:00:04:17", -55);
        MantisSensor far = SensorInRange.place(new MantisSensor("Mantis-0923", MantisSensor.HOLD), "C4:4F:33:00:09:23", -80);
        MainActivity app = openApp();
        // Pressing connect starts a scan; 1.5 s of looper time lets both sensors be found and
        // listed.
        connectScreen().getView().findViewById(R.id.connect_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        FragmentManager screens = connectScreen().getChildFragmentManager();
        View list = screens.findFragmentById(R.id.deviceListFragment).getView();
        assertEquals(View.VISIBLE, list.getVisibility());
        RecyclerView rows = list.findViewById(R.id.devicesList);
        // Both placed sensors appear, once each.
        assertEquals(2, rows.getAdapter().getItemCount());
        // The -55 sensor is listed above the -80 one.
        assertEquals("Mantis-0417", ((TextView) rows.getChildAt(0).findViewById(R.id.device_name)).getText().toString());
        assertEquals("Mantis-0923", ((TextView) rows.getChildAt(1).findViewById(R.id.device_name)).getText().toString());

        // Picks the weaker second row to show that the chosen sensor, not the strongest, is
        // connected.
        rows.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, list.getVisibility());
        assertTrue(MantisConnector.getInstance().isConnected());
        assertTrue(far.isConnected());
        // The unchosen sensor is neither connected nor calibrated.
        assertFalse(near.isConnected());
        assertEquals(0, near.calibrationWrites);
    }

    @Test
    public void aSensorThatStopsSendingIsDisconnectedAndTheConnectScreenComesBack() {
        MantisSensor sensor = SensorInRange.place(new MantisSensor("Mantis-0417", MantisSensor.HOLD), "C4:4F:33:00:04:17", -60);
        MainActivity app = openApp();
        SensorInRange.connectFromTrainTab(app);
        // Starting the first sport begins a session, which is what turns the stream on.
        SensorInRange.openFirstSport(app).getView().findViewById(R.id.startBtn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(sensor.isStreaming());

        // After the sensor goes silent, seven seconds of looper time are enough for the app to
        // drop it.
        sensor.stopSending();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertFalse(MantisConnector.getInstance().isConnected());
        assertFalse(sensor.isConnected());
        // Losing the sensor also ends the recording and brings the connect screen back with its
        // button.
        assertFalse(DataController.getInstance().recording);
        assertFalse(connectScreen().isHidden());
        assertEquals(View.VISIBLE, connectScreen().getView().findViewById(R.id.connect_btn).getVisibility());
    }
}
