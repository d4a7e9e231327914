/*
 * Drives MainActivity's settings tab under Robolectric against a BackendServer started for each
 * test and the shared MantisConnector singleton. The tests check that grid choices land in Prefs,
 * ShooterSettings and the mount characteristic, that rows start their activities or refuse when
 * there is no account or device, and that a custom algorithm stored on the server for a user is
 * offered after that user logs in. Every screen is reached through settings(), and every click is
 * followed by idling the main looper so posted work is done before anything is asserted. close
 * resets the singletons the tests write to directly, so no test depends on the order tests run in.
 */
package com.velrazo.croberts.mantis.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.BackendStandIn;
import com.velrazo.croberts.mantis.activities.AccountLibraryActivity;
import com.velrazo.croberts.mantis.activities.AddSubusersActivity;
import com.velrazo.croberts.mantis.activities.AdvancedSettingsActivity;
import com.velrazo.croberts.mantis.activities.InstructionsActivity;
import com.velrazo.croberts.mantis.activities.MainActivity;
import com.velrazo.croberts.mantis.activities.SendDataActivity;
import com.velrazo.croberts.mantis.activities.ShotgunTroubleShooterActivity;
import com.velrazo.croberts.mantis.activities.SignupActivity;
import com.velrazo.croberts.mantis.activities.groups.ManageProfileActivity;
import com.velrazo.croberts.mantis.adapters.OptionAdapter;
import com.velrazo.croberts.mantis.algorithm.AlgorithmRegistry;
import com.velrazo.croberts.mantis.algorithm.DetectionAlgorithm;
import com.velrazo.croberts.mantis.bluetooth.MantisConnector;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunSettings;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Prefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import server.BackendServer;

