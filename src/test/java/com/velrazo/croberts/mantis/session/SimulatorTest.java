/*
 * Runs MainActivity end to end with the simulator switch on. The test presses Start in the train
 * tab and checks that the session takes its samples from an HDataPipe and records one shot. The
 * setup order matters: the sensor gate is passed first, then a custom algorithm is stored before
 * the registry is reset so the reset reads it, and the switch is set before AppConfig.init.
 * releaseBuild undoes each of these, because all of them are static or shared state.
 */
package com.velrazo.croberts.mantis.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.activities.MainActivity;
import com.velrazo.croberts.mantis.algorithm.AlgorithmRegistry;
import com.velrazo.croberts.mantis.bluetooth.DataPipe;
import com.velrazo.croberts.mantis.bluetooth.HDataPipe;
import com.velrazo.croberts.mantis.bluetooth.SensorInRange;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.AppConfig;
import com.velrazo.croberts.mantis.util.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The developer replay: with AppConfig's simulator switch on (and AppConfig.init() tying its
 * companions), a session replays res/raw/remington through the H pipe instead of a sensor.
 */
@RunWith(RobolectricTestRunner.class)
public class SimulatorTest {
    /**
     * Kept in a field so releaseBuild can tear the activity down after the test.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void simulatorBuild() {
        SensorInRange.guestPastTheGate();
        // A live-fire H algorithm for the shotgun is stored as preference JSON before the reset
        // below, so the registry picks it up.
        Prefs.putString("custom_algorithms", "[{\"packet_type\": \"H\", \"gun_type\": \"shotgun\","
                + " \"fire_type\": \"live\", \"values\": \"4, 19, 0.5, 1.5, 60, 21\"}]");
        AlgorithmRegistry.getInstance().reset();
        AppConfig.simulatorEnabled = true;
        // Runs after the switch is set, because init sets the companion flags from it, and
        // releaseBuild clears those flags one by one.
        AppConfig.init();
    }

    /** Back to the release build's switches. */
    @After
    public void releaseBuild() {
        // Null if the test failed before the activity was built.
        if (main != null) main.pause().stop().destroy();
        DataController.getInstance().reset();
        DataController.getInstance().stopRecording();
        AppConfig.simulatorEnabled = false;
        AppConfig.useSimulatorPipe = false;
        AppConfig.forceConnected = false;
        AppConfig.calibrationBypassed = false;
        // Undoes guestPastTheGate from the setup.
        SensorInRange.forget();
    }

    @Test
    public void aSessionReplaysTheRecordingAndItsShotArrives() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the posted fragment transactions so the train tab's fragments exist.
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager trainTab = main.get().getSupportFragmentManager().findFragmentByTag("train").getChildFragmentManager();
        assertTrue("no sensor to connect", trainTab.findFragmentById(R.id.connect_fragment).isHidden());
        Fragment train = SensorInRange.openFirstSport(main.get());
        train.getView().findViewById(R.id.startBtn).performClick();
        // Idling lets the whole replay run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(DataPipe.getInstance() instanceof HDataPipe);
        // The pipe has taken all 838 samples of the recording.
        assertEquals("every sample of the recording", 838, DataPipe.getInstance().getTotalSamples());
        assertEquals(1, DataController.getInstance().session.getShots().size());
        RecyclerView sets = train.getChildFragmentManager().findFragmentById(R.id.screens_fragment).getView().findViewById(R.id.shells);
        // The single shot shows up as one row in the shells list.
        assertEquals(1, sets.getAdapter().getItemCount());
    }
}
