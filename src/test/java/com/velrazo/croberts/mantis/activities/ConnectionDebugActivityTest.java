/*
 * Taps the connect button on MainActivity's train tab until the trouble link appears, then follows
 * the link into ConnectionDebugActivity and watches its state text refresh. Setup points the
 * DataController at the test application, clears the current account and turns the shadow
 * Bluetooth adapter on. Teardown sets the connector's battery back to -1, the value the first
 * state text expects, because MantisConnector is a singleton shared with later tests.
 */
package com.velrazo.croberts.mantis.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.bluetooth.MantisConnector;
import com.velrazo.croberts.mantis.fragments.calibration.TrainManagerFragment;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.shotgun.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The train tab's "having trouble" link, offered after a third connect try, opens the debug screen. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionDebugActivityTest {
    @Before
    public void bluetoothOnLocationRefused() {
        DataController.getInstance().context = RuntimeEnvironment.getApplication();
        Account.resetCurrent();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void noBatteryRead() {
        MantisConnector.getInstance().batteryPercent = -1;
    }

    @Test
    public void thirdConnectTryOffersTheDebugScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TrainManagerFragment train = (TrainManagerFragment) main.getSupportFragmentManager().findFragmentByTag("train");
        // The connect screen is a child fragment of the train fragment, found by its container id
        // and not through the activity's own fragment manager.
        View connectView = train.getChildFragmentManager().findFragmentById(R.id.connect_fragment).getView();
        View trouble = connectView.findViewById(R.id.havingTroubleTextView);
        // The link must still be invisible before each of the first three taps, and it shows only
        // after the third.
        for (int tries = 1; tries <= 3; tries++) {
            assertEquals(View.INVISIBLE, trouble.getVisibility());
            connectView.findViewById(R.id.connect_btn).performClick();
        }
        assertEquals(View.VISIBLE, trouble.getVisibility());

        trouble.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ConnectionDebugActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<ConnectionDebugActivity> debug = Robolectric.buildActivity(ConnectionDebugActivity.class, open).setup();
        shadowOf(Looper.getMainLooper()).idle();
        TextView state = debug.get().findViewById(R.id.label_connection_state);
        // startsWith lets more lines follow these four, and the message argument prints the whole
        // text if the check fails.
        assertTrue(state.getText().toString(), state.getText().toString().startsWith("Connected: false\nStreaming: false\nDevice: none\nBattery: -1%"));

        // Read again every second while shown, and no longer once paused.
        MantisConnector.getInstance().batteryPercent = 80;
        // Advancing the clock by one second brings the next read, which picks up the value of 80.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(state.getText().toString().contains("Battery: 80%"));
        debug.pause();
        MantisConnector.getInstance().batteryPercent = 70;
        // Another second passes after the pause with 70 set, and the text still reads 80, so the
        // refresh stopped with the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(state.getText().toString().contains("Battery: 80%"));
    }
}
