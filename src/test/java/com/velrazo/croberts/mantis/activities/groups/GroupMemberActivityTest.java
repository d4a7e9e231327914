/*
 * Exercises the group screens against a local BackendServer: Ann uses the app while Bob and Cyril,
 * held in bob and cy, act through OtherPhones on the same server. The helpers create groups as a
 * given admin, look groups up by search as any member, and find list rows by the leading text a
 * label shows, so tests pick rows by content rather than position. Tests seed state with direct
 * posts, open screens from MainActivity's groups tab or by an intent with a groupId extra, tap,
 * wait with BackendStandIn.await, then check the server and SocialManager separately. The teardown
 * clears SocialManager and stops the server.
 */
package com.velrazo.croberts.mantis.activities.groups;

import static com.velrazo.croberts.mantis.activities.groups.OtherPhones.groupsTab;
import static com.velrazo.croberts.mantis.activities.groups.OtherPhones.next;
import static com.velrazo.croberts.mantis.activities.groups.OtherPhones.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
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

import server.BackendServer;

/** Groups from the groups tab: create, find and join, a group's members, requests, goal and settings, leave and delete. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class GroupMemberActivityTest {
    private BackendServer server;
    private OtherPhones phones;
    /**
     * cy holds Cyril, who signs up as "cyril".
     */
    private JSONObject ann, bob, cy;
    private ActivityController<MainActivity> main;

    @Before
    public void annSignedInBesideBobAndCy() throws Exception {
        server = BackendStandIn.start();
        Account account = BackendStandIn.signUp(server, "ann");
        ann = new JSONObject().put("user_pk", account.getUserPk()).put("user_secret_key", account.getUserSecretKey());
        phones = new OtherPhones(server);
        bob = phones.signUp("bob");
        cy = phones.signUp("cyril");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopStandIn() {
        SocialManager.getInstance().clear();
        BackendStandIn.stop(server);
    }

    /**
     * Creates the group as the given admin and returns the pk the server assigned.
     */
    private int group(JSONObject admin, String name, String privacy) throws Exception {
        return phones.post(admin, "create-group/", new JSONObject().put("name", name).put("privacy", privacy))
                .getJSONObject("group").getInt("pk");
    }

    /**
     * Gives the first match only, or null when nothing matches, which is how a deleted group is
     * checked.
     */
    private JSONObject serverGroup(JSONObject member, String name) throws Exception {
        JSONArray found = phones.post(member, "search-groups/", new JSONObject().put("search_term", name)).getJSONArray("matches");
        return found.length() == 0 ? null : found.getJSONObject(0);
    }

    /** The row of a list whose text view shows the given text. */
    private static View row(RecyclerView list, int id, String shown) {
        // Only the attached children are searched, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // An id of 0 tests the child itself, for containers such as the buttons block whose
            // children are the text views.
            View label = id == 0 ? child : child.findViewById(id);
            // A prefix match lets "Sunday team" or "bob" find its row even when more text follows.
            if (label instanceof TextView && ((TextView) label).getText().toString().startsWith(shown)) {
                return child;
            }
        }
        // Fails naming the missing text instead of leaving a null for the caller to trip over.
        throw new AssertionError("no row shows " + shown);
    }

    @Test
    public void createdGroupIsListedAndAShortNameIsRefused() throws Exception {
        View tab = groupsTab(main);
        tab.findViewById(R.id.button_create_group).performClick();
        ActivityController<CreateGroupActivity> create = next(main.get(), CreateGroupActivity.class);
        TextView name = create.get().findViewById(R.id.text_group_name);
        View createButton = create.get().findViewById(R.id.button_create);
        // "Trap" is refused in the app: a toast, the button still enabled, and no create-group
        // call reaching the server.
        name.setText("Trap");
        createButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The group name is too short.", ShadowToast.getTextOfLatestToast());
        assertTrue(createButton.isEnabled());
        assertTrue(server.received("create-group").isEmpty());

        // With a longer name and the closed option chosen, the server stores privacy "closed".
        name.setText("Trap club");
        create.get().findViewById(R.id.button_closed).performClick();
        createButton.performClick();
        BackendStandIn.await("the new group", create.get()::isFinishing);
        assertEquals("closed", serverGroup(ann, "Trap club").getJSONObject("settings").getString("privacy"));
        // Pause and resume show the new group first in the tab, and SocialManager marks Ann as its
        // admin.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Trap club", text(((RecyclerView) tab.findViewById(R.id.groups_list)).getChildAt(0), R.id.name));
        assertTrue(SocialManager.getInstance().getGroups().get(0).isAdmin());
    }

    @Test
    public void foundGroupsAreJoinedOrAskedToJoin() throws Exception {
        int skeet = group(bob, "Skeet team", "open");
        group(cy, "Sunday team", "closed");
        groupsTab(main).findViewById(R.id.button_find_groups).performClick();
        ActivityController<FindGroupsActivity> find = next(main.get(), FindGroupsActivity.class);
        TextView search = find.get().findViewById(R.id.text_users);
        RecyclerView results = find.get().findViewById(R.id.find_users_list);
        // "team" matches both groups, the open and the closed one.
        search.setText("team");
        BackendStandIn.await("the matches", () -> results.getChildCount() == 2);
        search.setText("t");  // too short to search: the list empties
        // Checked at once after setText, with no wait: the short term empties the list without any
        // server reply.
        assertEquals(0, results.getAdapter().getItemCount());

        search.setText("team");
        BackendStandIn.await("the matches", () -> results.getChildCount() == 2);
        row(results, R.id.name, "Skeet team").performClick();
        ActivityController<GroupMemberActivity>[] joined = new ActivityController[1];
        // Joining the open group starts GroupMemberActivity from the search screen; the await
        // holds until that start is recorded, and the toast is read after it.
        BackendStandIn.await("the join", () -> shadowOf(find.get()).peekNextStartedActivity() != null);
        assertEquals("You joined the group.", ShadowToast.getTextOfLatestToast());
        joined[0] = next(find.get(), GroupMemberActivity.class);
        assertEquals("Skeet team", joined[0].get().getTitle().toString());
        // On the joined group's screen the buttons block is gone, and SocialManager counts two
        // members, Bob and Ann.
        assertEquals(View.GONE, joined[0].get().findViewById(R.id.buttons).getVisibility());
        assertEquals(2, SocialManager.getInstance().findGroup(skeet).getMembers().size());

        search.setText("Sunday");
        BackendStandIn.await("the match", () -> results.getChildCount() == 1);
        // Sunday team is closed, so the tap only asks: Ann still has one group, and Cyril's group
        // lists her as pending.
        row(results, R.id.name, "Sunday team").performClick();
        BackendStandIn.await("the request", () -> "Your request to join was sent.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, SocialManager.getInstance().getGroups().size());
        assertEquals("ann", serverGroup(cy, "Sunday").getJSONArray("pending_member_requests").getJSONObject(0).getString("username"));
    }

    @Test
    public void adminHandlesRequestsMembersGoalAndNotifications() throws Exception {
        // A closed group, so the joins Bob and Cyril post become pending requests.
        int trap = group(ann, "Trap club", "closed");
        phones.post(bob, "join-group/", new JSONObject().put("group_pk", trap));
        phones.post(cy, "join-group/", new JSONObject().put("group_pk", trap));
        // A goal of 100 shots per member, plus one session of Ann's stamped now so it counts for
        // this week.
        phones.post(ann, "edit-group/", new JSONObject().put("group_pk", trap).put("goal_name", "MEMBER_SHOTS").put("goal_shots", 100));
        phones.post(ann, "magic-sync/", new JSONObject().put("sessions", new JSONArray().put(new JSONObject().put("stamp", "ann-trap")
                .put("average_score", 80).put("time_stamp", System.currentTimeMillis() / 1000))));
        phones.refresh();
        // The app starts again: SocialManager restores the groups it saved.
        Field instance = SocialManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        assertEquals(2, SocialManager.getInstance().findGroup(trap).getPendingRequests().size());

        View tab = groupsTab(main);
        ((RecyclerView) tab.findViewById(R.id.groups_list)).getChildAt(0).performClick();
        // The group row opens the messages screen, whose settings button opens the member screen.
        ActivityController<GroupMessagesActivity> messages = next(main.get(), GroupMessagesActivity.class);
        messages.get().findViewById(R.id.settings).performClick();
        ActivityController<GroupMemberActivity> member = next(messages.get(), GroupMemberActivity.class);
        View screen = member.get().findViewById(android.R.id.content);

        // Rows in order: the goal, Ann's sessions this week, the member count and then the first
        // member; only Ann is a member, as both joins are still pending.
        RecyclerView users = screen.findViewById(R.id.users_list);
        assertEquals("Goal: 100 shots per member", text(users.getChildAt(0), R.id.label_title));
        assertEquals("ann's session this week", "1", text(users.getChildAt(1), R.id.total_sessions));
        assertEquals("1 member", text(users.getChildAt(2), R.id.member_count));
        assertEquals("ann", text(users.getChildAt(3), R.id.user_name1));

        RecyclerView requests = screen.findViewById(R.id.requests_list);
        // Accepting Bob leaves one request; rejecting Cyril then empties it and hides the
        // member_requests fragment's view.
        row(requests, R.id.name, "bob").findViewById(R.id.button_accept).performClick();
        BackendStandIn.await("bob's admission", () -> requests.getChildCount() == 1);
        row(requests, R.id.name, "cyril").findViewById(R.id.button_reject).performClick();
        BackendStandIn.await("cyril's refusal", () -> member.get().getSupportFragmentManager()
                .findFragmentById(R.id.member_requests).getView().getVisibility() == View.GONE);
        // On the server: two members, Ann and Bob, and no pending requests.
        JSONObject onServer = serverGroup(ann, "Trap club");
        assertEquals(2, onServer.getJSONArray("members").length());
        assertEquals(0, onServer.getJSONArray("pending_member_requests").length());

        // Message notifications on: the topic is registered.
        RecyclerView messageToggle = screen.findViewById(R.id.message_list);
        // The await counts register-topic calls seen by the server; one is expected after this
        // toggle.
        messageToggle.getChildAt(1).performClick();
        phones.awaitRequest("register-topic", 1);
        assertEquals("MESSAGE", phones.post(ann, "get-topics/", new JSONObject()).getJSONArray("topics").getJSONObject(0).getString("reason"));

        // Manage members: bob is made admin, then removed.
        row(screen.findViewById(R.id.buttons), 0, "Manage members").performClick();
        ActivityController<GroupAdminMembersActivity> admin = next(member.get(), GroupAdminMembersActivity.class);
        RecyclerView members = admin.get().findViewById(R.id.members_list);
        // The row stays laid out, but Ann's own remove button is not shown.
        assertEquals(View.INVISIBLE, row(members, R.id.user_name, "ann").findViewById(R.id.button_remove).getVisibility());
        // Making Bob admin goes through add-to-group; afterwards the server's member at index 1
        // has admin set.
        row(members, R.id.user_name, "bob").findViewById(R.id.button_admin).performClick();
        phones.awaitRequest("add-to-group", 2);
        assertTrue(serverGroup(ann, "Trap club").getJSONArray("members").getJSONObject(1).getBoolean("admin"));
        // Runs pending main looper work so the members list is current before Bob's row is looked
        // up again.
        shadowOf(Looper.getMainLooper()).idle();
        row(members, R.id.user_name, "bob").findViewById(R.id.button_remove).performClick();
        // The removal is confirmed first by the adapter dropping to Ann alone, then by the
        // server's member count.
        BackendStandIn.await("bob's removal", () -> members.getAdapter().getItemCount() == 1);
        assertEquals(1, serverGroup(ann, "Trap club").getJSONArray("members").length());
    }

    @Test
    public void onlyAdminCannotLeaveAndTheLastMemberDeletesTheGroup() throws Exception {
        // Two open groups, both Ann's; only Trap club gets a second member.
        int trap = group(ann, "Trap club", "open");
        int solo = group(ann, "Solo practice", "open");
        phones.post(bob, "join-group/", new JSONObject().put("group_pk", trap));
        phones.refresh();

        // Opened by intent with the groupId extra, skipping the tab.
        ActivityController<GroupMemberActivity> member = Robolectric.buildActivity(GroupMemberActivity.class,
                new android.content.Intent(main.get(), GroupMemberActivity.class).putExtra("groupId", trap)).setup();
        View leave = row(member.get().findViewById(R.id.buttons), 0, "Leave group");
        leave.performClick();
        // Ann is the sole admin, so leaving is refused with a toast and the screen stays open.
        BackendStandIn.await("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("You are the only admin. Make another member admin before leaving.", ShadowToast.getTextOfLatestToast());
        assertFalse(member.get().isFinishing());

        // Bob is made admin on the server, then a fresh screen is built for the updated group.
        phones.post(ann, "add-to-group/", new JSONObject().put("group_pk", trap).put("user_to_add_pk", bob.getInt("user_pk")).put("admin", true));
        phones.refresh();
        member = Robolectric.buildActivity(GroupMemberActivity.class,
                new android.content.Intent(main.get(), GroupMemberActivity.class).putExtra("groupId", trap)).setup();
        row(member.get().findViewById(R.id.buttons), 0, "Leave group").performClick();
        // Leaving now finishes the screen, drops the group from SocialManager and leaves Bob as
        // its only member.
        BackendStandIn.await("leaving", member.get()::isFinishing);
        assertNull(SocialManager.getInstance().findGroup(trap));
        assertEquals(1, serverGroup(bob, "Trap club").getJSONArray("members").length());

        // Ann is Solo practice's only member, so leaving removes the group: the search finds
        // nothing and Ann's local groups list is empty.
        ActivityController<GroupMemberActivity> last = Robolectric.buildActivity(GroupMemberActivity.class,
                new android.content.Intent(main.get(), GroupMemberActivity.class).putExtra("groupId", solo)).setup();
        row(last.get().findViewById(R.id.buttons), 0, "Leave group").performClick();
        BackendStandIn.await("the deletion", last.get()::isFinishing);
        assertNull(serverGroup(ann, "Solo"));
        assertTrue(SocialManager.getInstance().getGroups().isEmpty());
    }
}
