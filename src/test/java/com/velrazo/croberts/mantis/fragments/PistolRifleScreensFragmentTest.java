/*
 * Tests the pages ReviewSessionActivity builds for pistol drills, on a 400 × 1000 dp screen.
 * review() stores a session of shots with sine traces under "session_obj", opens it as a group
 * message from "erin" and returns the screens container. page() and steps() read the views of its
 * child pages. The first two tests check a reload drill, finished and unfinished, and a hold drill
 * with its heat map. The third syncs a drill with only shot summaries to a signed-up account and
 * opens it from history. It then waits until the full shots are fetched and stored. Every opened
 * activity is kept in a list and torn down after the test.
 */
package com.velrazo.croberts.mantis.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.velrazo.croberts.mantis.BackendStandIn;
import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.activities.ReviewSessionActivity;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.RecoilShot;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import server.BackendServer;

/** Pistol drills reviewed: another shooter's from a group message, and the account's own from its other phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class PistolRifleScreensFragmentTest {
    /**
     * Collects every controller, including the two reviews opened in one test, so close() can
     * destroy them all.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        DataController.getInstance().context = RuntimeEnvironment.getApplication();
    }

    @After
    public void close() {
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    /**
     * 200 samples of amplitude × sin(i / 15), so traces differ only by their size.
     */
    private static ArrayList<Float> wave(float amplitude) {
        ArrayList<Float> values = new ArrayList<>();
        for (int i = 0; i < 200; i++) values.add((float) (amplitude * Math.sin(i / 15.0)));
        return values;
    }

    /** The session a group message carries, as ReviewSessionActivity reads it back. */
    private Fragment review(int drillId, float... scores) {
        Session session = Session.forGunType(0);
        session.drillId = drillId;
        // A user key other than the phone's own, as for another shooter's session.
        session.userPk = 77;
        for (float score : scores) {
            RecoilShot shot = new RecoilShot();
            shot.pitch = wave(1);
            shot.yaw = wave(0.5f);
            shot.absolutePitch = wave(2);
            shot.absoluteRoll = wave(3);
            shot.score = score;
            shot.angle = 45;
            // The split of 1.25 is what each shot step shows as its time.
            shot.split = 1.25f;
            shot.shotIndex = 150;
            shot.holdIndex = 50;
            shot.pullIndex = 140;
            shot.triggerHold = 0.5f;
            shot.triggerPull = 0.75f;
            shot.timeStamp = new Date();
            session.addShot(shot);
        }
        // Two shots of 8.5 and 6 average 7.25, which the pages show as 7.3.
        session.computeAverage();
        Prefs.putString("session_obj", session.toJson().toString());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReviewSessionActivity.class)
                .putExtra("is_groups", true).putExtra("username", "erin");
        ActivityController<ReviewSessionActivity> c = Robolectric.buildActivity(ReviewSessionActivity.class, intent).setup();
        opened.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        // Callers search this container's child pages for the page they need.
        return c.get().getSupportFragmentManager().findFragmentById(R.id.screens_container);
    }

    private static View page(Fragment screens, Class<?> type) {
        for (Fragment f : screens.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        // Returns null when no page of that type was built; callers then fail on the null.
        return null;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static List<String> steps(View drill) {
        RecyclerView list = drill.findViewById(R.id.steps_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView score = row.findViewById(R.id.step_score);
            // A row whose score is missing or not visible reads as its name alone; otherwise it
            // reads name, score and time.
            rows.add(text(row, R.id.step_name) + (score == null || score.getVisibility() != View.VISIBLE ? ""
                    : " " + score.getText() + " " + text(row, R.id.step_time)));
        }
        return rows;
    }

    @Test
    public void drillPagesShowTheShotsAndAStepOpensItsTrace() {
        Fragment screens = review(7, 8.5f, 6f);     // speak, shot, speak "Reload", shot
        ViewPager pager = screens.getView().findViewById(R.id.pager);
        // Five pages are expected, none of them live.
        assertEquals("drill, spider, trigger, trace, placement list: no live page in a review", 5, pager.getAdapter().getCount());
        View drill = page(screens, DrillFragment.class);
        assertEquals("Reload Drill 1", text(drill, R.id.drill_name));
        assertEquals("7.3", text(drill, R.id.averageScore));
        // The first row names the drill's steps, followed by one row per step.
        assertEquals(List.of("One shot, reload, one shot", "Shot #1 8.5 1.25", "Reload", "Shot #2 6.0 1.25"), steps(drill));
        View spider = page(screens, ShotSpiderFragment.class);
        assertEquals(screens.getString(R.string.average_score), text(spider, R.id.scoreTitle));
        assertEquals("7.3", text(spider, R.id.scoreField));
        assertEquals("2", text(spider, R.id.shotsField));

        // A shot step opens its trace.
        ((RecyclerView) drill.findViewById(R.id.steps_list)).getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Row 3 is the second shot, and clicking it moves the pager to page 3, the trace.
        assertEquals(3, pager.getCurrentItem());
        assertTrue(page(screens, ShotTraceFragment.class).isShown());
    }

    @Test
    public void unfinishedDrillLeavesItsLastStepOpenAndHoldDrillsGetTheHeatMap() {
        // One score for a two-shot drill leaves it unfinished.
        Fragment screens = review(7, 9f);
        ViewPager pager = screens.getView().findViewById(R.id.pager);
        assertEquals("it opens on the spider", 1, pager.getCurrentItem());
        View drill = page(screens, DrillFragment.class);
        // The second shot has no result, so its score and time read "--".
        assertEquals(List.of("One shot, reload, one shot", "Shot #1 9.0 1.25", "Reload", "Shot #2 -- --"), steps(drill));
        ((RecyclerView) drill.findViewById(R.id.steps_list)).getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking that step leaves the pager on the spider.
        assertEquals("a step without a shot opens nothing", 1, pager.getCurrentItem());

        Fragment hold = review(50, 7f);
        // Drill 50 gets a single page: the heat map.
        assertEquals(1, ((ViewPager) hold.getView().findViewById(R.id.pager)).getAdapter().getCount());
        View heat = page(hold, LiveHeatMapFragment.class);
        // the trace's total movement and its spread in MOA
        assertEquals("91.2", text(heat, R.id.label_score2));
        assertEquals("118.8", text(heat, R.id.label_score4));
    }

    @Test
    public void drillFromTheAccountsOtherPhoneOpensFromHistoryAndIsKept() throws Exception {
        BackendServer server = BackendStandIn.start();
        Account account = BackendStandIn.signUp(server, "ivan");
        // One 200-value trace is reused for every trace field of both shots.
        JSONArray trace = new JSONArray(wave(1)), shots = new JSONArray();
        for (int i = 0; i < 2; i++) {
            // Scores 7 and 8, matching the drill's stated average of 7.5.
            shots.put(new JSONObject().put("score", 7 + i).put("angle", 45).put("time_stamp", 1700000000000L)
                    .put("shot_index", 150).put("pitch", trace).put("yaw", trace).put("absolute_pitch", trace)
                    .put("absolute_roll", trace).put("recoil_pitch", trace).put("recoil_yaw", trace).put("recovery_time", 0.4));
        }
        JSONObject drill = new JSONObject().put("stamp", "pistol-phone").put("right_handed", true).put("average_score", 7.5)
                .put("fire_type", 2).put("gun_type", 0).put("drill_id", 7).put("shot_count", 2).put("shots", shots);
        // Posts the drill to "magic-sync/" as the account's other phone, using its key and secret.
        BackendStandIn.post(server, "magic-sync/", new JSONObject().put("user_pk", account.getUserPk())
                .put("user_secret_key", account.getUserSecretKey()).put("sessions", new JSONArray().put(drill)));
        // This phone's own sync pulls the drill down.
        assertEquals("ok", BackendStandIn.sync(account));
        Session stored = Session.query("stamp = ?", new String[]{"pistol-phone"}, null, null).get(0);
        assertTrue("only summaries came with the sync", stored.hasIncompleteShots());

        // Opened by its stored id from history, not from Prefs.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReviewSessionActivity.class).putExtra("session", stored.sessionId);
        ActivityController<ReviewSessionActivity> c = Robolectric.buildActivity(ReviewSessionActivity.class, intent).setup();
        opened.add(c);
        // The overlay goes once the missing shots have arrived.
        BackendStandIn.await("the shots", () -> c.get().findViewById(R.id.overlay).getVisibility() == View.GONE);
        View spider = page(c.get().getSupportFragmentManager().findFragmentById(R.id.screens_container), ShotSpiderFragment.class);
        assertEquals("7.5", text(spider, R.id.scoreField));
        // The fetched shots must also be written back to storage, which clears the incomplete
        // mark.
        BackendStandIn.await("the stored shots", () -> !Session.query("stamp = ?", new String[]{"pistol-phone"}, null, null)
                .get(0).hasIncompleteShots());
        // The second shot kept its score of 8, its 200-sample recoil trace and its 0.4 recovery
        // time.
        RecoilShot kept = (RecoilShot) Session.query("stamp = ?", new String[]{"pistol-phone"}, null, null).get(0).getShots().get(1);
        assertEquals(8f, kept.score, 0);
        assertEquals(200, kept.recoilPitch.size());
        assertEquals(0.4f, kept.recoveryTime, 1e-6);
        BackendStandIn.stop(server);
    }
}
