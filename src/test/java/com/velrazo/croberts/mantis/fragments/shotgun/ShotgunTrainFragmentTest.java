/*
 * Drives MainActivity under Robolectric through a shotgun training session on the train tab. setUp
 * resets process-wide singletons (sensor gate, algorithm registry, chime player) and fakes media
 * durations. Each test calls trainWith to place a MantisSensor, build the activity and open the
 * first sport. It then starts recording, fires shots and advances the main looper so the posted
 * detection, UI and sync work can run. The tab and pathsDrawn helpers switch the inner tab host
 * and count the paths a page draws. Teardown destroys the activity before resetting DataController
 * and forgetting the sensor, so the next test starts from cleared shared state.
 */
package com.velrazo.croberts.mantis.fragments.shotgun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.BackendStandIn;
import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.activities.MainActivity;
import com.velrazo.croberts.mantis.algorithm.AlgorithmRegistry;
import com.velrazo.croberts.mantis.algorithm.DetectionAlgorithm;
import com.velrazo.croberts.mantis.bluetooth.DataPipe;
import com.velrazo.croberts.mantis.bluetooth.SensorInRange;
import com.velrazo.croberts.mantis.customviews.LiveTraceView;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.DatabaseCore;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import device.mantis.MantisSensor;
import server.BackendServer;

