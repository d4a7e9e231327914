/*
 * Tests HolsterDrawFragment, both live and in a review. The live test hosts the fragment in a bare
 * FragmentActivity and feeds packets built by HolsterControllerTest.ePacket straight into
 * DataPipe.parsePacket. It checks the ready meter, the stand-by, the randomly timed beep and the
 * phase times of one draw. The review test stores a three-draw session in Prefs and opens
 * ReviewSessionActivity to check the averaged and per-draw columns. Setup and teardown save and
 * restore the singleton state these tests change: AppConfig.calibrationBypassed, ShooterSettings
 * preferences, the DataController drill and recording flag, the connected MantisDevice and the
 * Calibrator.
 */
package com.velrazo.croberts.mantis.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.activities.ReviewSessionActivity;
import com.velrazo.croberts.mantis.bluetooth.Calibrator;
import com.velrazo.croberts.mantis.bluetooth.DataPipe;
import com.velrazo.croberts.mantis.bluetooth.MantisDevice;
import com.velrazo.croberts.mantis.model.holster.HolsterController;
import com.velrazo.croberts.mantis.model.holster.HolsterControllerTest;
import com.velrazo.croberts.mantis.session.Drill;
import com.velrazo.croberts.mantis.session.RecoilShot;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.AppConfig;
import com.velrazo.croberts.mantis.util.Prefs;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The holster draw screen: the ready meter, the beep that starts the draw timer, and the phase times of each draw. */
@RunWith(RobolectricTestRunner.class)
public class HolsterDrawFragmentTest {
    /**
     * G sizes the accelerometer axes, as in the draw where a vector of length G turns from y to z;
     * DPS multiplies the gyro figures such as 60 and 400.
     */
    private static final int G = 2048, DPS = 16;
    /**
     * Counts every packet fed in one test so each gets the next index; JUnit makes a new instance
     * per test, so it restarts at 0.
     */
    private int packetIndex;
    private ActivityController<?> host;
    /**
     * Holds the bypass flag as it was before the test, so teardown can put it back.
     */
    private boolean bypassed;

    @Before
    public void setUp() {
        DataController.getInstance().context = RuntimeEnvironment.getApplication();
        ShooterSettings.getInstance().loadPreferences();
        bypassed = AppConfig.calibrationBypassed;
        // Every sound reports a 300 ms length and no preparation delay, so the beep can be
        // prepared and played under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @After
    public void tearDown() {
        if (host != null) host.pause().stop().destroy();
        DataController.getInstance().recording = false;
        DataController.getInstance().drill = null;
        // Connecting an empty device replaces the one the live test connected.
        MantisDevice.connect(new MantisDevice(null, 0, ""));
        AppConfig.calibrationBypassed = bypassed;
        ShooterSettings.getInstance().loadPreferences();
        Calibrator.getInstance().resetState();
    }

    private void packets(int count, int ay, int az, int gx) {
        for (int n = 0; n < count; n++) {
            DataPipe.getInstance().parsePacket(HolsterControllerTest.ePacket(packetIndex++, ay, az, gx));
        }
        // Idles once per batch so whatever the pipe posted to the main thread shows up before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One full draw made of seven stages. First 4 still packets have gravity on y, then 2 turning
     * at 60, then 6 with y at 1.2 g. Next come 7 packets turning gravity from y to z in 15° steps
     * at 400, then 4 level packets at 100 and 20 still ones. Last is a single packet sent with
     * forceDetect on.
     */
    private void draw() {
        packets(4, G, 0, 0);
        packets(2, G, 0, 60 * DPS);
        packets(6, G * 6 / 5, 0, 60 * DPS);
        for (int angle = 0; angle <= 90; angle += 15) {
            double a = Math.toRadians(angle);
            packets(1, (int) (G * Math.cos(a)), (int) (G * Math.sin(a)), 400 * DPS);
        }
        packets(4, 0, G, 100 * DPS);
        packets(20, 0, G, 0);
        // Set just before the last packet; after it the test expects exactly one recorded draw.
        DataPipe.getInstance().forceDetect = true;
        packets(1, 0, G, 0);
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void drawStartsAtTheBeepOnceHolsteredAndItsPhasesAreListed() {
        // Lets the holster logic run without the Calibrator being calibrated first.
        AppConfig.calibrationBypassed = true;
        MantisDevice.connect(new MantisDevice(null, -50, "DFMX"));
        ShooterSettings.getInstance().setGunType(0);       // a pistol: this build's settings keep a shotgun
        // Both tests use drill 34 for the holster screen.
        DataController.getInstance().drill = Drill.findById(34);
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        HolsterDrawFragment holster = new HolsterDrawFragment();
        ((FragmentActivity) host.get()).getSupportFragmentManager().beginTransaction().add(android.R.id.content, holster).commitNow();
        DataController.getInstance().startRecording();    // Start on the train screen
        shadowOf(Looper.getMainLooper()).idle();
        View screen = holster.getView();
        assertEquals(holster.getString(R.string.holster_the_firearm), text(screen, R.id.ready_label));
        ProgressBar meter = screen.findViewById(R.id.holster_meter);

        // Two packets with gravity on z come first, so the 17 that follow are a fresh stretch in
        // the holster.
        packets(2, 0, G, 0);
        packets(17, G, 0, 0);           // still in the holster for 0.5 s
        // A full stretch fills the meter to 100 and moves the prompt to stand-by.
        assertEquals(100, meter.getProgress());
        assertEquals(holster.getString(R.string.holster_stand_by), text(screen, R.id.ready_label));

        // Drawn during the stand-by: no beep, back to the holster prompt.
        packets(2, 0, G, 0);
        // 5.6 s passes the latest beep time of 5.5 s, so leaving the holster during stand-by must
        // have cancelled the beep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5600));
        assertEquals(holster.getString(R.string.holster_the_firearm), text(screen, R.id.ready_label));
        assertEquals(View.GONE, screen.findViewById(R.id.go).getVisibility());

        // Re-holstering fills the meter again; 6 s then covers the whole 1.5 to 5.5 s window, so
        // the beep has come.
        packets(17, G, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));   // the beep, at 1.5 to 5.5 s
        // The ready area hides while a draw is being timed.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.ready_container).getVisibility());
        draw();
        assertEquals(1, HolsterController.getInstance().getShots().size());
        assertEquals("ready for the next draw", holster.getString(R.string.holster_the_firearm), text(screen, R.id.ready_label));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ready_container).getVisibility());
        RecyclerView columns = screen.findViewById(R.id.list_holsters);
        // Column 0 holds the average and column 1 the first draw.
        String[] average = columnTexts(columns.getChildAt(0)), first = columnTexts(columns.getChildAt(1));
        assertEquals(holster.getString(R.string.average), average[0]);
        assertEquals("#1", first[0]);
        // grip, pull, horizontal, target as the sensor moved; the shot 0.58 s after the muzzle came level
        assertEquals(List.of("1.09", "0.12", "0.36", "0.03", "0.18", "0.58"), List.of(first).subList(1, 7));
        // With one draw, the average column equals that draw.
        assertEquals(List.of(first).subList(1, 7), List.of(average).subList(1, 7));
    }

