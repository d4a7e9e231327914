/*
 * Checks how the app's Firebase messaging service handles tokens and data messages, against a
 * BackendStandIn server. The setup signs up Ann and creates Bob. Ann creates two groups and Bob
 * joins each of them, and the social state is refreshed until both groups are loaded. The setup
 * then resolves and starts whichever service the manifest declares for the messaging event. push
 * builds a data message in the groups model and idles the main looper so the handler's posted work
 * is done before the assertions. The tests cover token registration, messages reaching the open
 * group or raising another group's unread count, follower, request, group and member updates shown
 * in the groups tab, and a tapped session notification that opens the group and then the session.
 */
package com.velrazo.croberts.mantis.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velrazo.croberts.mantis.BackendStandIn;
import com.velrazo.croberts.mantis.activities.LauncherActivity;
import com.velrazo.croberts.mantis.activities.MainActivity;
import com.velrazo.croberts.mantis.activities.ReviewSessionActivity;
import com.velrazo.croberts.mantis.activities.groups.GroupMessagesActivity;
import com.velrazo.croberts.mantis.analysis.goal.Group;
import com.velrazo.croberts.mantis.analysis.goal.SocialManager;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.shotgun.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import server.BackendServer;

/** Firebase data messages and tokens, as the system hands them to the app's messaging service. */
@RunWith(RobolectricTestRunner.class)
public class CloudMessagingTest {
    private BackendServer server;
    private Account ann;
    /**
     * Primary keys of Ann's two groups, which the pushes and intents use to name them.
     */
    private int trap, skeet;
    /**
     * Typed only as FirebaseMessagingService; the concrete class comes from the manifest lookup.
     */
    private FirebaseMessagingService service;

    /** Ann (signed in) and Bob share two groups; the system's messaging service is started. */
    @Before
    public void annInTwoGroups() throws Exception {
        server = BackendStandIn.start();
        ann = BackendStandIn.signUp(server, "ann");
        // Bob is created by a direct request, so he never becomes the app's account.
        JSONObject bob = BackendStandIn.post(server, "create-user/", new JSONObject().put("username", "bob")
                .put("password", "secret1").put("email", "bob@example.com"));
        trap = createGroup("Trap club", bob);
        skeet = createGroup("Skeet team", bob);
        // Forces a reload, then waits for both groups and for a quiet server.
        SocialManager.getInstance().refresh(true);
        BackendStandIn.await("the groups", () -> SocialManager.getInstance().getGroups().size() == 2 && server.quietFor(100));

        // Android hands the MESSAGING_EVENT to the one service its intent resolves to.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveService(event, 0);
        // The class is loaded by the resolved name, then built with the event intent and created.
        service = (FirebaseMessagingService) Robolectric.buildService(Class.forName(resolved.serviceInfo.name)
                .asSubclass(android.app.Service.class), event).create().get();
    }

    @After
    public void stopStandIn() {
        SocialManager.getInstance().clear();
        BackendStandIn.stop(server);
    }

    /**
     * Ann creates the group with her own credentials, and Bob joins with his, so each group starts
     * with two members.
     */
    private int createGroup(String name, JSONObject bob) throws Exception {
        int pk = BackendStandIn.post(server, "create-group/", new JSONObject().put("user_pk", ann.getUserPk())
                .put("user_secret_key", ann.getUserSecretKey()).put("name", name)).getJSONObject("group").getInt("pk");
        BackendStandIn.post(server, "join-group/", new JSONObject().put("user_pk", bob.getInt("user_pk"))
                .put("user_secret_key", bob.getString("user_secret_key")).put("group_pk", pk));
        return pk;
    }

    /**
     * The pairs alternate key and value, so the array must have an even length.
     */
    private void push(String... pairs) {
        Map<String, String> data = new HashMap<>();
        // Set first, so a pair with the key model would override it.
        data.put("model", "groups");
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").setData(data).build());
        // Handlers may post to the main thread, so the looper is drained before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(int pk, int group, String text) throws Exception {
        return new JSONObject().put("pk", pk).put("group_pk", group).put("user_pk", 2).put("username", "bob")
                .put("text", text).put("time_stamp", System.currentTimeMillis() / 1000).toString();
    }

    private static String session() throws Exception {
        // The pk 31 is what the tapped-notification test expects as session_id.
        return new JSONObject().put("pk", 31).put("right_handed", true).put("gun_type", 3).put("fire_type", 1).put("average_score", 88)
                .put("user_pk", 2).put("username", "bob").put("drill_name", "Open Training").put("stamp", "s31")
                .put("time_stamp", System.currentTimeMillis() / 1000).toString();
    }

    @Test
    public void newTokenIsStoredAndRegisteredOnSignIn() throws Exception {
        // Only stored here; registration waits until an account is activated.
        service.onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", FirebaseInstanceIdService.getStoredToken());
        // Activating Ann sends the stored token to the register-GCM endpoint.
        ann.activate();
        BackendStandIn.await("the token's registration", () -> server.received("register-GCM").size() == 1);
        assertEquals("fcm-token-1", server.received("register-GCM").get(0).getString("token"));
    }

