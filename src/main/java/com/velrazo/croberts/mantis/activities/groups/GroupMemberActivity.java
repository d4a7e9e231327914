/*
 * Loads a group by id from the launching intent or saved state, closes when SocialManager has no
 * such group, and hands the group to three fragments declared in the layout. The settings fragment
 * reports back through the listener methods here, which open the admin members screen or the
 * group's messages, show errors, or close after leaving. The simple flag hides the settings
 * fragment's buttons and is kept across recreation along with the group id.
 */
package com.velrazo.croberts.mantis.activities.groups;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.velrazo.croberts.mantis.activities.MantisBaseActivity;
import com.velrazo.croberts.mantis.analysis.goal.Group;
import com.velrazo.croberts.mantis.analysis.goal.SocialManager;
import com.velrazo.croberts.mantis.fragments.groups.GroupSettingsFragment;
import com.velrazo.croberts.mantis.fragments.groups.MemberRequestsFragment;
import com.velrazo.croberts.mantis.fragments.groups.UsersFragment;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Utilities;

/**
 * Shows a group to a member: its pending join requests (MemberRequestsFragment), its members and
 * goal (UsersFragment) and its settings (GroupSettingsFragment), whose callbacks it receives.
 */
public class GroupMemberActivity extends MantisBaseActivity implements GroupSettingsFragment.GroupSettingsListener {


    //-------------------------------------------------------
    // MAIN
    //-------------------------------------------------------

    private Group group;

    /**
     * True hides the settings buttons; read from the "simple" extra and false when absent.
     */
    private boolean simple;

    /**
     * runOnUiThread runs the toast at once on the main thread, or posts it there from any other
     * thread.
     */
    @Override
    public void onError(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utilities.showToast(message);
            }
        });
    }

    /**
     * Leaving the group ends this screen, switching to the UI thread just as onError does.
     */
    @Override
    public void onLeftGroup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * An admin manages the members (removal, admin rights) on their own screen.
     */
    @Override
    public void onManageMembers() {
        Intent intent = new Intent(this, GroupAdminMembersActivity.class);
        // The "groupId" key is the one GroupAdminMembersActivity reads in onCreate.
        intent.putExtra("groupId", group.getGroupPk());
        startActivity(intent);
    }

    /**
     * The group's messages open with the next message sent as an announcement.
     */
    @Override
    public void onMakeAnnouncement() {
        Intent intent = new Intent(this, GroupMessagesActivity.class);
        intent.putExtra("group_id", group.getGroupPk());
        intent.putExtra("announce", true);
        startActivity(intent);
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_group_member);

        // Fresh launch: flag and id come from the intent, id 0 when absent. Recreation: both come
        // from onSaveInstanceState.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            simple = intent.getBooleanExtra("simple", false);
            int groupId = intent.getIntExtra("groupId", 0);
            group = SocialManager.getInstance().findGroup(groupId);
        }else{
            int groupId = savedInstanceState.getInt("groupId");
            simple = savedInstanceState.getBoolean("simple");
            group = SocialManager.getInstance().findGroup(groupId);
        }

        // No group to show, so the screen closes before any fragment is configured.
        if (group == null){
            finish();
            return;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setTitle(group.getName());

        // Found by id in the layout inflated above; it receives the group, the button flag and
        // this activity as its listener.
        GroupSettingsFragment groupSettingsFragment = (GroupSettingsFragment) getSupportFragmentManager().findFragmentById(R.id.member_settings);
        groupSettingsFragment.setGroup(group);
        groupSettingsFragment.setHideButtons(simple);
        groupSettingsFragment.setListener(this);

        // The join requests waiting on an admin, and the members ranked with the group's goal.
        ((MemberRequestsFragment) getSupportFragmentManager().findFragmentById(R.id.member_requests)).setGroup(group);
        ((UsersFragment) getSupportFragmentManager().findFragmentById(R.id.member_users)).setGroup(group);
    }

    /**
     * The members are shown afresh on each return, e.g. after one was added or made admin.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (group != null) {
            ((UsersFragment) getSupportFragmentManager().findFragmentById(R.id.member_users)).setUsers(group.getMembers(), group.getSortBy());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow closes this screen; the item still goes on to super.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    //-------------------------------------------------------
    // Lifecycle
    //-------------------------------------------------------

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // simple is always saved, but the id only when a group was found, so a restore without it
        // reads 0 and finishes.
        outState.putBoolean("simple", simple);
        if (group != null) {
            outState.putInt("groupId", group.getGroupPk());
        }
    }
}
