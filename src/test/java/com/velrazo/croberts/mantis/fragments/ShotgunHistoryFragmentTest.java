/*
 * Sets up an account on a local BackendServer, pushes three sessions to it through magic-sync,
 * syncs them down to the phone and opens MainActivity's history tab. The tests go through the list
 * with its stats row first, FilterActivity and its sport and shooter pickers, a review with
 * NotesActivity whose save syncs the notes back, and swipe deletion with undo and an offline queue
 * kept in Prefs. A screen started from another one is read off the shadow's queue and built from
 * that intent by next(); going back to history pauses and resumes MainActivity so the list
 * reloads. The h1200dp qualifier gives a tall screen, which the child-count assertions rely on to
 * see every row laid out.
 */
package com.velrazo.croberts.mantis.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.BackendStandIn;
import com.velrazo.croberts.mantis.activities.FilterActivity;
import com.velrazo.croberts.mantis.activities.FilterSportActivity;
import com.velrazo.croberts.mantis.activities.FilterSubusersActivity;
import com.velrazo.croberts.mantis.activities.MainActivity;
import com.velrazo.croberts.mantis.activities.NotesActivity;
import com.velrazo.croberts.mantis.activities.ReviewSessionActivity;
import com.velrazo.croberts.mantis.fragments.shotgun.ShotgunScreensFragment;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.session.subuser.Subuser;
import com.velrazo.croberts.mantis.session.subuser.SubuserManager;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import server.BackendServer;

