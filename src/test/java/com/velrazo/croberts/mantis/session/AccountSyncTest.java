/*
 * Exercises Account sync against a BackendServer started per test with a freshly signed-up
 * account. record saves local ShotgunSessions that have no server pk yet. sync runs the account's
 * sync and returns the callback's outcome. otherPhoneSync posts straight to magic-sync/ with the
 * account's credentials and token "0", so the server's full view of the account comes back as if
 * from a second phone. The tests cover upload batching and server pks, downloading another phone's
 * session and challenge, a deletion queued while offline, sport types surviving a round trip, and
 * a refused sync that is later retried.
 */
package com.velrazo.croberts.mantis.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velrazo.croberts.mantis.BackendStandIn;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunSession;
import com.velrazo.croberts.mantis.util.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import server.BackendServer;

/** Account sync (magic-sync/, delete-sessions/) between this phone and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {
    /**
     * Started and signed up anew in setUp, so every test begins with an empty account on the
     * server.
     */
    private BackendServer server;
    private Account account;

    @Before
    public void signedUp() throws Exception {
        server = BackendStandIn.start();
        account = BackendStandIn.signUp(server, "carol");
    }

    @After
    public void stopStandIn() {
        BackendStandIn.stop(server);
    }

    /** A shotgun session recorded on this phone, not yet synced (pk 0). */
    private static ShotgunSession record(int shotCount) {
        ShotgunSession session = new ShotgunSession();
        session.gunType = 3;
        session.fireType = 2;
        session.rightHanded = true;
        session.averageScore = 80;
        session.timeStamp = new Date();
        for (int i = 0; i < shotCount; i++) {
            // The shot is created with the same 3 given as the session's gunType.
            Shot shot = Shot.create(3);
            shot.score = 80;
            shot.angle = 90;
            shot.timeStamp = new Date();
            shot.pitch = new ArrayList<>(Arrays.asList(0.5f, 1.5f));
            session.addShot(shot);
        }
        // Saved only locally, so Session.loadUnsaved returns it until a sync succeeds.
        session.saveLocal(DatabaseCore.getInstance().getWritableDatabase());
        return session;
    }

    /** Settings' "sync account data": the callback's outcome, "ok" or the error. */
    private String sync() {
        return BackendStandIn.sync(account);
    }

    /** The account's other phone syncs what it has, from the start (token 0). */
    private JSONObject otherPhoneSync(JSONArray sessions, JSONObject challenge) throws Exception {
        // The challenge is copied through its JSON text so the puts below do not change the
        // caller's object.
        JSONObject body = new JSONObject(challenge.toString()).put("user_pk", account.getUserPk())
                .put("user_secret_key", account.getUserSecretKey()).put("last_synced_token", "0").put("sessions", sessions);
        return BackendStandIn.post(server, "magic-sync/", body);
    }

    private static List<Session> onPhone() {
        // All-null arguments apply no filter and return every session in the local database.
        return Session.query(null, null, null, null);
    }

    private static Session withStamp(String stamp) {
        // get(0) throws if no local session has the stamp, so callers use it only for stamps they
        // expect on the phone.
        return Session.query("stamp = ?", new String[]{stamp}, null, null).get(0);
    }

    @Test
    public void sessionsGoUpInBatchesAndComeDownWithTheChallenge() throws Exception {
        // Seven sessions of 20 shots each, 140 shots in all, enough to need several upload
        // requests.
        for (int i = 0; i < 7; i++) {
            record(20);
        }
        account.basicMarksmanshipCompleted = true;
        // Requests made before this sync, such as any during sign-up, are left out of the batch
        // count.
        int before = server.received("magic-sync").size();
        assertEquals("ok", sync());

        // At most 5 sessions or the first to reach 60 shots go in one request.
        List<JSONObject> batches = server.received("magic-sync");
        List<Integer> sizes = new ArrayList<>();
        for (JSONObject batch : batches.subList(before, batches.size())) {
            sizes.add(batch.getJSONArray("sessions").length());
        }
        // Traced against the rule above: three 20-shot sessions reach 60 shots, so the batches
        // hold 3, 3 and then the remaining 1.
        assertEquals(Arrays.asList(3, 3, 1), sizes);
        assertTrue(Session.loadUnsaved().isEmpty());

        JSONObject other = new JSONObject().put("stamp", "other-phone").put("right_handed", true).put("average_score", 91)
                .put("fire_type", 1).put("gun_type", 3).put("shot_count", 2).put("time_stamp", 1700000000L)
                .put("shots", new JSONArray().put(new JSONObject().put("score", 95).put("angle", 10))
                        .put(new JSONObject().put("score", 87).put("angle", 200)));
        // The challenge token is set above the account's current one, and the later asserts expect
        // this phone to adopt challenge 3 of course 1.
        JSONObject challenge = new JSONObject().put("challenge_number", 3).put("course_number", 1)
                .put("challenge_date", 1700000000L).put("challenge_sync_token", account.challengeSyncToken + 5);
        JSONObject reply = otherPhoneSync(new JSONArray().put(other), challenge);
        JSONArray onServer = reply.getJSONArray("sessions");
        // Seven sessions, all uploaded from this phone and not the one just sent; withStamp in the
        // loop would throw for a stamp missing locally.
        assertEquals(7, onServer.length());
        for (int i = 0; i < onServer.length(); i++) {
            assertEquals("each session keeps the pk the server gave it", onServer.getJSONObject(i).getInt("pk"),
                    withStamp(onServer.getJSONObject(i).getString("stamp")).pk);
        }
        // The completion flag was set on this phone before its first sync, and the server keeps it
        // when the other phone syncs.
        assertTrue("this phone's completion is kept", reply.getLong("basic_marksmanship_completed") > 0);

        assertEquals("ok", sync());
        // The seven local sessions plus the one downloaded from the other phone.
        assertEquals(8, onPhone().size());
        Session downloaded = withStamp("other-phone");
        assertEquals(reply.getJSONArray("session_pks").getInt(0), downloaded.pk);
        assertEquals(2, downloaded.getShots().size());
        assertEquals(3, account.challengeNumber);
        assertEquals(1, account.courseNumber);
        assertTrue(account.basicMarksmanshipCompleted);
    }

    @Test
    public void deletionMadeOfflineIsSentWithTheNextSync() throws Exception {
        ShotgunSession kept = record(3);
        ShotgunSession dropped = record(3);
        assertEquals("ok", sync());

        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager network = shadowOf(manager);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        // With no active network the deletion cannot reach the server, so it is only queued under
        // session_stamps_to_delete in Prefs.
        network.setActiveNetworkInfo(null);
        Session.queueDeletion(dropped);
        // The session is removed locally at once, even while offline.
        assertEquals(1, onPhone().size());
        assertEquals(dropped.stamp, Prefs.getJsonArray("session_stamps_to_delete").getString(0));

        network.setActiveNetworkInfo(connected);
        assertEquals("ok", sync());
        // The queue is emptied once the server has accepted the deletion, so polling it shows when
        // the request has finished.
        BackendStandIn.await("the deletion", () -> Prefs.getJsonArray("session_stamps_to_delete").length() == 0);
        JSONArray onServer = otherPhoneSync(new JSONArray(), new JSONObject()).getJSONArray("sessions");
        assertEquals(1, onServer.length());
        assertEquals(kept.stamp, onServer.getJSONObject(0).getString("stamp"));
    }

    @Test
    public void shotgunSportsComeBackOnTheAccountsOtherPhone() throws Exception {
        for (int sport : new int[] {2, 4}) {
            ShotgunSession session = record(2);
            session.sportType = sport;
            // record already saved the row, so the changed sportType has to be written with
            // updateRow before the sync sends it.
            session.updateRow();
        }
        assertEquals("ok", sync());

        // The other phone, fresh, imports what its first sync gets.
        JSONArray onServer = otherPhoneSync(new JSONArray(), new JSONObject()).getJSONArray("sessions");
        // Emptying the local sessions table leaves this phone like a fresh install before the
        // import.
        DatabaseCore.getInstance().getWritableDatabase().delete("sessions", null, null);
        Session.importSessions(onServer);
        List<Integer> sports = new ArrayList<>();
        for (Session session : onPhone()) {
            sports.add(((ShotgunSession) session).sportType);
        }
        // Sorted because the order of query results is not what the test checks.
        Collections.sort(sports);
        assertEquals(Arrays.asList(2, 4), sports);
    }

    @Test
    public void refusedSyncShowsTheServersErrorAndCanBeRetried() {
        record(3);
        String key = account.getUserSecretKey();
        // With a wrong key the server refuses the sync, its error text reaches the callback, the
        // session stays unsaved, and isSyncing is false so a retry can start.
        account.setUserSecretKey("not-the-key");
        assertEquals("invalid user_pk or user_secret_key", sync());
        assertEquals(1, Session.loadUnsaved().size());
        assertFalse(account.isSyncing());

        account.setUserSecretKey(key);
        assertEquals("ok", sync());
        assertTrue(Session.loadUnsaved().isEmpty());
    }
}
