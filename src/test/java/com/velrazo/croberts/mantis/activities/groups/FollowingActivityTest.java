/*
 * Checks the following panel with no server. The setup and teardown reset the signed-in account
 * and SocialManager. The test puts one followed user straight into SocialManager before opening
 * the groups tab through GroupsFragmentTest's helpers. Tapping the following count must start
 * FollowingActivity, which is then built from that very intent and must list the same user.
 */
package com.velrazo.croberts.mantis.activities.groups;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.activities.MainActivity;
import com.velrazo.croberts.mantis.analysis.goal.SocialManager;
import com.velrazo.croberts.mantis.analysis.goal.User;
import com.velrazo.croberts.mantis.fragments.groups.GroupsFragmentTest;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.shotgun.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The groups tab's following panel (FollowingFragment) opens the list of followed users. */
@RunWith(RobolectricTestRunner.class)
public class FollowingActivityTest {
    @Before
    public void freshPhone() {
        // Account and SocialManager are process-wide, so both are cleared before and after the
        // test.
        DataController.getInstance().context = RuntimeEnvironment.getApplication();
        Account.resetCurrent();
        SocialManager.getInstance().clear();
    }

    @After
    public void signOut() {
        Account.resetCurrent();
        SocialManager.getInstance().clear();
    }

    @Test
    public void followingCountInTheGroupsTabOpensTheFollowedUsers() throws Exception {
        GroupsFragmentTest.signIn();
        User bob = new User();
        bob.setPk(9);
        bob.setUsername("bob");
        // Added locally before the tab opens, so the count reads 1 with no network call.
        SocialManager.getInstance().getFollowing().add(bob);
        MainActivity main = GroupsFragmentTest.tapGroupsTab();

        View groupsView = main.getSupportFragmentManager().findFragmentByTag("groups").getView();
        TextView following = groupsView.findViewById(R.id.text_following);
        assertEquals("1 following", following.getText().toString());
        assertEquals(View.INVISIBLE, groupsView.findViewById(R.id.text_followers).getVisibility());

        following.performClick();
        // Robolectric only records the intent a tap starts; the activity is then built from it by
        // hand.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(FollowingActivity.class.getName(), open.getComponent().getClassName());
        FollowingActivity screen = Robolectric.buildActivity(FollowingActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.followers_list);
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("bob", ((TextView) row.findViewById(R.id.user_name)).getText().toString());
        // No follow button on the row of a user already followed.
        assertEquals(View.GONE, row.findViewById(R.id.button_follow).getVisibility());

        // Unfollowing dims the row while the request runs.
        row.findViewById(R.id.button_remove).performClick();
        // Read straight after the click, with no looper idle, so it reflects the row before the
        // request's outcome is handled.
        assertEquals(0.4f, row.getAlpha(), 0.001f);
    }
}
