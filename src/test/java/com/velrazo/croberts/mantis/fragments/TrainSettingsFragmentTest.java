/*
 * Exercises the train settings fragment of a drill in a bare FragmentActivity under Robolectric,
 * reading labels after each click. setUp gives DataController the application context, reloads
 * ShooterSettings and resets AlgorithmRegistry. show then picks a drill on DataController,
 * attaches a new fragment and idles the main looper. tearDown destroys every host that show built
 * and clears the drill. One test checks the bounds of the hold time and that the time is kept per
 * drill. The other checks that the ammunition and hand toggles alternate.
 */
package com.velrazo.croberts.mantis.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.algorithm.AlgorithmRegistry;
import com.velrazo.croberts.mantis.session.Drill;
import com.velrazo.croberts.mantis.session.DrillController;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.shotgun.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The train settings of a pistol drill: the hold drill's time, kept per drill, and the ammunition toggle. */
@RunWith(RobolectricTestRunner.class)
public class TrainSettingsFragmentTest {
    /**
     * Holds every host that show builds, so tearDown can take each through pause, stop and
     * destroy. A test that calls show twice keeps both activities alive until then.
     */
    private final List<ActivityController<FragmentActivity>> hosts = new ArrayList<>();

    @Before
    public void setUp() {
        // Set first, so the settings load below and the fragments built later find a context on
        // DataController.
        DataController.getInstance().context = RuntimeEnvironment.getApplication();
        ShooterSettings.getInstance().loadPreferences();
        // Done here and again in tearDown, so a fire type changed by a toggle in one test does not
        // reach the next test.
        AlgorithmRegistry.getInstance().reset();
    }

    @After
    public void tearDown() {
        for (ActivityController<FragmentActivity> host : hosts) host.pause().stop().destroy();
        // The drill is shared singleton state read by the fragment, so it is cleared to keep one
        // test's drill from leaking into the next.
        DataController.getInstance().drill = null;
        AlgorithmRegistry.getInstance().reset();
    }

    private View show(int drillId) {
        // Must be set before the fragment is attached, because the title and the panels it shows
        // come from this drill.
        DataController.getInstance().drill = Drill.findById(drillId);
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        hosts.add(host);
        TrainSettingsFragment settings = new TrainSettingsFragment();
        // commitNow attaches the fragment synchronously, so getView is non-null once the idle
        // below has run any work the fragment posted.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return settings.getView();
    }

    private static String text(View view, int id) {
        // Throws if the id is missing or the view is not a TextView, which fails the test at that
        // lookup.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void tap(View screen, int id, int times) {
        // Each click runs synchronously, so after the loop the label already reflects all the
        // taps, one step per tap.
        for (int i = 0; i < times; i++) screen.findViewById(id).performClick();
    }

    @Test
    public void holdDrillTimeMovesInFiveSecondStepsAndIsKeptForTheDrill() {
        // Drill 50 shows the time adjuster and hides the quick settings panel.
        View screen = show(50);
        assertEquals(Drill.findById(50).getName(), text(screen, R.id.title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_adjust_time).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.view_quick_settings).getVisibility());
        assertEquals("10 seconds", text(screen, R.id.label_time));
        // Two taps from 10 give 20, so each tap is 5 s. Ten more would give 70, but the label
        // stops at 60. Twenty removes would go below zero, but it stops at 5. A last add from 5
        // leaves 10.
        tap(screen, R.id.button_add_time, 2);
        assertEquals("20 seconds", text(screen, R.id.label_time));
        tap(screen, R.id.button_add_time, 10);
        assertEquals("at most a minute", "60 seconds", text(screen, R.id.label_time));
        tap(screen, R.id.button_remove_time, 20);
        assertEquals("at least 5 s", "5 seconds", text(screen, R.id.label_time));
        tap(screen, R.id.button_add_time, 1);

        // A second fragment on a fresh host reads 10 s, the value the last tap left, so the time
        // is stored for drill 50 and not only in the first fragment's view.
        assertEquals("the drill's time is kept", "10 seconds", text(show(50), R.id.label_time));
        // 10 s times 400 samples a second gives the 4000 points set on DrillController.
        assertEquals("10 s at 400 samples a second", 4000, DrillController.getInstance().numPoints);
    }

    @Test
    public void ammunitionToggleSwitchesBetweenLiveAndDryDetection() {
        // Drill 7 shows the quick settings panel, where the ammunition and hand toggles live.
        View screen = show(7);
        assertEquals("Reload Drill 1", text(screen, R.id.title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_quick_settings).getVisibility());
        assertEquals("LIVE", text(screen, R.id.t_ammunition));
        tap(screen, R.id.toggle_ammunition, 1);
        assertEquals("DRY", text(screen, R.id.t_ammunition));
        // Switching to DRY changes the current algorithm for "H" to fire type 2.
        assertEquals(2, AlgorithmRegistry.getInstance().getCurrent("H").fireType);
        tap(screen, R.id.toggle_ammunition, 1);
        assertEquals("LIVE", text(screen, R.id.t_ammunition));

        // Hand starts right, and two taps bring it back, so the toggle alternates and the test
        // ends where it began.
        assertEquals(screen.getContext().getString(R.string.right), text(screen, R.id.t_hand));
        tap(screen, R.id.toggle_hand, 1);
        assertEquals(screen.getContext().getString(R.string.left), text(screen, R.id.t_hand));
        tap(screen, R.id.toggle_hand, 1);
        assertEquals(screen.getContext().getString(R.string.right), text(screen, R.id.t_hand));
    }
}