/** The settings tab of MainActivity, against the backend stand-in and a connected device's characteristics. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * A fresh server for each test, so request counts such as received("magic-sync") only hold
     * this test's traffic.
     */
    private BackendServer server;
    /**
     * Set only by settings(); it stays null in a test that never opens the screen, which is why
     * close checks it before tearing the activity down.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void standIn() throws Exception {
        server = BackendStandIn.start();
    }

    @After
    public void close() {
        if (main != null) {
            // The activity goes through pause, stop and destroy in the order the lifecycle
            // requires, before the shared state it may still be reading is reset below.
            main.pause().stop().destroy();
        }
        // Undoes the state 6 that tests set, and drops the characteristics and queued operations,
        // so a later test cannot write to a characteristic left over from this one.
        MantisConnector.getInstance().setConnectionState(1);
        MantisConnector.getInstance().mountLocationCharacteristic = null;
        MantisConnector.getInstance().calibrationCharacteristic = null;
        MantisConnector.getInstance().operationQueue.clear();
        AlgorithmRegistry.getInstance().reset();  // forgets a custom algorithm downloaded here
        // The server is stopped last, after the activity that could still send it requests has
        // been destroyed.
        BackendStandIn.stop(server);
    }

    private View settings() {
        // setup() runs create, start and resume; the idle after it drains the work those callbacks
        // posted before the tab is switched.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ((TabHost) main.get().findViewById(R.id.tab_host)).setCurrentTabByTag("settings");
        // This second idle lets the work posted by the tab switch run, so the fragment can be
        // found by its "settings" tag; without it the lookup could come back empty and getView
        // would throw.
        shadowOf(Looper.getMainLooper()).idle();
        return main.get().getSupportFragmentManager().findFragmentByTag("settings").getView();
    }

    private static void choose(View screen, int grid, int option) {
        RecyclerView list = screen.findViewById(grid);
        // getChildAt indexes the laid-out children, so it matches the adapter position only while
        // every option is on screen, as it is in these short grids.
        list.getChildAt(option).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BluetoothGattCharacteristic characteristic(String id) {
        // The two-character id completes the first group of the UUID: "6E4000" plus "0D" gives
        // eight hex digits, so any id that is not exactly two hex digits breaks the format
        // UUID.fromString expects.
        return new BluetoothGattCharacteristic(UUID.fromString("6E4000" + id + "-204D-616E-7469-732054656368"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    @Test
    public void gridsStoreTheChoicesAndTheMountByteReachesTheDevice() {
        // The connection state and both characteristics are in place before the screen is built,
        // so they are already there for the first mount choice.
        MantisConnector connector = MantisConnector.getInstance();
        connector.setConnectionState(6);
        connector.mountLocationCharacteristic = characteristic("0D");
        connector.calibrationCharacteristic = characteristic("0A");
        View screen = settings();

        choose(screen, R.id.hand_settings, 0);
        // The default passed here is true, so reading false can only come from option 0 of the
        // hand grid having been stored.
        assertFalse(Prefs.getBoolean("rightHanded", true));
        choose(screen, R.id.ammo_settings, 1);
        // Option 1 of the ammo grid is stored as fire_type 2, so the stored value is not the
        // option index.
        assertEquals(2, Prefs.getInt("fire_type", 0));
        assertEquals(screen.getContext().getString(R.string.dry_fire), ((TextView) screen.findViewById(R.id.text_fire_type)).getText().toString());

        choose(screen, R.id.position_settings, 1);
        // The mount byte depends on both grids: position option 1 gives 6, then direction option 1
        // with that same position gives 7, and position option 2 gives 3 and marks the mount as
        // left.
        assertEquals(6, connector.mountLocationCharacteristic.getValue()[0]);
        choose(screen, R.id.direction_settings, 1);
        assertEquals(7, connector.mountLocationCharacteristic.getValue()[0]);
        choose(screen, R.id.position_settings, 2);
        assertEquals(3, connector.mountLocationCharacteristic.getValue()[0]);
        assertTrue(ShooterSettings.getInstance().isLeftMount());
    }

    /** Logs in as the login screen does, and waits for the account's first sync. */
    private void logIn(String username) {
        // The password has to match the one the account was created with on the server.
        Account.verifyCredentials(RuntimeEnvironment.getApplication(), username, "secret1", null);
        // Waits for a positive user pk, for the sync to end, and for 100 ms with no requests, so
        // no late request from the login lands in counts the test takes afterwards.
        BackendStandIn.await("the login", () -> Account.current().getUserPk() > 0 && !Account.current().isSyncing() && server.quietFor(100));
    }

    @Test
    public void customAlgorithmFromTheServerIsOfferedAndSyncRuns() throws Exception {
        // The user exists only on the server, so everything the phone knows about it has to arrive
        // through the login below.
        JSONObject dana = BackendStandIn.post(server, "create-user", new JSONObject()
                .put("username", "dana").put("email", "dana@example.com").put("password", "secret1"));
        // The custom algorithm is stored under the new user's pk, which is how the login's fetch
        // finds it.
        server.addCustomAlgorithm(dana.getInt("user_pk"), new JSONObject().put("packet_type", "H").put("gun_type", "shotgun")
                .put("fire_type", "live").put("firearm", "Beretta 686").put("values", "1.5, 20, 0.3"));
        // The field is static, so setLong takes null as its target; setting it to 0 removes a
        // fetch time left by an earlier test, so it cannot hold back the fetch this login should
        // make.
        Field lastFetch = DetectionAlgorithm.class.getDeclaredField("lastFetchTime");
        lastFetch.setAccessible(true);
        lastFetch.setLong(null, 0);
        logIn("dana");
        // The toast is posted to the main thread, so the looper has to run before ShadowToast can
        // see it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("Custom Algorithm Updated"));

        View screen = settings();
        assertEquals("dana", ((TextView) screen.findViewById(R.id.user_name)).getText().toString());
        // tap returns the intent the row started, which here names the profile screen.
        assertEquals(ManageProfileActivity.class.getName(), tap(screen, R.id.manage_profile).getComponent().getClassName());
        RecyclerView ammo = screen.findViewById(R.id.ammo_settings);
        // Two built-in ammo options come first and the custom one is third, at index 2; its name
        // is shown upper-cased in the grid.
        assertEquals(3, ammo.getAdapter().getItemCount());
        assertEquals("BERETTA 686", ((TextView) ammo.getChildAt(2).findViewById(R.id.name)).getText().toString());
        choose(screen, R.id.ammo_settings, 2);
        // Picking the custom option shows "Custom: " followed by the firearm name in its stored
        // case, and stores fire_type 1.
        assertEquals("Custom: Beretta 686", ((TextView) screen.findViewById(R.id.text_fire_type)).getText().toString());
        assertEquals(1, Prefs.getInt("fire_type", 0));
        assertTrue(DetectionAlgorithm.getCurrent().hasCustomValues());
        choose(screen, R.id.ammo_settings, 0);
        // Going back to option 0 replaces the custom label with the live-fire string.
        assertEquals(screen.getContext().getString(R.string.live_fire), ((TextView) screen.findViewById(R.id.text_fire_type)).getText().toString());

        // The count is taken before the tap, so the wait below only ends on a sync request sent
        // after it and not on one from the login.
        int syncs = server.received("magic-sync").size();
        screen.findViewById(R.id.button_sync).performClick();
        BackendStandIn.await("the sync", () -> server.received("magic-sync").size() > syncs && !Account.current().isSyncing());
        assertEquals(screen.getContext().getString(R.string.last_synced_less_than_one_minute_ago),
                ((TextView) screen.findViewById(R.id.sync_text)).getText().toString());
        // The last customizations request has to carry this user's pk, which shows the sync asked
        // for this account's data.
        List<JSONObject> fetched = server.received("get-app-customizations");
        assertEquals(dana.getInt("user_pk"), fetched.get(fetched.size() - 1).getInt("user_pk"));
    }

    /**
     * Returns null when the tap started no activity, which the tests use to check refused rows;
     * getNextStartedActivity takes the intent off Robolectric's queue, so each call only sees what
     * came after the previous one.
     */
    private Intent tap(View screen, int row) {
        screen.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main.get()).getNextStartedActivity();
    }

    private static String dialogText() {
        // Reads whichever dialog this test showed last, so it is only meaningful right after a tap
        // that opens one.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void rowsOpenTheirScreensAndTurnAwayWhatNeedsAnAccountOrADevice() {
        View screen = settings();
        tap(screen, R.id.button_sync);
        // With nobody logged in, sync refuses with a sign-in toast instead of syncing.
        assertEquals(screen.getContext().getString(R.string.please_signin), ShadowToast.getTextOfLatestToast());
        // In the default connection state the troubleshooting row starts nothing and explains
        // itself in a dialog.
        assertNull(tap(screen, R.id.button_troubleshooting));
        assertEquals(screen.getContext().getString(R.string.troubleshoot_connect), dialogText());

        // Once the state is 6 the same row opens the troubleshooter.
        MantisConnector.getInstance().setConnectionState(6);
        assertEquals(ShotgunTroubleShooterActivity.class.getName(), tap(screen, R.id.button_troubleshooting).getComponent().getClassName());
        tap(screen, R.id.button_bluetooth);
        // The bluetooth row disconnects the device, so isConnected is false afterwards.
        assertFalse(MantisConnector.getInstance().isConnected());
        assertEquals(InstructionsActivity.class.getName(), tap(screen, R.id.button_instructions).getComponent().getClassName());
        assertEquals(AddSubusersActivity.class.getName(), tap(screen, R.id.button_subuser).getComponent().getClassName());
        assertEquals(AccountLibraryActivity.class.getName(), tap(screen, R.id.button_change_accounts).getComponent().getClassName());
        assertEquals(SignupActivity.class.getName(), tap(screen, R.id.button_login).getComponent().getClassName());
        tap(screen, R.id.button_position_explain);
        assertEquals(screen.getContext().getString(R.string.mountPositionInfo), dialogText());

        // Feedback starts a chooser, and the mail intent sits inside it under EXTRA_INTENT.
        Intent chooser = tap(screen, R.id.button_feedback);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("feedback@acme.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Android App Feedback - !"));
        // The body carries device and settings details, such as the fire type line checked here.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("# Fire Type: "));

        Intent advanced = tap(screen, R.id.button_advanced);
        assertEquals(AdvancedSettingsActivity.class.getName(), advanced.getComponent().getClassName());
        // The advanced screen is built from the intent the row produced, so it gets the same
        // extras it would receive in the app.
        AdvancedSettingsActivity breakdown = Robolectric.buildActivity(AdvancedSettingsActivity.class, advanced).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // android.R.id.content is the advanced screen's root, which is what choose searches for
        // the grid; option 1 turns the velocity breakdown on and option 0 turns it off.
        choose(breakdown.findViewById(android.R.id.content), R.id.velocity_breakdown_settings, 1);
        assertTrue(ShotgunSettings.getInstance().isVelocityBreakDown());
        choose(breakdown.findViewById(android.R.id.content), R.id.velocity_breakdown_settings, 0);
        assertFalse(ShotgunSettings.getInstance().isVelocityBreakDown());
    }

    private static void tapVersion(View screen, int times) {
        // The taps are made without idling in between, so the counting has to happen in the click
        // handler itself; the looper runs once at the end.
        for (int i = 0; i < times; i++) {
            screen.findViewById(R.id.text_appVersion).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tenTapsOnTheVersionTurnSendDataOnAndOffAndTheGroupsTabIsAlwaysDark() {
        // The light theme is switched on first, so the groups tab can be seen switching it off.
        Prefs.putBoolean("light_theme", true);
        View screen = settings();
        View sendData = screen.findViewById(R.id.view_send_data);
        // Nine taps show no dialog, and the tenth opens the request for an email address.
        tapVersion(screen, 9);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        tapVersion(screen, 1);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.input_email)).setText("erin@example.com");
        // Sending stores the flag and the address, and makes the send-data row visible.
        ask.findViewById(R.id.button_send).performClick();
        assertTrue(Prefs.getBoolean("SEND_DATA_ENABLED", false));
        assertEquals("erin@example.com", Prefs.getString("last_user_email", ""));
        assertEquals(View.VISIBLE, sendData.getVisibility());
        assertEquals(SendDataActivity.class.getName(), tap(screen, R.id.view_send_data).getComponent().getClassName());
        // Ten more taps turn sending off again, hide the row and confirm it in a dialog, so the
        // count starts again after the dialog opens.
        tapVersion(screen, 10);
        assertFalse(Prefs.getBoolean("SEND_DATA_ENABLED", true));
        assertEquals(View.GONE, sendData.getVisibility());
        assertEquals(screen.getContext().getString(R.string.send_data_disabled), dialogText());

        TabHost tabs = main.get().findViewById(R.id.tab_host);
        assertTrue(ShooterSettings.getInstance().isLightTheme());
        // The groups tab forces ShooterSettings to dark, and returning to settings brings back the
        // stored light theme.
        tabs.setCurrentTabByTag("groups");
        assertFalse(ShooterSettings.getInstance().isLightTheme());
        tabs.setCurrentTabByTag("settings");
        assertTrue(ShooterSettings.getInstance().isLightTheme());
    }
}