    /** Count, total, then the grip, pull, horizontal, target and shot times of one column. */
    private static String[] columnTexts(View column) {
        // The order of ids fixes the order of the returned texts, so index 0 is the count and
        // indexes 1 to 6 are the total and the five phases.
        int[] ids = {R.id.label_count, R.id.label_heading, R.id.label_grip, R.id.label_pull, R.id.label_horizontal,
                R.id.label_target, R.id.label_shot};
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) texts[i] = text(column, ids[i]);
        return texts;
    }

    @Test
    public void reviewedDrawsShowTheirPhasesAndOneWithoutThemAFullBar() {
        Session session = Session.forGunType(0);
        session.drillId = 34;
        // Two fully timed draws and one with all phases zero.
        float[][] phases = {{0.2f, 0.4f, 0.1f, 0.3f, 0.5f}, {0.4f, 0.6f, 0.1f, 0.5f, 0.7f}, {0, 0, 0, 0, 0}};
        for (float[] p : phases) {
            RecoilShot shot = new RecoilShot();
            shot.pitch = new ArrayList<>(Collections.nCopies(100, 0.1f));
            shot.yaw = shot.absolutePitch = shot.absoluteRoll = shot.pitch;
            shot.timeStamp = new Date();
            shot.gripTime = p[0];
            shot.holsterPullTime = p[1];
            shot.horizontalTime = p[2];
            shot.holsterTargetTime = p[3];
            shot.horizontalToShotTime = p[4];
            // Totals come to 1.5, 2.3 and, for the untimed draw, 2.5.
            shot.holsterTotalTime = p[0] + p[1] + p[2] + p[3] + p[4] + (p[0] == 0 ? 2.5f : 0);  // the last one only timed in all
            session.addShot(shot);
        }
        Prefs.putString("session_obj", session.toJson().toString());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReviewSessionActivity.class).putExtra("is_groups", true);
        host = Robolectric.buildActivity(ReviewSessionActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ReviewSessionActivity review = (ReviewSessionActivity) host.get();
        Fragment screens = review.getSupportFragmentManager().findFragmentById(R.id.screens_container);
        // The second child of the screens view holds the page dots, which stay gone when there is
        // one page.
        assertEquals("one page: no page dots", View.GONE, ((ViewGroup) screens.getView()).getChildAt(1).getVisibility());
        // The holster screen is the only page, so it is first.
        View screen = screens.getChildFragmentManager().getFragments().get(0).getView();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.ready_container).getVisibility());
        RecyclerView columns = screen.findViewById(R.id.list_holsters);
        // One average column plus one column per draw.
        assertEquals(4, columns.getChildCount());
        // The total is averaged over all three draws: (1.5 + 2.3 + 2.5) / 3 = 2.10. Each phase is
        // averaged over the two timed draws only; for example, grip is (0.2 + 0.4) / 2 = 0.30.
        assertEquals("the total over all three draws", List.of("2.10", "0.30", "0.50", "0.10", "0.40", "0.60"), List.of(columnTexts(columns.getChildAt(0))).subList(1, 7));
        assertEquals(List.of("#2", "2.30", "0.40", "0.60", "0.10", "0.50", "0.70"), List.of(columnTexts(columns.getChildAt(2))));
        View untimed = columns.getChildAt(3);
        // The untimed draw shows its total and an unknown bar in place of its phases.
        assertEquals("2.50", text(untimed, R.id.label_heading));
        assertEquals(View.VISIBLE, untimed.findViewById(R.id.container_unknown).getVisibility());
        assertEquals(View.INVISIBLE, untimed.findViewById(R.id.container_grip).getVisibility());
    }
}