    @Test
    public void groupMessagesReachTheOpenGroupAndCountInTheOthers() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), GroupMessagesActivity.class).putExtra("group_id", trap);
        GroupMessagesActivity messages = Robolectric.buildActivity(GroupMessagesActivity.class, open).setup().get();
        // Waits until the open group's first load has finished.
        BackendStandIn.await("the messages", () -> messages.findViewById(R.id.loading).getVisibility() == View.GONE);
        RecyclerView list = messages.findViewById(R.id.messages);

        push("method", "addMessage", "message", message(50, trap, "Nice round"));
        push("method", "addAnnouncement", "message", message(51, skeet, "Shoot on Sunday"));
        push("method", "addMessage", "message", message(51, skeet, "Shoot on Sunday"));  // delivered twice
        // A message that cannot be parsed as JSON.
        push("method", "addMessage", "message", "{not json");
        JSONObject unreadable = new JSONObject(session());
        // Without right_handed, this session cannot be read.
        unreadable.remove("right_handed");
        push("method", "addSession", "session", unreadable.toString(), "msg_to_group", new JSONObject().put("53", trap).toString());
        // msg_to_group maps the message pk 52 to the trap group.
        push("method", "addSession", "session", session(), "msg_to_group", new JSONObject().put("52", trap).toString());

        // Only Nice round and the message holding session 31 are in trap's list, so the unreadable
        // session added nothing.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("bob", ((TextView) list.getChildAt(1).findViewById(R.id.username)).getText().toString());
        assertEquals("Nice round", ((TextView) list.getChildAt(1).findViewById(R.id.text)).getText().toString());
        assertEquals(1, SocialManager.getInstance().findGroup(trap).getMessage(0).getSessions().size());
        // The open group gains no unread messages.
        assertEquals(0, SocialManager.getInstance().findGroup(trap).getUnreadCount());
        // pk 51 was sent as an announcement and then as a message, yet counts once.
        assertEquals(1, SocialManager.getInstance().findGroup(skeet).getUnreadCount());
    }

    @Test
    public void socialPushesUpdateFollowersRequestsGroupsAndMembers() throws Exception {
        push("method", "addFollower", "user", "{\"id\": 2, \"username\": \"bob\"}");
        push("method", "addFollowerRequest", "user", "{\"id\": 3, \"username\": \"cy\"}");
        // A request with id 0 is dropped, so only cy's request remains.
        push("method", "addFollowerRequest", "user", "{\"id\": 0, \"username\": \"nobody\"}");
        push("method", "addGroup", "group", "{\"pk\": 77, \"name\": \"Sporting clays\"}");
        // cy joins trap, which gives three members with Ann and Bob.
        push("method", "addMember", "group_pk", String.valueOf(trap), "user", "{\"pk\": 3, \"username\": \"cy\"}");
        // No group has pk 999.
        push("method", "addMember", "group_pk", "999", "user", "{\"pk\": 4, \"username\": \"dee\"}");

        SocialManager social = SocialManager.getInstance();
        assertEquals("bob", social.getFollowers().get(0).getUsername());
        assertEquals(1, social.getFollowRequests().size());
        // Group 77 is added to the two from the setup.
        assertEquals(3, social.getGroups().size());
        Group trapClub = social.findGroup(trap);
        assertEquals(3, trapClub.getMembers().size());
        // The member added with pk 3 matches the follow request from cy, whose id is also 3.
        assertTrue(trapClub.containsMember(social.getFollowRequests().get(0)));

        // The groups tab shows the new group and the follow request.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) main.findViewById(R.id.tabs)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View groupsTab = main.getSupportFragmentManager().findFragmentByTag("groups").getView();
        RecyclerView requests = groupsTab.findViewById(R.id.requests_list);
        assertEquals("cy", ((TextView) requests.getChildAt(0).findViewById(R.id.name)).getText().toString());
        RecyclerView groups = groupsTab.findViewById(R.id.groups_list);
        // The new group is shown at position 1 in the groups list.
        assertEquals("Sporting clays", ((TextView) groups.getChildAt(1).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void tappedSessionNotificationOpensTheGroupThenTheSession() throws Exception {
        // The tapped intent carries the same fields as the push data.
        Intent tapped = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class)
                .putExtra("model", "groups").putExtra("method", "addSession").putExtra("session", session())
                .putExtra("msg_to_group", new JSONObject().put("52", trap).toString());
        // Both are set before the launcher starts, and the test expects it to go straight on to
        // the group.
        Prefs.putBoolean("accepted_privacy_policy", true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, tapped).setup().get();
        Intent group = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GroupMessagesActivity.class.getName(), group.getComponent().getClassName());
        // The group id comes from the value in msg_to_group, and the session id comes from the
        // session's pk, 31.
        assertEquals(trap, group.getIntExtra("group_id", 0));
        assertEquals(31, group.getIntExtra("session_id", 0));

        GroupMessagesActivity messages = Robolectric.buildActivity(GroupMessagesActivity.class, group).setup().get();
        // Given a session_id, the messages screen goes on to open that session for review.
        Intent review = shadowOf(messages).getNextStartedActivity();
        assertEquals(ReviewSessionActivity.class.getName(), review.getComponent().getClassName());
    }
}
