/*
 * Attaches the archery train settings fragment to a bare FragmentActivity. It checks that the bow
 * toggle flips the label between recurve and compound while writing gun type 4 or 5 to
 * ShooterSettings, and that the hand toggle flips right and left. Preferences are loaded before
 * the test and again in tearDown.
 */
package com.velrazo.croberts.mantis.fragments.archery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velrazo.croberts.mantis.DataController;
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

/** The archery train settings: the bow and hand toggles. */
@RunWith(RobolectricTestRunner.class)
public class ArcheryTrainSettingsFragmentTest {
    /**
     * Built inside the test and destroyed in tearDown.
     */
    private ActivityController<FragmentActivity> host;

    @Before
    public void setUp() {
        DataController.getInstance().context = RuntimeEnvironment.getApplication();
        ShooterSettings.getInstance().loadPreferences();
    }

    @After
    public void tearDown() {
        host.pause().stop().destroy();
        ShooterSettings.getInstance().loadPreferences();   // the shotgun settings again
    }

    @Test
    public void bowToggleSwitchesRecurveAndCompoundAndHandFollowsTheSetting() {
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        ArcheryTrainSettingsFragment settings = new ArcheryTrainSettingsFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        // Runs work the fragment posted, so the labels hold their first values before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = settings.getView();
        TextView bow = screen.findViewById(R.id.label_bow), hand = screen.findViewById(R.id.label_hand);
        String recurve = settings.getString(R.string.recurve), compound = settings.getString(R.string.compound);
        // With the shotgun settings loaded, the bow label starts as compound.
        assertEquals("a shotgun setting reads as no recurve", compound, bow.getText().toString());
        // The first tap gives recurve and gun type 4, and the second gives compound and type 5, so
        // each tap alternates both.
        screen.findViewById(R.id.toggle_bow).performClick();
        assertEquals(recurve, bow.getText().toString());
        assertEquals(4, ShooterSettings.getInstance().getGunType());
        screen.findViewById(R.id.toggle_bow).performClick();
        assertEquals(compound, bow.getText().toString());
        assertEquals(5, ShooterSettings.getInstance().getGunType());

        assertEquals(settings.getString(R.string.right), hand.getText().toString());
        screen.findViewById(R.id.toggle_hand).performClick();
        assertEquals(settings.getString(R.string.left), hand.getText().toString());
        // The second tap returns the hand to right, leaving it as it started.
        screen.findViewById(R.id.toggle_hand).performClick();
    }
}