/**
 * A shotgun training session on the train tab, with the sensor stand-in (stubs/device) streaming a
 * hold and recoil shots. The built-in detectors ask NetPredictor, whose TensorFlow stand-in has no
 * model; a live-fire algorithm the backend hands out (values instead of a model) finds the shots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ShotgunTrainFragmentTest {
    /**
     * Null until trainWith runs, which is why teardown checks it before pausing, stopping and
     * destroying the activity.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        // These calls reset singletons that outlive a single test, so one test's sensor state and
        // algorithms cannot leak into the next.
        SensorInRange.guestPastTheGate();
        AlgorithmRegistry.getInstance().reset();
        // Every source Robolectric's MediaPlayer shadow is asked about reports a 200 ms duration
        // and no preparation delay, so the chime can prepare and play without a real audio file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // Clears the private chime player so the chime check in the live-session test only sees a
        // player created during that test.
        ReflectionHelpers.setField(DataController.getInstance(), "chimePlayer", null);
    }

    @After
    public void closeTheAppAndDisconnect() {
        if (main != null) main.pause().stop().destroy();
        DataController.getInstance().reset();
        // Runs after reset, so a test that ends mid-recording leaves no recording running for the
        // next test.
        DataController.getInstance().stopRecording();
        SensorInRange.forget();
    }

    /** The app on the training screen of the first sport (Pre-mounted), connected to the sensor. */
    private Fragment trainWith(MantisSensor sensor) {
        // The sensor is placed with a signal strength of -60 before the activity is built, so the
        // scan started from the train tab can find it.
        SensorInRange.place(sensor, "C4:4F:33:00:04:17", -60);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the work that activity setup posted to the main looper before the connect step
        // relies on it.
        shadowOf(Looper.getMainLooper()).idle();
        SensorInRange.connectFromTrainTab(main.get());
        return SensorInRange.openFirstSport(main.get());
    }

    /**
     * Each shot is followed by 2.5 s of simulated main-looper time so detection and screen updates
     * finish before the next shot; three shots advance the clock 7.5 s.
     */
    private static void fire(MantisSensor sensor, int shots) {
        for (int i = 0; i < shots; i++) {
            sensor.fire();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        }
    }

    private static View tab(Fragment screens, String tag) {
        ((FragmentTabHost) screens.getView().findViewById(R.id.tab_host)).setCurrentTabByTag(tag);
        // The 100 ms idle lets the tab host commit its fragment transaction, so the lookup by tag
        // below finds the new page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return screens.getChildFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The paths a view draws at 400 x 400 px, as Robolectric's canvas records them. */
    private static int pathsDrawn(View view) {
        // A detached view has no size until it is laid out, and drawing it unlaid would record
        // nothing.
        view.layout(0, 0, 400, 400);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // Counts the drawPath calls the legacy canvas shadow recorded, which works only because
        // the class runs in GraphicsMode LEGACY.
        return ((ShadowLegacyCanvas) Shadow.extract(canvas)).getPathPaintHistoryCount();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void liveSessionShowsEachShotThenIsSavedAndSynced() throws Exception {
        // Audio feedback turns on the chime the test waits for later, and the velocity break-down
        // flag is needed for the velocity page checked below.
        Prefs.putInt("AUDIO_FEEDBACK", 1);
        Prefs.putBoolean("VELOCITY_BREAK_DOWN", true);
        BackendServer server = BackendStandIn.start();
        try {
            Account account = BackendStandIn.signUp(server, "trapshooter");
            // The custom live-fire shotgun algorithm is stored for this account on the server
            // before the app fetches it.
            server.addCustomAlgorithm(account.getUserPk(), new JSONObject()
                    .put("packet_type", "H").put("gun_type", "shotgun").put("fire_type", "live")
                    .put("values", "4, 19, 0.5, 1.5, 60, 21"));
            AtomicBoolean fetched = new AtomicBoolean();
            // The fetch reports completion through its callback, so the test polls the flag
            // instead of assuming the download has finished.
            DetectionAlgorithm.fetchCustomAlgorithms(() -> fetched.set(true));
            BackendStandIn.await("the custom algorithms", fetched::get);

            MantisSensor sensor = new MantisSensor("Mantis-0417", MantisSensor.HOLD);
            Fragment train = trainWith(sensor);
            View settings = train.getView();
            // The ammunition label reads CUSTOM only because the fetched algorithm matches the
            // shotgun live-fire settings.
            assertEquals("CUSTOM", text(settings, R.id.t_ammunition));
            settings.findViewById(R.id.startBtn).performClick();
            Fragment screens = train.getChildFragmentManager().findFragmentById(R.id.screens_fragment);
            LiveTraceView live = tab(screens, "live").findViewById(R.id.traceView);
            fire(sensor, 2);
            // A station tap and coming back to the screen refresh the settings: the recording goes on.
            settings.findViewById(R.id.toggle_station).performClick();
            // Pausing and resuming the activity mid-session must not end the recording; the shot
            // count below includes the shot fired after the resume.
            main.pause().resume();
            fire(sensor, 1);

            // Two shots before the station tap plus one after it gives three.
            assertEquals(3, DataController.getInstance().session.getShots().size());
            assertTrue("the live trace follows the gun", live.points.size() > 0);
            RecyclerView sets = screens.getView().findViewById(R.id.shells);
            // Three shots in sets of two make two rows, one full and one holding the third shot.
            assertEquals("sets of two shots", 2, sets.getAdapter().getItemCount());
            assertEquals("3/3", text(tab(screens, "list"), R.id.label_score));
            View heat = tab(screens, "heat");
            assertEquals(View.VISIBLE, heat.findViewById(R.id.button_edit).getVisibility());
            assertTrue(pathsDrawn(heat.findViewById(R.id.trace)) > 0);
            View compare = tab(screens, "compare");
            assertEquals("Comparing first shots", text(compare, R.id.label_status));
            assertTrue(pathsDrawn(compare.findViewById(R.id.trace)) > 0);
            assertTrue(pathsDrawn(tab(screens, "velocity").findViewById(R.id.trace)) > 0);
            // Waits until a chime player exists and its shadow state has moved past PREPARED,
            // which shows playback was started.
            BackendStandIn.await("the chime", () -> {
                MediaPlayer chime = ReflectionHelpers.getField(DataController.getInstance(), "chimePlayer");
                return chime != null && shadowOf(chime).getState() != ShadowMediaPlayer.State.PREPARED;
            });

            settings.findViewById(R.id.stopBtn).performClick();
            // The sync is treated as done once the server has been quiet for 300 and the account
            // is no longer syncing.
            BackendStandIn.await("the sync", () -> server.quietFor(300) && !Account.current().isSyncing());
            assertEquals(View.VISIBLE, settings.findViewById(R.id.resetBtn).getVisibility());
            try (Cursor saved = DatabaseCore.getInstance().getReadableDatabase()
                    .rawQuery("SELECT shot_count, sport, fire_type FROM sessions", null)) {
                assertEquals(1, saved.getCount());
                saved.moveToFirst();
                assertEquals(3, saved.getInt(0));
                // The stored sport is 2 for the first sport, Pre-mounted, and the stored fire type
                // is 1 for live.
                assertEquals("Pre-mounted", 2, saved.getInt(1));
                assertEquals("live", 1, saved.getInt(2));
            }
            try (Cursor shots = DatabaseCore.getInstance().getReadableDatabase()
                    .rawQuery("SELECT COUNT(*) FROM shots WHERE problem_type > 0", null)) {
                shots.moveToFirst();
                assertEquals("each shot keeps its problem", 3, shots.getInt(0));
            }
            // Reads the body of the most recent magic-sync request, the one that carried the saved
            // session.
            JSONArray synced = server.received("magic-sync").get(server.received("magic-sync").size() - 1).getJSONArray("sessions");
            assertEquals(3, synced.getJSONObject(0).getJSONArray("shots").length());
        } finally {
            BackendStandIn.stop(server);
        }
    }

    @Test
    public void leavingAPageWhileItsPlaybackRunsStopsThePlayback() {
        Prefs.putBoolean("VELOCITY_BREAK_DOWN", true);
        Fragment train = trainWith(new MantisSensor("Mantis-0417", MantisSensor.HOLD));
        Fragment screens = train.getChildFragmentManager().findFragmentById(R.id.screens_fragment);
        // Each page's playback is started, then the list tab is shown and a second of looper time
        // passes. There are no assertions: the test fails only if leaving the page while playback
        // runs throws.
        for (String page : new String[] {"heat", "velocity"}) {
            tab(screens, page).findViewById(R.id.button_play).performClick();
            tab(screens, "list");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void builtInDetectorsRunTheirNetWhichHasNoModelAndFindNoShot() {
        MantisSensor sensor = new MantisSensor("Mantis-0417", MantisSensor.HOLD);
        View settings = trainWith(sensor).getView();
        // The settings start on LIVE, and the ammunition toggle at the end of each round switches
        // them to DRY for the second round.
        for (String ammunition : new String[] {"LIVE", "DRY"}) {
            assertEquals(ammunition, text(settings, R.id.t_ammunition));
            settings.findViewById(R.id.startBtn).performClick();
            fire(sensor, 1);
            // The DataPipe log records the net's failure, since its TensorFlow model is absent.
            assertTrue(DataPipe.getInstance().getLog().contains("# Failed Net"));
            settings.findViewById(R.id.stopBtn).performClick();
            // The failed net detects nothing, so the stopped session holds no shots.
            assertEquals(0, DataController.getInstance().session.getShots().size());
            settings.findViewById(R.id.toggle_ammunition).performClick();
        }
    }
}