/** The history tab: the account's sessions with their stats, the filter, a review with its notes, and swipe-deletion. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ShotgunHistoryFragmentTest {
    private BackendServer server;
    /**
     * The account signed up in the setup; its pk and secret key sign the direct requests to the
     * server.
     */
    private Account account;
    /**
     * Built once the synced sessions are stored, so the history tab lists them from the start.
     */
    private ActivityController<MainActivity> main;

    /** Three sessions recorded on the account's other phone, synced down to this one. */
    @Before
    public void threeSyncedSessions() throws Exception {
        server = BackendStandIn.start();
        account = BackendStandIn.signUp(server, "hana");
        // Session times are in seconds: a is oldest at now - 200, b at now - 100, and c is newest.
        long now = System.currentTimeMillis() / 1000;
        // Session a belongs to the subuser "kid" and has two lines of notes; c has empty notes,
        // which hides its notes line in the list.
        JSONArray sessions = new JSONArray().put(session("a", 2, "windy\nlow gun", now - 200, 3).put("subuser", "kid"))
                .put(session("b", 6, "calm", now - 100, 2)).put(session("c", 4, "", now, 4));
        // The sessions go up to the server under the account's credentials, as another phone would
        // send them, and sync() then brings them down to this one.
        BackendStandIn.post(server, "magic-sync/", new JSONObject().put("user_pk", account.getUserPk())
                .put("user_secret_key", account.getUserSecretKey()).put("sessions", sessions));
        sync();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) main.get().findViewById(R.id.tabs)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopStandIn() {
        // The filter test adds a subuser to this singleton, so it is cleared before the next test.
        SubuserManager.getInstance().clearSubusers();
        BackendStandIn.stop(server);
    }

    private static JSONObject session(String stamp, int sport, String notes, long time, int shotCount) throws Exception {
        JSONArray trace = new JSONArray(), shots = new JSONArray();
        // Sixty samples of a sine curve; the same array is used for all four traces of every shot.
        for (int i = 0; i < 60; i++) {
            trace.put(Math.sin(i / 10.0));
        }
        for (int i = 0; i < shotCount; i++) {
            // Shot time stamps are in milliseconds while session times are in seconds, hence the ×
            // 1000.
            shots.put(new JSONObject().put("score", 80).put("angle", 30).put("time_stamp", time * 1000).put("sample_rate", 100)
                    .put("shot_index", 40).put("pitch", trace).put("yaw", trace).put("absolute_pitch", trace).put("absolute_roll", trace));
        }
        // The handicap of 12 in extras is what shows as "Handicap [12]" in that sport's row title.
        return new JSONObject().put("stamp", stamp).put("right_handed", true).put("average_score", 80).put("fire_type", 1)
                .put("gun_type", 3).put("sport", sport).put("extras", new JSONObject().put("handicap", 12)).put("notes", notes)
                .put("manual_score", 0).put("shot_count", shotCount).put("time_stamp", time).put("shots", shots);
    }

    private void sync() {
        // BackendStandIn.sync returns "ok" when the sync succeeds, so a failed sync fails the test
        // here.
        assertEquals("ok", BackendStandIn.sync(account));
    }

    private View history() {
        return main.get().getSupportFragmentManager().findFragmentByTag("history").getView();
    }

    private RecyclerView list() {
        return history().findViewById(R.id.history_list);
    }

    private String rowText(int position, int id) {
        return ((TextView) list().getChildAt(position).findViewById(id)).getText().toString();
    }

    /** The screen the given one started, built and shown. */
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
        // Takes the next started intent off the queue and checks it names the expected screen
        // before building that screen from it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private void backToHistory() {
        // Pausing and resuming MainActivity runs the history tab's resume path, which rereads the
        // filter and the list.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger dragged leftwards across most of the row, as ItemTouchHelper reads a swipe. */
    private void swipe(int position) {
        View row = list().getChildAt(position);
        // The drag starts at 90% of the row width and moves left 8% per step for ten steps, ending
        // at 10%, which ItemTouchHelper counts as a swipe.
        float y = row.getTop() + row.getHeight() / 2f, x = row.getWidth() * 0.9f;
        long t = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            x -= row.getWidth() * 0.08f;
            list().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list().dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y, 0));
        // Half a second lets the swipe animation finish before the row is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void sessionsAreListedNewestFirstWithTheirStats() {
        assertEquals(View.GONE, history().findViewById(R.id.noData).getVisibility());
        assertEquals("hana: Showing all sessions", ((TextView) history().findViewById(R.id.text_filter)).getText().toString());
        // Four children: the stats row followed by the three sessions.
        assertEquals(4, list().getChildCount());
        assertEquals("3", rowText(0, R.id.label_total_sessions));
        // The stats add up the shot counts 3 + 2 + 4 = 9.
        assertEquals("9", rowText(0, R.id.label_total_shots));
        // Newest first, so row 1 is c with 4 shots and row 2 is b with 2.
        assertEquals("American Trap (4 Shots)", rowText(1, R.id.drill_name));
        assertEquals("Handicap [12] (2 Shots)", rowText(2, R.id.drill_name));
        assertEquals("calm", rowText(2, R.id.notes_text));
        // Each line of the notes becomes a part joined by "  •  ", so "windy\nlow gun" shows as
        // one line.
        assertEquals("windy  •  low gun", rowText(3, R.id.notes_text));
        assertEquals(View.GONE, list().getChildAt(1).findViewById(R.id.notes_text).getVisibility());
    }

    @Test
    public void filterByNotesSportAndShooterNarrowsTheList() throws Exception {
        history().findViewById(R.id.button_filter).performClick();
        ActivityController<FilterActivity> filter = next(main.get(), FilterActivity.class);
        TextView notes = filter.get().findViewById(R.id.notes_field);
        TextView matches = filter.get().findViewById(R.id.notes_subtitle);
        notes.setText("low gun");
        // Only session a has "low gun" in its notes.
        assertEquals("1 matching sessions", matches.getText().toString());
        // Turning the phone brings the typed notes back before the filter is read.
        filter.recreate();
        notes = filter.get().findViewById(R.id.notes_field);
        matches = filter.get().findViewById(R.id.notes_subtitle);
        assertEquals("low gun", notes.getText().toString());
        // A quote in the search is taken as text, not as SQL.
        notes.setText("o'k");
        assertEquals("0 matching sessions", matches.getText().toString());
        filter.get().findViewById(R.id.clear_btn).performClick();
        // Clearing the search hides the match count.
        assertEquals(View.INVISIBLE, matches.getVisibility());

        filter.get().findViewById(R.id.button_sport).performClick();
        ActivityController<FilterSportActivity> sports = next(filter.get(), FilterSportActivity.class);
        RecyclerView sportList = sports.get().findViewById(R.id.drills_list);
        assertEquals("All", ((TextView) sportList.getChildAt(0).findViewById(R.id.drill_name)).getText().toString());
        // "All" is at position 0 and Handicap at position 6 of the sport list.
        View handicap = sportList.getChildAt(6);
        assertEquals("Handicap", ((TextView) handicap.findViewById(R.id.drill_name)).getText().toString());
        handicap.findViewById(R.id.drill_button).performClick();
        // Picking a sport closes the picker, and pausing then resuming the filter shows the pick
        // on its button.
        assertTrue(sports.get().isFinishing());
        filter.pause().resume();
        assertEquals("Handicap", ((TextView) filter.get().findViewById(R.id.button_sport)).getText().toString());

        backToHistory();
        assertEquals("hana: Handicap", ((TextView) history().findViewById(R.id.text_filter)).getText().toString());
        assertEquals(View.VISIBLE, history().findViewById(R.id.label_filter_warning).getVisibility());
        // Only b has the Handicap sport, so the list is the stats row plus one session.
        assertEquals(2, list().getChildCount());
        assertEquals("1", rowText(0, R.id.label_total_sessions));
        assertEquals("calm", rowText(1, R.id.notes_text));

        filter.get().findViewById(R.id.button_reset).performClick();
        backToHistory();
        // Reset brings back all three sessions and hides the warning that a filter is on.
        assertEquals(4, list().getChildCount());
        assertEquals(View.GONE, history().findViewById(R.id.label_filter_warning).getVisibility());

        // A shooter added on this phone (as the subusers screen does) filters the sessions recorded for them.
        Subuser kid = Subuser.fromJson(new JSONObject().put("name", "kid"));
        SubuserManager.getInstance().addSubuser(RuntimeEnvironment.getApplication(), kid);
        filter.get().findViewById(R.id.button_subuser).performClick();
        ActivityController<FilterSubusersActivity> shooters = next(filter.get(), FilterSubusersActivity.class);
        RecyclerView rows = shooters.get().findViewById(R.id.list_subusers);
        assertEquals("Show all users", ((TextView) rows.getChildAt(0).findViewById(R.id.label_name)).getText().toString());
        // Row 1 comes after "Show all users", so it is the added subuser.
        rows.getChildAt(1).findViewById(R.id.label_name).performClick();
        backToHistory();
        assertEquals("hana: kid: Showing all sessions", ((TextView) history().findViewById(R.id.text_filter)).getText().toString());
        // Only session a is recorded for that shooter, so again the stats row plus one session.
        assertEquals(2, list().getChildCount());
        assertEquals("windy  •  low gun", rowText(1, R.id.notes_text));
    }

    @Test
    public void reviewedSessionsNotesAreEditedAndSynced() throws Exception {
        // Row 2 is session b, which has 2 shots and the notes "calm".
        list().getChildAt(2).performClick();
        ActivityController<ReviewSessionActivity> review = next(main.get(), ReviewSessionActivity.class);
        // The overlay is hidden once the shots are loaded, so the wait ends only when the review
        // is ready.
        BackendStandIn.await("the shots", () -> review.get().findViewById(R.id.overlay).getVisibility() == View.GONE);
        assertTrue(review.get().getSupportFragmentManager().findFragmentById(R.id.screens_container) instanceof ShotgunScreensFragment);
        assertEquals(2, review.get().session.getShots().size());

        review.get().findViewById(R.id.notesBtn).performClick();
        ActivityController<NotesActivity> notesScreen = next(review.get(), NotesActivity.class);
        TextView field = notesScreen.get().findViewById(R.id.notes_field);
        assertEquals("calm", field.getText().toString());
        // The trailing spaces are there so the test can check they are dropped when the notes are
        // saved.
        field.setText("calm\nwet stand  ");
        // The count is taken before saving, so the wait below expects exactly one new sync.
        int syncs = server.received("magic-sync").size();
        notesScreen.get().findViewById(R.id.submit_btn).performClick();
        assertTrue(notesScreen.get().isFinishing());
        BackendStandIn.await("the notes' sync", () -> server.received("magic-sync").size() == syncs + 1 && server.quietFor(50));

        Session stored = Session.query("stamp = ?", new String[]{"b"}, null, null).get(0);
        // Saved on the phone with the trailing spaces gone and the line break kept.
        assertEquals("calm\nwet stand", stored.notes);
        JSONArray uploaded = server.received("magic-sync").get(server.received("magic-sync").size() - 1).getJSONArray("sessions");
        // Only the edited session is sent in that sync, identified by its stamp.
        assertEquals(1, uploaded.length());
        assertEquals("calm\nwet stand", uploaded.getJSONObject(0).getString("notes"));
        assertEquals("b", uploaded.getJSONObject(0).getString("stamp"));

        // The lines became tags, offered the next time; a tap adds one on its own line.
        ActivityController<NotesActivity> again = Robolectric.buildActivity(NotesActivity.class, notesScreen.getIntent()).setup();
        RecyclerView tags = again.get().findViewById(R.id.note_tags);
        // Each saved line became a tag: "wet stand" first, then "calm".
        assertEquals(2, tags.getChildCount());
        assertEquals("wet stand", ((TextView) tags.getChildAt(0).findViewById(R.id.tag_name)).getText().toString());
        ((TextView) again.get().findViewById(R.id.notes_field)).setText("");
        tags.getChildAt(1).findViewById(R.id.tag_name).performClick();
        // A tapped tag goes into the empty field followed by a line break, ready for the next
        // line.
        assertEquals("calm\n", ((TextView) again.get().findViewById(R.id.notes_field)).getText().toString());
    }

    @Test
    public void swipedSessionIsDeletedAfterItsUndoDelayAndTheServerIsToldOnSync() throws Exception {
        swipe(0);  // the stats row does not move
        assertEquals(4, list().getChildCount());

        swipe(2);
        // The swiped row shows its undo state in place of the session.
        assertEquals(View.VISIBLE, list().getChildAt(2).findViewById(R.id.undo).getVisibility());
        list().getChildAt(2).performClick();  // undo
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list().getChildAt(2).findViewById(R.id.session_view).getVisibility());

        // Offline, the deletion waits in the queue; the row goes once the undo delay is over.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back later for the sync.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // No active network makes the app treat the phone as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Row 1 is session c, the newest.
        swipe(1);
        // Five seconds of clock let the undo delay pass and the row go.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Row 1 is now b, and c is no longer stored on the phone.
        assertEquals(3, list().getChildCount());
        assertEquals("Handicap [12] (2 Shots)", rowText(1, R.id.drill_name));
        assertTrue(Session.query("stamp = ?", new String[]{"c"}, null, null).isEmpty());
        // Offline, c's stamp waits in Prefs and no delete request reaches the server.
        assertEquals("[\"c\"]", Prefs.getJsonArray("session_stamps_to_delete").toString());
        assertTrue(server.received("delete-sessions").isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Once the network is back, a sync sends the queued stamp and empties the queue.
        sync();
        BackendStandIn.await("the deletion", () -> server.received("delete-sessions").size() == 1 && server.quietFor(50));
        assertEquals("[\"c\"]", server.received("delete-sessions").get(0).getJSONArray("session_stamps").toString());
        assertEquals(0, Prefs.getJsonArray("session_stamps_to_delete").length());
        JSONObject gone = BackendStandIn.post(server, "get-session/", new JSONObject().put("user_pk", account.getUserPk())
                .put("user_secret_key", account.getUserSecretKey()).put("session_pk", 3));
        // The server no longer finds session pk 3.
        assertEquals("session not found", gone.getString("error"));
    }

    @Test
    public void sessionSwipedJustBeforeLeavingIsQueuedForDeletionOnce() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, so the deletion can only go into the queue.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        swipe(1);
        // The screen leaves and comes back before the undo delay has passed.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After the delay c's stamp is in the queue exactly once, although the swipe was still
        // pending when the screen was paused.
        assertEquals("[\"c\"]", Prefs.getJsonArray("session_stamps_to_delete").toString());
    }
}
