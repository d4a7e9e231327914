/*
 * Runs the shotgun troubleshooter end to end. A guest opens MainActivity and connects a
 * MantisSensor placed through SensorInRange from the train tab. The guest then opens the
 * troubleshooter from the Settings tab and records two fired shots. Setup stores one custom
 * algorithm entry in Prefs and resets AlgorithmRegistry. Teardown destroys the troubleshooter and
 * then MainActivity, resets and stops DataController and forgets the sensor, so no connection or
 * recording carries into another test. The test ends by sending the report dialog and checking
 * that the server received the email and a header counting two shots.
 */
package com.velrazo.croberts.mantis.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.velrazo.croberts.mantis.BackendStandIn;
import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.algorithm.AlgorithmRegistry;
import com.velrazo.croberts.mantis.bluetooth.SensorInRange;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Prefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import device.mantis.MantisSensor;
import server.BackendServer;

/** The shotgun troubleshooter, opened from Settings with the sensor stand-in connected. */
@RunWith(RobolectricTestRunner.class)
public class ShotgunTroubleShooterActivityTest {
    private ActivityController<MainActivity> main;
    private ActivityController<ShotgunTroubleShooterActivity> troubleshooter;

    @Before
    public void guestWithTheLiveAlgorithmTheBackendHandsOut() {
        SensorInRange.guestPastTheGate();
        // The single entry is for a live-fire shotgun with packet type H; its values are stored
        // exactly as written.
        Prefs.putString("custom_algorithms", "[{\"packet_type\": \"H\", \"gun_type\": \"shotgun\","
                + " \"fire_type\": \"live\", \"values\": \"4, 19, 0.5, 1.5, 60, 21\"}]");
        // The registry is reset after the entry is stored, so it does not keep algorithms it
        // loaded before.
        AlgorithmRegistry.getInstance().reset();
    }

    @After
    public void closeTheAppAndDisconnect() {
        // Either controller may still be null if the test failed before assigning it.
        if (troubleshooter != null) troubleshooter.pause().stop().destroy();
        if (main != null) main.pause().stop().destroy();
        DataController.getInstance().reset();
        DataController.getInstance().stopRecording();
        SensorInRange.forget();
    }

    @Test
    public void recoilsAndDetectedShotsAreCountedAndTheDataIsSent() throws Exception {
        BackendServer server = BackendStandIn.start();
        try {
            // The sensor starts in HOLD mode and is placed in range at a signal strength of -60.
            MantisSensor sensor = SensorInRange.place(new MantisSensor("Mantis-0417", MantisSensor.HOLD), "C4:4F:33:00:04:17", -60);
            main = Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            // The sensor is connected from the train tab before switching to Settings, so the
            // troubleshooter opens with a live connection.
            SensorInRange.connectFromTrainTab(main.get());
            ((TabHost) main.get().findViewById(R.id.tab_host)).setCurrentTabByTag("settings");
            shadowOf(Looper.getMainLooper()).idle();
            main.get().getSupportFragmentManager().findFragmentByTag("settings").getView()
                    .findViewById(R.id.button_troubleshooting).performClick();
            // The started intent is captured, and at the next step the troubleshooter is built
            // from that same intent so its extras reach the screen.
            Intent opened = shadowOf(main.get()).getNextStartedActivity();
            assertEquals(ShotgunTroubleShooterActivity.class.getName(), opened.getComponent().getClassName());
            troubleshooter = Robolectric.buildActivity(ShotgunTroubleShooterActivity.class, opened).setup();
            shadowOf(Looper.getMainLooper()).idle();

            ShotgunTroubleShooterActivity screen = troubleshooter.get();
            screen.findViewById(R.id.startBtn).performClick();
            // After each recoil the main looper clock is advanced 2.5 s, so delayed work posted
            // for that shot runs before the next one.
            for (int i = 0; i < 2; i++) {
                sensor.fire();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            }
            // The label shows detected shots and then recoils in brackets; both must be 2.
            assertEquals("shots [recoils]", "2 [2]", ((TextView) screen.findViewById(R.id.label_shots)).getText().toString());

            screen.findViewById(R.id.stopBtn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Stopping opens the send dialog, which the test fills and submits.
            Dialog send = ShadowDialog.getLatestDialog();
            ((EditText) send.findViewById(R.id.input_email)).setText("shooter@example.com");
            send.findViewById(R.id.button_send).performClick();
            // The request arrives on another thread, so the test polls the server until it has one
            // report.
            BackendStandIn.await("the report", () -> server.received("report-data").size() == 1);
            JSONObject report = server.received("report-data").get(0);
            assertEquals("shooter@example.com", report.getString("email"));
            // The report's first line is the count of detected shots.
            assertTrue(report.getString("data").startsWith("# Shots Detected: 2\n"));
        } finally {
            BackendStandIn.stop(server);
        }
    }
}
