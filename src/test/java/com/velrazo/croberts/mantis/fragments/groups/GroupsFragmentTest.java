/*
 * Checks the groups tab of MainActivity for a signed-in user and for a guest, with no server.
 * Before and after each test the current account and SocialManager's groups are cleared. signIn
 * imports and selects an account through Prefs, and tapGroupsTab builds MainActivity and taps the
 * third cell of its bottom menu. nextScreen names the activity the latest click started. Signed
 * in, a group added through SocialManager is listed with its unread count, and its row and buttons
 * open the messages, create and find screens. A guest is sent to signup.
 */
package com.velrazo.croberts.mantis.fragments.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.activities.MainActivity;
import com.velrazo.croberts.mantis.activities.SignupActivity;
import com.velrazo.croberts.mantis.activities.groups.CreateGroupActivity;
import com.velrazo.croberts.mantis.activities.groups.FindGroupsActivity;
import com.velrazo.croberts.mantis.activities.groups.GroupMessagesActivity;
import com.velrazo.croberts.mantis.analysis.goal.Group;
import com.velrazo.croberts.mantis.analysis.goal.SocialManager;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.AccountLibrary;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Prefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The groups tab of MainActivity: the user's groups from SocialManager and the ways on from them. */
@RunWith(RobolectricTestRunner.class)
public class GroupsFragmentTest {
    @Before
    public void freshPhone() {
        // Set before the account and SocialManager are touched, since both run against this
        // application.
        DataController.getInstance().context = RuntimeEnvironment.getApplication();
        // Clears the current account so a sign-in from another test does not carry over, and again
        // in signOut.
        Account.resetCurrent();
        SocialManager.getInstance().clear();
    }

    @After
    public void signOut() {
        Account.resetCurrent();
        SocialManager.getInstance().clear();
    }

    /** Signs in as user 7 without a server: the account is in the library and selected. */
    public static void signIn() throws Exception {
        // Both steps are needed: the account must be in the library, and its pk 7 must be the
        // selected user in Prefs.
        AccountLibrary.getInstance().importAccount(new JSONObject().put("user_pk", 7).put("username", "ann"));
        Prefs.putInt("selected_user_pk", 7);
    }

    /** MainActivity with the groups cell of its bottom menu tapped. */
    public static MainActivity tapGroupsTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView menu = main.findViewById(R.id.tabs);
        // Index 2 is the third cell of the menu, the groups tab.
        menu.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Returns null when no activity was started. Each call takes the intent off the queue, so
        // a later call sees only newer starts.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void signedInUserSeesTheirGroupsAndOpensEach() throws Exception {
        signIn();
        // Counts are keyed by group pk, so group 42 will show 3 on its row.
        Prefs.putString("message_counts", "{\"GROUP_42_MSG_COUNT\": 3}");
        MainActivity main = tapGroupsTab();
        TabHost tabs = main.findViewById(R.id.tab_host);
        assertEquals("groups", tabs.getCurrentTabTag());
        View groupsView = main.getSupportFragmentManager().findFragmentByTag("groups").getView();
        RecyclerView list = groupsView.findViewById(R.id.groups_list);
        // With no groups yet, the empty placeholder shows.
        assertEquals(View.VISIBLE, groupsView.findViewById(R.id.no_groups).getVisibility());

        // A group arriving through SocialManager (a refresh or an addGroup push) is listed at once.
        Group group = new Group();
        group.setGroupPk(42);
        group.setName("Trap club");
        // The main looper is idled after adding, so the listing update has run before the list is
        // read.
        SocialManager.getInstance().addGroup(group, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, groupsView.findViewById(R.id.no_groups).getVisibility());
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Trap club", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // The 3 comes from the message_counts preference set above.
        assertEquals("3", ((TextView) row.findViewById(R.id.text_action)).getText().toString());

        row.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // The row click passes the group pk as "group_id". The default 0 would show if the extra
        // were missing.
        assertEquals(42, open.getIntExtra("group_id", 0));
        GroupMessagesActivity messages = Robolectric.buildActivity(GroupMessagesActivity.class, open).setup().get();
        assertFalse(messages.isFinishing());
        // The messages screen shows the group's name, so it resolves pk 42 to the group
        // SocialManager holds.
        assertEquals("Trap club", ((TextView) messages.findViewById(R.id.group_name)).getText().toString());

        groupsView.findViewById(R.id.button_create_group).performClick();
        assertEquals(CreateGroupActivity.class.getName(), nextScreen(main));
        groupsView.findViewById(R.id.button_find_groups).performClick();
        assertEquals(FindGroupsActivity.class.getName(), nextScreen(main));
    }

    @Test
    public void guestIsSentToSignup() {
        MainActivity main = tapGroupsTab();
        // For a guest the tap starts SignupActivity, and the tab host stays on "train".
        assertEquals(SignupActivity.class.getName(), nextScreen(main));
        TabHost tabs = main.findViewById(R.id.tab_host);
        assertEquals("train", tabs.getCurrentTabTag());

        // Should the tab be shown all the same, its buttons send a guest to sign-up too.
        tabs.setCurrentTabByTag("groups");
        shadowOf(Looper.getMainLooper()).idle();
        View groupsView = main.getSupportFragmentManager().findFragmentByTag("groups").getView();
        // Each button click also starts SignupActivity, and nextScreen takes one start per call.
        groupsView.findViewById(R.id.button_create_group).performClick();
        assertEquals(SignupActivity.class.getName(), nextScreen(main));
        groupsView.findViewById(R.id.button_find_groups).performClick();
        assertEquals(SignupActivity.class.getName(), nextScreen(main));
    }
}
