/*
 * Checks the algorithm chooser and its options screen for a shotgun shooter with an X7 connected.
 * Setup points the DataController at the test application, loads the shooter preferences, connects
 * an X7 device object and resets the AlgorithmRegistry. Teardown connects an empty device and
 * resets the registry again, so the next test starts without a chosen algorithm. The test picks an
 * algorithm and reopens the list through pause and resume. It then follows the options button into
 * AlgorithmOptionsActivity and drives the minimum-score seek bar through its listener.
 */
package com.velrazo.croberts.mantis.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.algorithm.AlgorithmRegistry;
import com.velrazo.croberts.mantis.algorithm.DetectionAlgorithm;
import com.velrazo.croberts.mantis.bluetooth.MantisDevice;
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

/** The algorithm chooser of a shotgun user on an X7, and the options of one algorithm. */
@RunWith(RobolectricTestRunner.class)
public class AlgorithmSelectionActivityTest {
    @Before
    public void setUp() {
        DataController.getInstance().context = RuntimeEnvironment.getApplication();
        // No drill is set, so the chooser is opened outside any drill.
        DataController.getInstance().drill = null;
        ShooterSettings.getInstance().loadPreferences();   // as MainActivity starts: a shotgun
        // The X7 model name is what the device-specific expectations below rest on: no packet type
        // toggle, and a chooser that closes on a pick.
        MantisDevice.connect(new MantisDevice(null, -50, "X7"));
        AlgorithmRegistry.getInstance().reset();
    }

    @After
    public void tearDown() {
        MantisDevice.connect(new MantisDevice(null, 0, ""));
        AlgorithmRegistry.getInstance().reset();
    }

    /**
     * Reads the title of the row at a child index, so it only sees rows the RecyclerView has laid
     * out.
     */
    private static String title(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void pickedAlgorithmComesFirstAndItsMinScoreIsKept() {
        ActivityController<AlgorithmSelectionActivity> controller = Robolectric.buildActivity(AlgorithmSelectionActivity.class).setup();
        AlgorithmSelectionActivity screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.list_algorithms);
        assertEquals(View.GONE, screen.findViewById(R.id.packet_type_toggle).getVisibility());
        // Two rows, live fire then dry fire, and the packet type toggle is gone on this device.
        assertEquals(2, list.getChildCount());
        String live = screen.getString(R.string.live_fire), dry = screen.getString(R.string.dry_fire);
        assertEquals(live, title(list, 0));
        assertEquals(dry, title(list, 1));

        // On an X7 the choice closes the chooser; the next one opens with it on top.
        list.getChildAt(1).performClick();
        assertTrue(screen.isFinishing());
        // The registry is read with the key "H", the same key used again after the reset near the
        // end.
        DetectionAlgorithm picked = AlgorithmRegistry.getInstance().getCurrent("H");
        assertEquals(dry, picked.displayName);
        // The list is read again after pause and resume, and the picked algorithm is now its first
        // row.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dry, title(list, 0));

        list.getChildAt(0).findViewById(R.id.options_btn).performClick();
        Intent options = shadowOf(screen).getNextStartedActivity();
        assertEquals(AlgorithmOptionsActivity.class.getName(), options.getComponent().getClassName());
        AlgorithmOptionsActivity optionsScreen = Robolectric.buildActivity(AlgorithmOptionsActivity.class, options).setup().get();
        View grid = optionsScreen.findViewById(R.id.min_score_settings);
        View bar = optionsScreen.findViewById(R.id.minScoreContainer);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // The min_score_settings view is an on/off list; its second child turns the minimum score
        // on and shows the seek bar container.
        RecyclerView onOff = (RecyclerView) grid;
        onOff.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        SeekBar minScore = optionsScreen.findViewById(R.id.minScoreSeekBar);
        // Dragging to 4 leaves minScore at 0 and brings the on/off list back, so a value under 5
        // switches the feature off.
        drag(minScore, 4);
        assertEquals(0, picked.minScore);
        assertEquals("below 5 is off again", View.VISIBLE, grid.getVisibility());

        onOff.getChildAt(1).performClick();
        // Turned on again and dragged to 23, the value lands on the picked object itself, so the
        // options screen edits the same instance the registry handed out.
        drag(minScore, 23);
        assertEquals("23 rounds down to a multiple of 5", "20", ((TextView) optionsScreen.findViewById(R.id.minScoreLabel)).getText().toString());
        assertEquals(20, picked.minScore);
        // Both the choice and the rounded minimum score come back after the reset, so they are
        // stored and not held only in the registry.
        AlgorithmRegistry.getInstance().reset();   // as the next start of the app
        picked = AlgorithmRegistry.getInstance().getCurrent("H");
        assertEquals(dry, picked.displayName);
        assertEquals(20, picked.minScore);
    }

    /**
     * setProgress alone only fires onProgressChanged, so the start and stop tracking hooks are
     * called around it by hand, as a touch drag would call them.
     */
    private static void drag(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }
}
