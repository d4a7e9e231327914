/*
 * Drives LauncherActivity under Robolectric and checks which activity it starts next and whether
 * it finishes. Each test writes the Prefs flags before launching, because the launcher reads them
 * during setup. launch() takes the activity through its lifecycle and drains the main looper, so
 * queued work has run before nextScreen() reads the started intent. The guest case also builds
 * MainActivity and walks its tabs. The notification cases check routing from intent extras, and
 * the last case turns the Bluetooth LE feature off.
 */
package com.velrazo.croberts.mantis.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TabHost;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.fragments.DrillTabFragment;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.fragments.MenuFragment;
import com.velrazo.croberts.mantis.fragments.SettingsFragment;
import com.velrazo.croberts.mantis.fragments.ShotgunHistoryFragment;
import com.velrazo.croberts.mantis.fragments.groups.GroupsFragment;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The first-run gate: LauncherActivity picks the first screen as the app starts. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Before
    public void phoneWithBluetoothLe() {
        // Every test starts on a device that reports Bluetooth LE, so only the test that clears
        // the feature reaches the unsupported path.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        DataController.getInstance().context = RuntimeEnvironment.getApplication();
        // Account's current selection is static, so it is reset here before each test.
        Account.resetCurrent();
    }

    private static LauncherActivity launch(Intent intent) {
        // setup() runs the whole create-to-resume sequence. The idle() after it runs anything
        // posted to the main looper, so a start posted there is recorded before the caller looks
        // for it.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return launcher;
    }

    private static String nextScreen(LauncherActivity launcher) {
        // getNextStartedActivity() takes the intent off the shadow's queue, and it is null when
        // nothing was started, so this returns null instead of throwing.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void firstRunOpensThePrivacyPolicyAndStays() {
        // No preferences are set here, which is the first-run case.
        LauncherActivity launcher = launch(null);
        assertEquals(PrivacyPolicyActivity.class.getName(), nextScreen(launcher));
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void acceptedPolicyWithoutGuestChoiceOpensSignup() {
        // With the policy accepted but no guest flag, the launcher sends the user to sign-up.
        Prefs.putBoolean("accepted_privacy_policy", true);
        assertEquals(SignupActivity.class.getName(), nextScreen(launch(null)));
    }

    @Test
    public void guestPastTheGateReachesMainWithItsFourTabs() {
        Prefs.putBoolean("accepted_privacy_policy", true);
        Prefs.putBoolean("guest", true);
        LauncherActivity launcher = launch(null);
        assertEquals(MainActivity.class.getName(), nextScreen(launcher));
        // Unlike the privacy-policy case, the launcher finishes once it hands off to MainActivity.
        assertTrue(launcher.isFinishing());

        // Robolectric records the started intent but does not start it, so MainActivity is built
        // here directly.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TabHost tabs = main.findViewById(R.id.tab_host);
        String[] tags = {"train", "history", "groups", "settings"};
        Class<?>[] screens = {DrillTabFragment.class, ShotgunHistoryFragment.class, GroupsFragment.class, SettingsFragment.class};
        // Tags and fragment classes are paired by index. The idle after each tab switch lets the
        // fragment transaction commit before findFragmentByTag() looks it up.
        for (int i = 0; i < tags.length; i++) {
            tabs.setCurrentTabByTag(tags[i]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(tags[i], tabs.getCurrentTabTag());
            assertTrue(screens[i].isInstance(main.getSupportFragmentManager().findFragmentByTag(tags[i])));
        }
        // The menu fragment is looked up by its layout id rather than a tab tag, so it is present
        // whichever tab is current.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_menu) instanceof MenuFragment);
    }

    @Test
    public void groupMessageNotificationOpensTheGroupsMessages() {
        Prefs.putBoolean("accepted_privacy_policy", true);
        Prefs.putBoolean("guest", true);
        // The extras carry a model, a method and a JSON message. Its group_pk of 42 is the value
        // the launcher must pass on as group_id.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class)
                .putExtra("model", "groups").putExtra("method", "addMessage")
                .putExtra("message", "{\"pk\": 7, \"group_pk\": 42, \"text\": \"Nice round\", \"user_pk\": 3}");
        LauncherActivity launcher = launch(push);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(com.velrazo.croberts.mantis.activities.groups.GroupMessagesActivity.class.getName(),
                next.getComponent().getClassName());
        // The default of 0 makes a missing extra fail instead of matching.
        assertEquals(42, next.getIntExtra("group_id", 0));
        // The launcher removes the model extra from its own intent after routing, so the same
        // intent is not routed a second time.
        assertNull("the route is taken once", launcher.getIntent().getStringExtra("model"));
    }

    @Test
    public void malformedNotificationFallsThroughToMain() {
        Prefs.putBoolean("accepted_privacy_policy", true);
        Prefs.putBoolean("guest", true);
        // The message extra cannot be parsed as JSON. The launcher still starts MainActivity, the
        // same screen a guest reaches without a notification.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class)
                .putExtra("model", "groups").putExtra("method", "addMessage").putExtra("message", "not json");
        assertEquals(MainActivity.class.getName(), nextScreen(launch(push)));
    }

    @Test
    public void phoneWithoutBluetoothLeIsToldAndTheAppCloses() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // Only create() is run: the launcher shows the ble_not_supported toast and finishes during
        // onCreate.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).create().get();
        assertTrue(launcher.isFinishing());
        assertEquals(launcher.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
    }
}
