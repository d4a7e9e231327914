/*
 * Drives the troubleshooting screen under Robolectric with a simulated connected X7. The setup
 * sets the app context, loads settings, connects the device, installs the H pipe and resets the
 * algorithm registry. The teardown returns the device, connection, pipe and recording flag to a
 * disconnected state so later tests don't inherit them. The test confirms the settings steps,
 * starts a run, and feeds sensor samples straight into DataPipe during each prompted attempt while
 * advancing the main looper's virtual clock. It then reads the status each attempt ends with.
 * Every check reads a label at a fixed clock offset, so a change to the screen's timing shows up
 * as a failed label check.
 */
package com.velrazo.croberts.mantis.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.algorithm.AlgorithmRegistry;
import com.velrazo.croberts.mantis.bluetooth.DataPipe;
import com.velrazo.croberts.mantis.bluetooth.HDataPipe;
import com.velrazo.croberts.mantis.bluetooth.MantisConnector;
import com.velrazo.croberts.mantis.bluetooth.MantisDevice;
import com.velrazo.croberts.mantis.bluetooth.SensorSample;
import com.velrazo.croberts.mantis.session.ReportDataSender;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.util.AppConfig;
import com.velrazo.croberts.mantis.shotgun.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** The troubleshooter: confirm the settings, then ten prompted shots judged by the pipe's stop reasons. */
@RunWith(RobolectricTestRunner.class)
public class TroubleshootingActivityTest {
    /**
     * Kept as a field so the teardown can run down whichever activity the test built; the teardown
     * dereferences it, so every test must assign it.
     */
    private ActivityController<TroubleshootingActivity> controller;

    @Before
    public void connectedX7() {
        // These singletons are process-wide and outlive a single test, so they are set here before
        // any activity is built.
        DataController.getInstance().context = RuntimeEnvironment.getApplication();
        ShooterSettings.getInstance().loadPreferences();
        MantisDevice.connect(new MantisDevice(null, -50, "X7"));
        MantisConnector.getInstance().setConnectionState(6);
        DataPipe.setInstance(HDataPipe.getHPipe());     // as the X7's H stream starts
        AlgorithmRegistry.getInstance().reset();
        // Every media source reports a 300 ms duration and no preparation delay, so players the
        // screen creates can prepare and finish on the virtual clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @After
    public void disconnect() {
        // The lifecycle is run down first, while the pipe and connection it may still use are in
        // place, and only then are the globals cleared.
        controller.pause().stop().destroy();
        DataController.getInstance().recording = false;
        DataPipe.setInstance(null);
        MantisConnector.getInstance().setConnectionState(1);
        MantisDevice.connect(new MantisDevice(null, 0, ""));
    }

    /**
     * Moves the main looper's virtual clock forward and runs every task that falls due, so the
     * screen's delayed steps pass without real waiting.
     */
    private static void after(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The cast is unchecked, so the id must name a TextView on this screen.
     */
    private static String text(TroubleshootingActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Each sample goes synchronously through whatever DataPipe.getInstance returns at call time,
     * which the setup sets to the H pipe.
     */
    private static void samples(int count, float power) {
        for (int i = 0; i < count; i++) {
            SensorSample sample = new SensorSample();
            sample.setType("H");
            sample.setPower(power);
            DataPipe.getInstance().processSample(sample);
        }
    }

    /** One prompt: "Ready", then "Take a shot" with the beep, the shot window, then the judgement. */
    private static String attempt(TroubleshootingActivity screen, Runnable shooting) {
        // Time per attempt: 1500 ms to the shot prompt, 2300 ms until the prompt to reset, 500 ms
        // more before the judgement is read, then 4000 ms onward, 8300 ms in all.
        after(1500);
        assertEquals(screen.getString(R.string.take_a_shot), text(screen, R.id.step_label));
        // The samples are pushed while the shot prompt shows, so they land inside the shot window.
        shooting.run();
        after(2300);
        assertEquals(screen.getString(R.string.reset_the_firearm), text(screen, R.id.step_label));
        after(500);
        // Read before the last 4000 ms wait, so the status belongs to this attempt and not a later
        // one.
        String status = text(screen, R.id.status_label);
        after(4000);
        return status;
    }

    @Test
    public void settingsAreConfirmedThenEachAttemptIsJudgedByWhereThePipeStopped() {
        // Set before the screen is built, so the fourth settings step shows the bottom mount.
        ShooterSettings.getInstance().setMountLocationSilently(AppConfig.MOUNT_LOCATION_BOTTOM);
        controller = Robolectric.buildActivity(TroubleshootingActivity.class).setup();
        TroubleshootingActivity screen = controller.get();
        // The settings the screen must ask about, in order; each confirm is followed by 600 ms for
        // the next step to appear.
        String[] steps = {screen.getString(R.string.shotgun), screen.getString(R.string.live_fire_detection),
                screen.getString(R.string.forward_mount), screen.getString(R.string.bottom_mount)};
        for (String step : steps) {
            assertEquals(step, text(screen, R.id.settings_label));
            screen.findViewById(R.id.settings_confirmed_btn).performClick();
            after(600);
        }
        // No min score, no delay: the walk ends and the test is explained.
        after(600);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.explanation_view).getVisibility());
        assertEquals("connected but not calibrated", screen.getString(R.string.calibrate_command), text(screen, R.id.connect_text));

        screen.findViewById(R.id.start_btn).performClick();
        assertTrue(DataController.getInstance().recording);
        // 200 quiet samples and 5000 ms of clock lead into the first prompt, from which each
        // attempt's fixed offsets are measured.
        samples(200, 0);
        after(5000);
        // Zero power throughout the window is judged too weak.
        assertEquals(screen.getString(R.string.vibrations_too_weak), attempt(screen, () -> samples(50, 0)));
        assertEquals(screen.getString(R.string.algorithm_rejected_shot), attempt(screen, () -> {
            samples(50, 0);
            samples(1, 16000);      // a spike, which the stand-in model takes for no shot
            samples(50, 0);
        }));
        // The test relies on forceDetect turning a single zero-power sample into a detected shot.
        assertEquals(screen.getString(R.string.shot_detected), attempt(screen, () -> {
            DataPipe.getInstance().forceDetect = true;
            samples(1, 0);
        }));
        // The sensor sends nothing: the run ends at once.
        assertEquals(screen.getString(R.string.not_getting_data), attempt(screen, () -> { }));
        // Only four attempts run: the one with no samples ends the run early with this diagnosis
        // and recording off.
        assertEquals(screen.getString(R.string.troubleshooter_problem_getting_valid_data) + "\n\n"
                + screen.getString(R.string.troubleshooting_report_data), text(screen, R.id.diagnosis_text));
        assertEquals(false, DataController.getInstance().recording);

        screen.findViewById(R.id.report_data).performClick();
        assertEquals(ReportDataActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Splitting on "Open Mark" gives one more piece than there are marks when text follows the
        // last one, so 5 pieces means the 4 recorded attempts.
        String data = ReportDataSender.getInstance().buildDataBlock();
        assertEquals(4, data.split("Open Mark").length - 1);
        assertTrue(data, data.contains("# No Shot Spike") && data.contains("# Failed Net") && data.contains("# DETECTED SHOT"));
    }
}
