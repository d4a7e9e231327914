/*
 * Checks ReviewSessionActivity on a session that is stored locally only as shot summaries. Setup
 * signs up an account on a BackendServer started by BackendStandIn and uploads a session of three
 * full shots through magic-sync/. It then syncs the account, so the phone stores the session with
 * its server pk but without the traces. One test opens the review and waits for the shots to be
 * downloaded, shown and saved locally. The other deletes the session on the server first and
 * expects an error toast and the screen to close. server, account and serverPk carry over from
 * setup into the tests.
 */
package com.velrazo.croberts.mantis.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import com.velrazo.croberts.mantis.BackendStandIn;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.shotgun.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import server.BackendServer;

/** Reviewing a synced session whose shots are still on the server (get-session/). */
@RunWith(RobolectricTestRunner.class)
public class ReviewSessionActivityTest {
    private BackendServer server;
    private Account account;
    private int serverPk;

    /** A session recorded on the account's other phone, which this phone gets by sync as shot summaries. */
    @Before
    public void sessionFromTheOtherPhone() throws Exception {
        server = BackendStandIn.start();
        account = BackendStandIn.signUp(server, "dave");
        JSONArray trace = new JSONArray(), shots = new JSONArray();
        // There are 200 samples of sin(i / 20.0), so sample 1 is sin(0.05), the value checked
        // after the download. The same trace fills all four axes of each shot.
        for (int i = 0; i < 200; i++) {
            trace.put(Math.sin(i / 20.0));
        }
        for (int i = 0; i < 3; i++) {
            // Scores come out as 70, 71 and 72, which agrees with average_score 71 and shot_count
            // 3 below.
            shots.put(new JSONObject().put("score", 70 + i).put("angle", 45).put("time_stamp", 1700000000000L)
                    .put("sample_rate", 100).put("shot_index", 100).put("pitch", trace).put("yaw", trace)
                    .put("absolute_pitch", trace).put("absolute_roll", trace));
        }
        JSONObject session = new JSONObject().put("stamp", "other-phone").put("right_handed", true).put("average_score", 71)
                .put("fire_type", 2).put("gun_type", 3).put("shot_count", 3).put("time_stamp", 1700000000L).put("shots", shots);
        // The session is posted directly with the account's credentials. The reply lists the
        // stored sessions' pks in order, so index 0 belongs to this session.
        JSONObject reply = BackendStandIn.post(server, "magic-sync/", new JSONObject().put("user_pk", account.getUserPk())
                .put("user_secret_key", account.getUserSecretKey()).put("sessions", new JSONArray().put(session)));
        serverPk = reply.getJSONArray("session_pks").getInt(0);

        // The sync returns "ok" on success, and it is what stores the session in the local
        // database.
        assertEquals("ok", BackendStandIn.sync(account));
    }

    @After
    public void stopStandIn() {
        BackendStandIn.stop(server);
    }

    private static Session local() {
        // Looks the session up by its stamp; get(0) throws if the sync stored nothing.
        return Session.query("stamp = ?", new String[]{"other-phone"}, null, null).get(0);
    }

    private static ReviewSessionActivity review(Session session) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReviewSessionActivity.class)
                .putExtra("session", session.sessionId);
        return Robolectric.buildActivity(ReviewSessionActivity.class, intent).setup().get();
    }

    @Test
    public void openingASyncedSessionDownloadsItsShots() {
        Session synced = local();
        assertEquals(serverPk, synced.pk);
        // After sync each shot exists with a null pitch trace, which is what makes the review
        // download it.
        assertNull("only summaries came with the sync", synced.getShots().get(0).pitch);

        ReviewSessionActivity screen = review(synced);
        // The overlay is hidden once loading ends; await() polls until the condition holds.
        BackendStandIn.await("the shots", () -> screen.findViewById(R.id.overlay).getVisibility() == View.GONE);
        assertNotNull(screen.getSupportFragmentManager().findFragmentById(R.id.screens_container));
        assertEquals(3, screen.session.getShots().size());
        // Index 1 should hold sin(1 / 20.0) = sin(0.05), compared as a float within 1e-6, so the
        // downloaded trace reached the screen in order.
        assertEquals((float) Math.sin(0.05), screen.session.getShots().get(0).pitch.get(1), 1e-6);

        // Kept on the phone, so the next review needs no download.
        BackendStandIn.await("the stored shots", () -> local().getShots().get(0).pitch != null);
        for (Shot shot : local().getShots()) {
            // Each stored shot holds the full 200 samples that were uploaded.
            assertEquals(200, shot.pitch.size());
        }
        assertFalse(local().hasIncompleteShots());
    }

    @Test
    public void sessionDeletedOnTheServerShowsItsErrorAndCloses() throws Exception {
        // Deleting by server pk leaves the local copy in place, so the review still asks the
        // server and receives a refusal.
        BackendStandIn.post(server, "delete-sessions/", new JSONObject().put("user_pk", account.getUserPk())
                .put("user_secret_key", account.getUserSecretKey()).put("session_pks", new JSONArray().put(serverPk)));

        ReviewSessionActivity screen = review(local());
        BackendStandIn.await("the refusal", screen::isFinishing);
        assertEquals("session not found", ShadowToast.getTextOfLatestToast());
    }
}
