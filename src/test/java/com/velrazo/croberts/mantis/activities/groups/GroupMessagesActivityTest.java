package com.velrazo.croberts.mantis.activities.groups;

import static com.velrazo.croberts.mantis.activities.groups.OtherPhones.groupsTab;
import static com.velrazo.croberts.mantis.activities.groups.OtherPhones.next;
import static com.velrazo.croberts.mantis.activities.groups.OtherPhones.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.BackendStandIn;
import com.velrazo.croberts.mantis.activities.MainActivity;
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

import java.lang.reflect.Field;
import java.time.Duration;

import server.BackendServer;

/** A group's messages: read, send, edit, remove, announce, a shared session, and the polling for new ones. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class GroupMessagesActivityTest {
    private BackendServer server;
    private OtherPhones phones;
    /**
     * Each holds a user_pk and user_secret_key; Ann's are copied from the signed-in Account, so
     * posts made as ann act for this phone's user.
     */
    private JSONObject ann, bob;
    /**
     * The pk of the group Ann creates in setup; every request in these tests names it.
     */
    private int trap;
    private ActivityController<GroupMessagesActivity> messages;
    /**
     * The screen's R.id.messages list, looked up once after the screen is built.
     */
    private RecyclerView list;

    /** Ann (signed in) runs a group that Bob has joined and written in; she opens it from the groups tab. */
    @Before
    public void bobWroteInAnnsGroup() throws Exception {
        // The app starts: SocialManager comes up (in BackendStandIn.start) and begins polling.
        Field instance = SocialManager.class.getDeclaredField("instance");
        // Nulling SocialManager's static instance before start lets a new one come up for this
        // test's server instead of one left from an earlier test in the same sandbox.
        instance.setAccessible(true);
        instance.set(null, null);
        server = BackendStandIn.start();
        Account account = BackendStandIn.signUp(server, "ann");
        ann = new JSONObject().put("user_pk", account.getUserPk()).put("user_secret_key", account.getUserSecretKey());
        phones = new OtherPhones(server);
        bob = phones.signUp("bob");
        // The new group's pk is read from the create-group answer under group.pk.
        trap = phones.post(ann, "create-group/", new JSONObject().put("name", "Trap club")).getJSONObject("group").getInt("pk");
        phones.post(bob, "join-group/", new JSONObject().put("group_pk", trap));
        phones.post(bob, "send-message/", new JSONObject().put("group_pk", trap).put("text", "Morning all"));
        // Refreshing before MainActivity is built lets its groups tab list Trap club, Ann's only
        // group, as the first row tapped below.
        phones.refresh();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) groupsTab(main).findViewById(R.id.groups_list)).getChildAt(0).performClick();
        // next checks the click started a GroupMessagesActivity and builds it from that intent.
        messages = next(main.get(), GroupMessagesActivity.class);
        list = messages.get().findViewById(R.id.messages);
        // The loading view turns GONE once the first fetch of messages has been shown; await
        // repeats the check until then.
        BackendStandIn.await("the messages", () -> messages.get().findViewById(R.id.loading).getVisibility() == View.GONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopStandIn() {
        SocialManager.getInstance().clear();
        BackendStandIn.stop(server);
    }

    /**
     * The group's messages as the server holds them, read by Bob's phone, so this phone's list is
     * not consulted; the tests read the newest at index 0.
     */
    private JSONArray serverMessages() throws Exception {
        return phones.post(bob, "get-messages/", new JSONObject().put("group_pk", trap)).getJSONArray("messages");
    }

    /**
     * Types into the input, taps submit, then idles so the toast or list change the click posts
     * has landed before the caller asserts.
     */
    private void send(String text) {
        ((TextView) messages.get().findViewById(R.id.input_message)).setText(text);
        messages.get().findViewById(R.id.button_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message row showing the given text (newest at the bottom, adapter position 0). */
    private View row(String shown) {
        // Only the laid-out children are scanned, so the message must be on screen; the h1200dp
        // qualifier on the class gives the list room for every message used here.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView body = child.findViewById(R.id.text);
            TextView edit = child.findViewById(R.id.edit_text);
            // A row is matched by its shown text or, while in edit mode, by its visible edit box,
            // so a row can be found again after a long press opens it; no match fails the test.
            if ((body != null && body.getText().toString().equals(shown)) || (edit != null && edit.getText().toString().equals(shown)
                    && edit.getVisibility() == View.VISIBLE)) {
                return child;
            }
        }
        throw new AssertionError("no message shows " + shown);
    }

    /** A finger held on the row until the long press. */
    private void longPress(View row) {
        // The press lands at the row's centre in the list's coordinates: half its width across,
        // and its top plus half its height down.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the looper past the long-press timeout, plus 100 ms, lets the pending
        // long-press callback fire while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // CANCEL rather than UP ends the gesture without it also counting as a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messagesAreSentEditedAndRemoved() throws Exception {
        assertEquals("bob", text(row("Morning all"), R.id.username));

        // Text of only spaces and newlines is refused with a toast, and the server still holds
        // just Bob's message.
        send("  \n ");
        assertEquals("Please enter a message.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, serverMessages().length());

        // Sent with no network, the message does not stay in the list.
        ConnectivityManager connectivity = (ConnectivityManager) messages.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the phone look offline; the saved info is put back once the
        // failed send is checked.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        send("Lost");
        assertEquals(1, list.getAdapter().getItemCount());
        shadowOf(connectivity).setActiveNetworkInfo(online);

        send("See you at 9\n\n\n\nok");
        // The server's 2nd send-message is this one, Bob's post in setup being the 1st, which also
        // shows "Lost" never reached it.
        phones.awaitRequest("send-message", 2);
        // The four blank lines inside the text arrive as two: "See you at 9\n\n\n\nok" is stored
        // as "See you at 9\n\nok".
        assertEquals("See you at 9\n\nok", serverMessages().getJSONObject(0).getString("text"));
        assertEquals(2, list.getAdapter().getItemCount());

        // A long press opens her own message for editing.
        longPress(row("See you at 9\n\nok"));
        // Looked up again after the press; row() now finds it through its visible edit box.
        View mine = row("See you at 9\n\nok");
        assertEquals(View.VISIBLE, mine.findViewById(R.id.edit_mode).getVisibility());
        ((TextView) mine.findViewById(R.id.edit_text)).setText("See you at 10");
        mine.findViewById(R.id.button_update).performClick();
        phones.awaitRequest("update-message", 1);
        assertEquals("See you at 10", serverMessages().getJSONObject(0).getString("text"));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the update is answered, the row leaves edit mode and is found by its new text.
        assertEquals(View.GONE, row("See you at 10").findViewById(R.id.edit_mode).getVisibility());

        // As the group's admin she may remove Bob's message, but not edit it.
        longPress(row("Morning all"));
        View bobs = row("Morning all");
        // Bob's row opens with the update button hidden, yet remove is there for the admin.
        assertEquals(View.GONE, bobs.findViewById(R.id.button_update).getVisibility());
        bobs.findViewById(R.id.button_remove).performClick();
        phones.awaitRequest("remove-message", 1);
        assertEquals(1, serverMessages().length());
        // The removal shows on both sides: one message on the server and one in the list.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void announcementFromTheGroupsSettingsAndASharedSessionArrivingByPolling() throws Exception {
        messages.get().findViewById(R.id.settings).performClick();
        ActivityController<GroupMemberActivity> member = next(messages.get(), GroupMemberActivity.class);
        RecyclerView buttons = member.get().findViewById(R.id.buttons);
        View announce = null;
        // The "Make announcement" button is found by its label among the laid-out rows; if none
        // matches, announce stays null and the click below fails the test.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((TextView) buttons.getChildAt(i)).getText().toString().equals("Make announcement")) {
                announce = buttons.getChildAt(i);
            }
        }
        announce.performClick();
        // The announce button opens a second GroupMessagesActivity whose submit reads "Announce";
        // after one submit it reads "Send" again.
        ActivityController<GroupMessagesActivity> announcing = next(member.get(), GroupMessagesActivity.class);
        TextView submit = announcing.get().findViewById(R.id.button_submit);
        assertEquals("Announce", submit.getText().toString());
        ((TextView) announcing.get().findViewById(R.id.input_message)).setText("No shoot on Sunday");
        submit.performClick();
        assertEquals("Send", submit.getText().toString());
        phones.awaitRequest("send-message", 2);
        // The newest message on the server carries announcement true.
        assertTrue(serverMessages().getJSONObject(0).getBoolean("announcement"));
        announcing.pause().stop().destroy();
        // Back in the group, whose messages are fetched again (more than the 500 ms between fetches has passed);
        // that fetch is answered before Bob syncs, so only the poll can bring his session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Counting the fetches so far lets the wait below catch exactly the refetch that resuming
        // the screen starts.
        int fetches = server.received("get-messages").size();
        messages.pause().resume();
        phones.awaitRequest("get-messages", fetches + 1);

        // Bob's phone syncs a session: the server shares it in the group, and the next poll brings it.
        JSONObject session = new JSONObject().put("stamp", "bob-1").put("right_handed", true).put("average_score", 88)
                .put("fire_type", 1).put("gun_type", 3).put("manual_score", 0).put("shot_count", 5).put("time_stamp", System.currentTimeMillis() / 1000);
        phones.post(bob, "magic-sync/", new JSONObject().put("sessions", new JSONArray().put(session)));
        int before = list.getAdapter().getItemCount();
        // The poll runs 10 s after the start, then each minute; a second of the phone's time passes per check.
        BackendStandIn.await("the poll", () -> {
            // Each check moves the phone's clock a second, so the poller's delayed run comes due
            // within the wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return list.getAdapter().getItemCount() > before;
        });
        View card = list.getChildAt(0);
        assertEquals(View.VISIBLE, card.findViewById(R.id.drop_down).getVisibility());
        assertTrue(text(card, R.id.username).startsWith("bob : 5 Live"));
        // Tapping the card opens it; after idling, the first child is read again to reach its
        // nested sessions list.
        card.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View opened = list.getChildAt(0);
        assertEquals("88.0", text(((RecyclerView) opened.findViewById(R.id.sessions)).getChildAt(0), R.id.session_score));

        // Bob's picture opens his profile within the group, where the admin may remove him.
        opened.findViewById(R.id.profile_picture).performClick();
        ActivityController<ViewUserActivity> profile = next(messages.get(), ViewUserActivity.class);
        // Ann is the group's admin, so Bob's profile, opened from within the group, shows Remove.
        assertEquals("Remove", text(profile.get().findViewById(android.R.id.content), R.id.button_remove));
    }
}
