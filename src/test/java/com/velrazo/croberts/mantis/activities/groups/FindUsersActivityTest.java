/*
 * Runs the people screens end to end against a local BackendServer started by BackendStandIn. Ann
 * signs up through the app, while Bob and Cyril act through OtherPhones, which posts to the same
 * server as separate users. Setup makes Cyril private and gives Bob one synced session of two
 * shots before MainActivity is built, so the groups tab starts from that state. Each test mixes
 * taps on real views with direct server calls that check the outcome, and waits on conditions
 * through BackendStandIn.await rather than for fixed times. The teardown clears SocialManager and
 * stops the server so no user or follow carries into the next test.
 */
package com.velrazo.croberts.mantis.activities.groups;

import static com.velrazo.croberts.mantis.activities.groups.OtherPhones.groupsTab;
import static com.velrazo.croberts.mantis.activities.groups.OtherPhones.next;
import static com.velrazo.croberts.mantis.activities.groups.OtherPhones.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.BackendStandIn;
import com.velrazo.croberts.mantis.activities.MainActivity;
import com.velrazo.croberts.mantis.activities.ReviewSessionActivity;
import com.velrazo.croberts.mantis.analysis.goal.SocialManager;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.shotgun.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** People from the groups tab: search and follow, follow requests, followers, and a followed user's profile and sessions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class FindUsersActivityTest {
    private BackendServer server;
    private OtherPhones phones;
    /**
     * Each user's JSON holds what phones.post sends as that user; Ann's is built from her Account
     * with user_pk and user_secret_key so the test can act and check as her too.
     */
    private JSONObject ann, bob, cyril;
    private ActivityController<MainActivity> main;

    /** Ann is signed in; Bob (public) has trained once; Cyril's account is private. */
    @Before
    public void annBobAndPrivateCyril() throws Exception {
        server = BackendStandIn.start();
        Account account = BackendStandIn.signUp(server, "ann");
        ann = new JSONObject().put("user_pk", account.getUserPk()).put("user_secret_key", account.getUserSecretKey());
        phones = new OtherPhones(server);
        bob = phones.signUp("bob");
        cyril = phones.signUp("cyril");
        // Cyril turns private before any search, so a later follow tap on him only sends a
        // request.
        phones.post(cyril, "update-account/", new JSONObject().put("privacy", "private"));
        JSONArray trace = new JSONArray(), shots = new JSONArray();
        // 60 points of sin(i / 10) give each shot a smooth trace; at sample_rate 100 that is 0.6
        // s, and shot_index 40 falls inside it.
        for (int i = 0; i < 60; i++) {
            trace.put(Math.sin(i / 10.0));
        }
        // Two identical shots, matching shot_count 2 in the session and the "(2 Shots)" label
        // checked later.
        for (int i = 0; i < 2; i++) {
            shots.put(new JSONObject().put("score", 75).put("angle", 20).put("sample_rate", 100).put("shot_index", 40)
                    .put("pitch", trace).put("yaw", trace).put("absolute_pitch", trace).put("absolute_roll", trace));
        }
        // time_stamp is in seconds: the current time in ms divided by 1000.
        phones.post(bob, "magic-sync/", new JSONObject().put("sessions", new JSONArray().put(new JSONObject().put("stamp", "bob-1")
                .put("right_handed", true).put("average_score", 75).put("fire_type", 1).put("gun_type", 3).put("sport", 4)
                .put("manual_score", 0).put("shot_count", 2).put("time_stamp", System.currentTimeMillis() / 1000).put("shots", shots))));
        // Built only after all seeding, and the idle runs the main looper work queued during
        // setup.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopStandIn() {
        SocialManager.getInstance().clear();
        BackendStandIn.stop(server);
    }

    /**
     * Reads following from the server rather than the app, so each check shows what a tap actually
     * changed there.
     */
    private JSONArray following(JSONObject user) throws Exception {
        return phones.post(user, "get-following/", new JSONObject()).getJSONObject("following").getJSONArray("members");
    }

    private void search(ActivityController<FindUsersActivity> find, String term, int expected) {
        RecyclerView results = find.get().findViewById(R.id.find_users_list);
        ((TextView) find.get().findViewById(R.id.text_users)).setText(term);
        // Both must hold at once, server.quietFor(100) and the expected adapter count, so a count
        // that matches early can't end the wait on its own.
        BackendStandIn.await("the search", () -> server.quietFor(100) && results.getAdapter().getItemCount() == expected);
        // Lays out the rows, so callers can read them through getChildAt.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void foundUsersAreFollowedOrAskedAndAFollowedUsersSessionsOpen() throws Exception {
        // The first row of the followed list carries the add button that opens the search screen.
        View tab = groupsTab(main);
        RecyclerView followed = tab.findViewById(R.id.users_list);
        followed.getChildAt(0).findViewById(R.id.button_add).performClick();
        ActivityController<FindUsersActivity> find = next(main.get(), FindUsersActivity.class);
        RecyclerView results = find.get().findViewById(R.id.find_users_list);

        search(find, "b", 0);  // one letter does not search
        search(find, "bo", 1);
        // Bob is public, so his row offers Follow and one tap follows him outright; the server is
        // checked once it has seen that first follow.
        assertEquals("Follow", text(results.getChildAt(0), R.id.text_action));
        results.getChildAt(0).performClick();
        phones.awaitRequest("follow", 1);
        assertEquals("bob", following(ann).getJSONObject(0).getString("username"));

        // The same tap on private Cyril only sends a request: Ann still follows one user, and
        // Cyril has Ann as incoming.
        search(find, "cyr", 1);
        results.getChildAt(0).performClick();
        BackendStandIn.await("the request", () -> "Your follow request was sent.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, following(ann).length());
        assertEquals("ann", phones.post(cyril, "get-follow-requests/", new JSONObject()).getJSONArray("incoming_requests")
                .getJSONObject(0).getString("username"));

        // Pausing and resuming the main screen makes the tab show the new state, one followed
        // user.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 following", text(tab, R.id.text_following));

        // Bob's row opens his profile; his session opens in the review, its shots fetched from the server.
        View bobsRow = followed.getChildAt(0);
        assertEquals("bob", text(bobsRow, R.id.user_name));
        bobsRow.performClick();
        ActivityController<ViewUserActivity> profile = next(main.get(), ViewUserActivity.class);
        RecyclerView sessions = profile.get().findViewById(R.id.list_sessions);
        // Bob synced one session, yet the list is awaited at two items and his session is read at
        // position 1.
        BackendStandIn.await("the profile", () -> sessions.getAdapter().getItemCount() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("American Trap (2 Shots)", text(sessions.getChildAt(1), R.id.drill_name));
        sessions.getChildAt(1).performClick();
        ActivityController<ReviewSessionActivity> review = next(profile.get(), ReviewSessionActivity.class);
        // The overlay going GONE marks the shots as fetched; the review then holds both shots,
        // Bob's name as title and no notes button.
        BackendStandIn.await("the shots", () -> review.get().findViewById(R.id.overlay).getVisibility() == View.GONE);
        assertEquals(2, review.get().session.getShots().size());
        assertEquals("bob", review.get().getTitle().toString());
        assertEquals(View.GONE, review.get().findViewById(R.id.notesBtn).getVisibility());

        TextView unfollow = profile.get().findViewById(R.id.button_remove);
        assertEquals("Unfollow", unfollow.getText().toString());
        // Unfollowing finishes the profile; both the server list and SocialManager's local list
        // must then be empty.
        unfollow.performClick();
        BackendStandIn.await("the unfollow", profile.get()::isFinishing);
        assertEquals(0, following(ann).length());
        assertTrue(SocialManager.getInstance().getFollowing().isEmpty());
    }

    @Test
    public void followRequestsAreAcceptedOrRejectedAndAFollowerIsFollowedBackThenRemoved() throws Exception {
        // Ann goes private first, so the follows Bob and Cyril post become requests to her; with
        // no follower yet the followers count stays hidden.
        phones.post(ann, "update-account/", new JSONObject().put("privacy", "private"));
        phones.post(bob, "follow/", new JSONObject().put("followee_pk", ann.getInt("user_pk")));
        phones.post(cyril, "follow/", new JSONObject().put("followee_pk", ann.getInt("user_pk")));
        phones.refresh();
        View tab = groupsTab(main);
        RecyclerView requests = tab.findViewById(R.id.requests_list);
        assertEquals(2, requests.getChildCount());
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.text_followers).getVisibility());

        // Accepting Bob leaves one request, so Cyril moves to position 0.
        requests.getChildAt(0).findViewById(R.id.button_accept).performClick();
        BackendStandIn.await("bob's acceptance", () -> requests.getChildCount() == 1);
        assertEquals("cyril", text(requests.getChildAt(0), R.id.name));
        requests.getChildAt(0).findViewById(R.id.button_reject).performClick();
        // Rejecting the last request hides the view that holds the requests list.
        BackendStandIn.await("cyril's refusal", () -> ((View) requests.getParent()).getVisibility() == View.GONE);
        assertEquals("ann", following(bob).getJSONObject(0).getString("username"));
        assertEquals(0, following(cyril).length());
        assertEquals(0, phones.post(ann, "get-follow-requests/", new JSONObject()).getJSONArray("incoming_requests").length());

        TextView followers = tab.findViewById(R.id.text_followers);
        assertEquals("1 follower", followers.getText().toString());
        followers.performClick();
        ActivityController<FollowersActivity> list = next(main.get(), FollowersActivity.class);
        View bobsRow = ((RecyclerView) list.get().findViewById(R.id.followers_list)).getChildAt(0);
        assertEquals("bob", text(bobsRow, R.id.user_name));
        bobsRow.findViewById(R.id.button_follow).performClick();  // not followed back yet
        // The count includes the two follow posts from this test's start, so this tap is the
        // third.
        phones.awaitRequest("follow", 3);
        assertEquals("bob", following(ann).getJSONObject(0).getString("username"));

        // Removing Bob as a follower clears Ann from his following on the server and empties the
        // local followers list.
        bobsRow.findViewById(R.id.button_remove).performClick();
        phones.awaitRequest("remove-follower", 2);
        assertEquals(0, following(bob).length());
        assertTrue(SocialManager.getInstance().getFollowers().isEmpty());
    }
}
