/*
 * Checks the app's background work against a BackendStandIn server with a signed-up account. The
 * customizations the server holds for the user should reach Prefs and AppCustomizations once
 * MainActivity starts. recordLiveSession feeds three shots through DataController and then waits
 * for syncing to settle. The test runs it offline, to show that KPIs are queued under
 * kpi_needs_to_save, and then online, to show that the queue is flushed to analytics/kpi. Last, a
 * sync with a wrong secret key should be logged as a MAGIC_SYNC_ERROR event.
 */
package com.velrazo.croberts.mantis.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.velrazo.croberts.mantis.BackendStandIn;
import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.activities.MainActivity;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.Drill;
import com.velrazo.croberts.mantis.session.Shot;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import server.BackendServer;

/** Background work of the app: its customizations from the server, and analytics events and KPIs. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private BackendServer server;
    private Account account;
    private ActivityController<MainActivity> main;

    @Before
    public void signedUp() throws Exception {
        server = BackendStandIn.start();
        account = BackendStandIn.signUp(server, "olga");
    }

    @After
    public void stopStandIn() {
        main.pause().stop().destroy();
        // recordLiveSession leaves a drill on the shared controller, and it is cleared here.
        DataController.getInstance().drill = null;
        // Set from the server's debug_record customization, and reset so it does not carry into
        // other tests.
        AppCustomizations.debugRecord = false;
        BackendStandIn.stop(server);
    }

    /** A live-fire session of three shots, stopped as the train tab does. */
    private void recordLiveSession() {
        DataController controller = DataController.getInstance();
        // Index 0 is Open Training.
        controller.drill = Drill.fromIndex(0);
        // Recording must start before any shot is received.
        controller.startRecording();
        for (int i = 0; i < 3; i++) {
            Shot shot = Shot.create(3);
            shot.score = 75;
            shot.timeStamp = new Date();
            // Each shot goes through the same entry point a sensor's shot would use.
            controller.onShotReceived(shot);
        }
        // Stopping ends the session, which starts the KPI and sync requests awaited next.
        controller.stopRecording();
        // Done only when the account has stopped syncing and the server has had no request for 100
        // ms.
        BackendStandIn.await("the session's requests", () -> !account.isSyncing() && server.quietFor(100));
    }

    private static List<String> strings(JSONArray array) throws Exception {
        List<String> list = new ArrayList<>();
        // A null array gives an empty list, so a missing preference compares equal to List.of().
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    @Test
    public void customizationsReachThePreferencesAndKpisWaitForTheNetwork() throws Exception {
        // Four keys, each of a different type, each checked below with its own Prefs getter.
        server.setCustomizations(account.getUserPk(), new JSONObject().put("debug_record", true)
                .put("gangster_window", 40).put("dry_fire_rifle_algorithm", "ar15-v2").put("dry_fire_pistol_delay", 0.25));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        BackendStandIn.await("the customizations", () -> server.quietFor(100));
        // Idling runs any main-thread work that applies the customizations.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Prefs.getBoolean("debug_record", false));
        assertEquals(40, Prefs.getInt("gangster_window", 0));
        assertEquals("ar15-v2", Prefs.getString("dry_fire_rifle_algorithm", null));
        assertEquals(0.25f, Prefs.getFloat("dry_fire_pistol_delay", 0), 0);
        assertTrue(AppCustomizations.debugRecord);

        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager network = shadowOf(manager);
        // Kept so that connectivity can be restored after the offline run.
        NetworkInfo connected = manager.getActiveNetworkInfo();
        // With no active network, the KPIs must wait.
        network.setActiveNetworkInfo(null);
        recordLiveSession();
        assertEquals(List.of("SHOT_LIVE", "SHOT_SESSION"), strings(Prefs.getJsonArray("kpi_needs_to_save")));
        // Queued, so nothing reached the server.
        assertTrue(server.received("analytics/kpi").isEmpty());

        network.setActiveNetworkInfo(connected);
        // The second session goes out online and also flushes the queue left by the first.
        recordLiveSession();
        assertEquals(List.of(), strings(Prefs.getJsonArray("kpi_needs_to_save")));
        assertTrue(strings(Prefs.getJsonArray("kpi_saved")).containsAll(List.of("SHOT_LIVE", "SHOT_SESSION")));
        List<String> kpis = new ArrayList<>();
        for (JSONObject kpi : server.received("analytics/kpi")) {
            kpis.add(kpi.getString("name"));
            // Every KPI carries the user's pk and the app name Shotgun.
            assertEquals(account.getUserPk(), kpi.getInt("user_pk"));
            assertEquals("Shotgun", kpi.getString("app"));
        }
        assertTrue(kpis.containsAll(List.of("SHOT_LIVE", "SHOT_SESSION")));

        // A sync the server refuses is logged as an event, with the server's error.
        account.setUserSecretKey("not-the-key");
        // The wrong key makes the server refuse the sync.
        account.syncNow(null);
        BackendStandIn.await("the event", () -> !syncErrors().isEmpty());
        assertEquals("invalid user_pk or user_secret_key", syncErrors().get(0).getJSONObject("parameters").getString("error"));
    }

    private List<JSONObject> syncErrors() {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject event : server.received("analytics/log")) {
            // optString gives an empty string for an event without a name, so such events are
            // skipped rather than throwing.
            if (event.optString("name").equals("MAGIC_SYNC_ERROR")) {
                events.add(event);
            }
        }
        return events;
    }
}
