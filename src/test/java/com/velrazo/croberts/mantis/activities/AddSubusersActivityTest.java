/*
 * Tests the shooter list screen end to end against a local BackendServer. Each test starts a new
 * server and empties the SubuserManager. It then seeds two sessions through magic-sync, as if they
 * came from another phone, and drives AddSubusersActivity through its name field, add button and
 * remove dialog. The add helper idles the main looper after each click so that queued UI work
 * lands before the asserts. The final checks read both the local Session table and what the server
 * received and still returns.
 */
package com.velrazo.croberts.mantis.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.BackendStandIn;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.session.subuser.SubuserManager;
import com.velrazo.croberts.mantis.shotgun.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import server.BackendServer;

/** Settings -> shooters on this phone: added by name and removed with their sessions, here and on the server. */
@RunWith(RobolectricTestRunner.class)
public class AddSubusersActivityTest {
    /**
     * Created before each test and stopped after it, so no server state carries from one test to
     * the next.
     */
    private BackendServer server;

    @Before
    public void standIn() throws Exception {
        server = BackendStandIn.start();
        // SubuserManager is a shared singleton, and clearing it keeps names added by an earlier
        // test from showing up as rows here.
        SubuserManager.getInstance().clearSubusers();
    }

    @After
    public void stopStandIn() {
        BackendStandIn.stop(server);
    }

    /**
     * Builds one session in the shape the sync endpoint takes, tied to a shooter by the subuser
     * field; later asserts tell sessions apart by the stamp.
     */
    private static JSONObject session(String stamp, String subuser) throws Exception {
        return new JSONObject().put("stamp", stamp).put("subuser", subuser).put("right_handed", true).put("average_score", 80)
                .put("fire_type", 1).put("gun_type", 3).put("shot_count", 1).put("time_stamp", 1700000000L)
                .put("shots", new JSONArray().put(new JSONObject().put("score", 80).put("angle", 10)));
    }

    private static List<String> stamps(List<Session> sessions) {
        List<String> stamps = new ArrayList<>();
        for (Session s : sessions) {
            stamps.add(s.stamp);
        }
        return stamps;
    }

    /**
     * Types the name and taps add, then idles the main looper so posted list updates and toasts
     * are in place before the caller asserts.
     */
    private static void add(AddSubusersActivity screen, String name) {
        ((EditText) screen.findViewById(R.id.input_name)).setText(name);
        screen.findViewById(R.id.button_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shootersAreAddedAndARemovedOneTakesItsSessionsAlong() throws Exception {
        Account kim = BackendStandIn.signUp(server, "kim");
        // Before each post the credentials are copied into a fresh JSONObject through toString,
        // because put changes the object it is called on and auth must stay free of the extra
        // fields.
        JSONObject auth = new JSONObject().put("user_pk", kim.getUserPk()).put("user_secret_key", kim.getUserSecretKey());
        BackendStandIn.post(server, "magic-sync/", new JSONObject(auth.toString()).put("last_synced_token", "0")
                .put("sessions", new JSONArray().put(session("al-1", "Al")).put(session("bea-1", "Bea"))));
        // The sync runs with no callback, so the test waits until the local query sees both seeded
        // sessions before opening the screen.
        kim.syncNow(null);
        BackendStandIn.await("the other phone's sessions", () -> Session.query(null, null, null, null).size() == 2);

        AddSubusersActivity screen = Robolectric.buildActivity(AddSubusersActivity.class).setup().get();
        add(screen, " x ");
        // The toast must match the error_name_characters plural picked with quantity 2, and the
        // next assert shows the field keeps the rejected text.
        assertEquals(screen.getResources().getQuantityString(R.plurals.error_name_characters, 2, 2), ShadowToast.getTextOfLatestToast());
        assertEquals(" x ", ((EditText) screen.findViewById(R.id.input_name)).getText().toString());
        add(screen, "Al");
        add(screen, "Bea");
        // A second Bea still leaves two rows, so a duplicate name is not added again.
        add(screen, "Bea");
        RecyclerView rows = screen.findViewById(R.id.list_subusers);
        assertEquals(2, rows.getChildCount());
        // Each row label is the name followed by a bracketed value, which reads 0 here.
        assertEquals("Al [0]", ((TextView) rows.getChildAt(0).findViewById(R.id.label_name)).getText().toString());

        rows.getChildAt(0).findViewById(R.id.button_remove).performClick();
        assertEquals("Remove Al from this device?",
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text)).getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_okay).performClick();
        // Confirming the dialog removes Al's row, and after the looper idles only Bea's session is
        // left in the local table.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows.getChildCount());
        assertEquals("Bea [0]", ((TextView) rows.getChildAt(0).findViewById(R.id.label_name)).getText().toString());
        assertEquals(List.of("bea-1"), stamps(Session.query(null, null, null, null)));

        // The removal reaches the server apart from the UI, so the test waits for exactly one
        // remove-subuser request and then checks that it names Al.
        BackendStandIn.await("the server's removal", () -> server.received("remove-subuser").size() == 1);
        assertEquals("Al", server.received("remove-subuser").get(0).getString("name"));
        // A fresh magic-sync from token 0 returns only bea-1, so the server dropped Al's session
        // as well.
        JSONArray onServer = BackendStandIn.post(server, "magic-sync/", new JSONObject(auth.toString())
                .put("last_synced_token", "0")).getJSONArray("sessions");
        assertEquals(1, onServer.length());
        assertEquals("bea-1", onServer.getJSONObject(0).getString("stamp"));
    }
}
