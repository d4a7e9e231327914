/*
 * Before each test, signs up an account on a BackendServer, posts one archery session of three
 * shots to "magic-sync/" as if from another device, and syncs, so the session is stored on this
 * phone. The test opens the stored session in ReviewSessionActivity and waits for the loading
 * overlay to go. It then walks the screens fragment: placement scores per round, the timer tab's
 * phase times, a long click on a round, and the bow's session count in BowArsenal.
 */
package com.velrazo.croberts.mantis.fragments.archery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.BackendStandIn;
import com.velrazo.croberts.mantis.activities.ReviewSessionActivity;
import com.velrazo.croberts.mantis.archery.Bow;
import com.velrazo.croberts.mantis.archery.BowArsenal;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.Session;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import server.BackendServer;

/** An archery session shot with the account's bow on its other phone, reviewed here. */
@RunWith(RobolectricTestRunner.class)
public class ArcheryScreensFragmentTest {
    /**
     * Created in setup, used for the sign-up, post and sync, and stopped after each test.
     */
    private BackendServer server;

    @Before
    public void sessionFromTheArcheryPhone() throws Exception {
        server = BackendStandIn.start();
        Account account = BackendStandIn.signUp(server, "hana");
        JSONArray shots = new JSONArray();
        // Each pair is a target score and an X flag, where 1 means X, giving rounds of 8, 10 with
        // X, and 9.
        int[][] marks = {{8, 0}, {10, 1}, {9, 0}};
        for (int[] mark : marks) {
            JSONArray pitch = new JSONArray(), yaw = new JSONArray(), level = new JSONArray();
            // Each shot has 120 samples. Pitch falls from 10 by 0.1 per sample for the first 90
            // and is -20 after. Yaw is a small sine, and both absolute series hold 1.5.
            for (int i = 0; i < 120; i++) {
                pitch.put(i < 90 ? 10 - i / 10.0 : -20);
                yaw.put(0.2 * Math.sin(i / 5.0));
                level.put(1.5);
            }
            // The same phase indexes are used for every shot (draw 10, target 40, hold 60, release
            // 90, arrow 95), so every round has the same phase times.
            JSONObject extras = new JSONObject().put("downsample_rate", 4).put("archery_draw_index", 10)
                    .put("archery_target_index", 40).put("archery_hold_index", 60).put("archery_release_index", 90)
                    .put("archery_arrow_index", 95).put("target_score", mark[0]).put("target_X", mark[1] == 1)
                    .put("land_point_x", 20).put("land_point_y", -10);
            // Sampled at 100 per second, and shot_index 90 matches the release index.
            shots.put(new JSONObject().put("score", 80).put("time_stamp", 1700000000000L).put("sample_rate", 100)
                    .put("shot_index", 90).put("pitch", pitch).put("yaw", yaw).put("absolute_pitch", level)
                    .put("absolute_roll", level).put("extras", extras));
        }
        // The bow_id is sent as it stands. Its first three double-underscore fields form the key
        // BowArsenal is searched by at the end.
        JSONObject session = new JSONObject().put("stamp", "bow-phone").put("right_handed", true).put("average_score", 9)
                .put("fire_type", 1).put("gun_type", 4).put("bow_id", "1__Hoyt__Prevail__7.5__12__4.5__28__60__30__0.4__10__0.2__10__0.2").put("shot_count", 3)
                .put("time_stamp", 1700000000L).put("shots", shots)
                .put("extras", new JSONObject().put("target_type", "vegas_1_5_ring").put("distance", 18));
        // Posted with the account's pk and secret key, so the server files the session under this
        // user.
        BackendStandIn.post(server, "magic-sync/", new JSONObject().put("user_pk", account.getUserPk())
                .put("user_secret_key", account.getUserSecretKey()).put("sessions", new JSONArray().put(session)));
        // Pulls the session back from the server into local storage, where the query below finds
        // it by its stamp.
        BackendStandIn.sync(account);
    }

    @After
    public void stopStandIn() {
        BackendStandIn.stop(server);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void roundsOfTheSyncedSessionShowTheirScoresAndPhases() {
        List<Session> stored = Session.query("stamp = ?", new String[]{"bow-phone"}, null, null);
        assertEquals("kept with its bow", 1, stored.size());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReviewSessionActivity.class)
                .putExtra("session", stored.get(0).sessionId);
        ReviewSessionActivity screen = Robolectric.buildActivity(ReviewSessionActivity.class, intent).setup().get();
        // The shots load asynchronously, and the overlay turning GONE marks that they are ready.
        BackendStandIn.await("the shots", () -> screen.findViewById(R.id.overlay).getVisibility() == View.GONE);
        Fragment screens = screen.getSupportFragmentManager().findFragmentById(R.id.screens_container);
        RecyclerView tabs = screens.getView().findViewById(R.id.tabs);
        RecyclerView rounds = screens.getView().findViewById(R.id.shots);
        // Four tabs and one round per posted shot.
        assertEquals(4, tabs.getChildCount());
        assertEquals(3, rounds.getChildCount());

        // The fourth tab is placement, and it starts on the last round: #3 with score 9.
        tabs.getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View placement = screens.getChildFragmentManager().findFragmentByTag("placement").getView();
        assertEquals("#3 " + screen.getString(R.string.score), text(placement, R.id.label_shot));
        assertEquals("9", text(placement, R.id.label_score));
        // Picking the second round shows #2, and its 10 with the X flag is shown as "X".
        rounds.getChildAt(1).findViewById(R.id.shot1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("#2 " + screen.getString(R.string.score), text(placement, R.id.label_shot));
        assertEquals("X", text(placement, R.id.label_score));

        // The third tab is the timer, which shows one header row and the rounds below.
        tabs.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View timer = screens.getChildFragmentManager().findFragmentByTag("timer").getView();
        RecyclerView timers = timer.findViewById(R.id.list_timers);
        assertEquals(4, timers.getChildCount());      // the average, then each round
        View header = ((RecyclerView) timer.findViewById(R.id.list_headers)).getChildAt(0);
        int[] phases = {R.id.label_draw, R.id.label_target, R.id.label_hold};
        int[] names = {R.string.draw, R.string.target, R.string.hold};
        for (int i = 0; i < phases.length; i++) {
            assertEquals(screen.getString(names[i]), text(header, phases[i]));
        }
        // Child 0 is the average row, so child 1 is round #1.
        View first = timers.getChildAt(1);
        // setup before the draw, the draw, aiming and holding, counted from the stored phases
        String[] times = {"#1", "0.8s", "0.1s", "0.3s", "0.2s", "0.2s"};
        // Setup, draw and target match the gaps between the stored indexes at 100 samples a
        // second: 0 to 10 is 0.1 s, 10 to 40 is 0.3 s, and 40 to 60 is 0.2 s.
        int[] ids = {R.id.label_count, R.id.label_heading, R.id.label_setup, R.id.label_draw, R.id.label_target, R.id.label_hold};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(times[i], text(first, ids[i]));
        }

        // A stored session keeps its rounds.
        rounds.getChildAt(0).findViewById(R.id.shot1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The long click opens a dialog instead of changing the list.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, rounds.getAdapter().getItemCount());

        // Reset so the lookup reads the arsenal afresh after the sync.
        BowArsenal.getInstance().reset();
        Bow bow = BowArsenal.getInstance().findByKey("1__Hoyt__Prevail");
        assertNotNull(bow);
        // The synced session is the only one counted for this bow.
        assertEquals(1, bow.sessionCount);
    }
}
