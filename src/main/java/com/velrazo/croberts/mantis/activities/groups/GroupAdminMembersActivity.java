/*
 * Admin screen showing a group's members in a single-column RecyclerView, with row controls to
 * open a member's profile, remove a member and grant or revoke admin rights. The group is looked
 * up by id in SocialManager from the launching intent or saved state. The adapter reads its member
 * list directly, so every change lands in that shared list. Row actions dim the row, call the
 * group's asynchronous remove or update methods, then fix up the list and adapter on the UI thread
 * from the callbacks. Removal goes through RemoveMemberClickListener, which asks for confirmation
 * first when the member is the current account.
 */
package com.velrazo.croberts.mantis.activities.groups;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.activities.MantisBaseActivity;
import com.velrazo.croberts.mantis.adapters.AlertDialogView;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.analysis.goal.Group;
import com.velrazo.croberts.mantis.analysis.goal.SocialManager;
import com.velrazo.croberts.mantis.analysis.goal.User;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

public class GroupAdminMembersActivity extends MantisBaseActivity {



    //-------------------------------------------------------
    // Group member RecyclerView stuff
    //-------------------------------------------------------

    private MembersAdapter membersAdapter = new MembersAdapter();

    /**
     * Asks the group to remove user; position is the row index found when remove was tapped and is
     * used to animate the row away on success. Both results switch to the UI thread before
     * touching views or the list.
     */
    public void removeMember(final User user, final int position){
        group.removeMember(user, false, new Group.ActionCallback() {
            @Override
            public void onError(final String message) {
                Logger.logDebug(TAG, "Error: "+ message);
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Rebinding the row undoes the dim set when remove was tapped.
                        int index = group.getMembers().indexOf(user);
                        // indexOf gives -1 when the member is no longer in the list, and then no
                        // row is refreshed.
                        if (index >= 0) {
                            membersAdapter.notifyItemChanged(index);
                        }
                        Utilities.showToast(message);
                    }
                });
            }

            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The local list shrinks only once the group reports success, and before
                        // the notify call so the adapter's count already matches the removal.
                        group.getMembers().remove(user);
                        membersAdapter.notifyItemRemoved(position);
                    }
                });
            }
        });

    }

    /**
     * Binds each row straight from group.getMembers(), so every change to that list must be
     * followed by the matching notify call.
     */
    public class MembersAdapter extends RecyclerView.Adapter<MembersAdapter.MemberViewHolder> {

        @Override
        public int getItemCount() {
            return group.getMembers().size();
        }

        @Override
        public void onBindViewHolder(MemberViewHolder holder, int position) {
            holder.bind(group.getMembers().get(position));
        }

        @Override
        public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the row view itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_member, parent, false);
            return new MemberViewHolder(v);
        }

        public class MemberViewHolder extends RecyclerView.ViewHolder {

            private TextView nameView;
            private ImageView removeButton;
            private TextView adminButton;


            public MemberViewHolder(View view) {
                super(view);
                nameView = view.findViewById(R.id.user_name);
                removeButton = view.findViewById(R.id.button_remove);
                adminButton = view.findViewById(R.id.button_admin);
            }

            /**
             * Exposes the enclosing activity to RemoveMemberClickListener and
             * ConfirmLeaveRunnable, which sit outside this class.
             */
            GroupAdminMembersActivity getActivity() {
                return GroupAdminMembersActivity.this;
            }

            /**
             * Flips user's admin flag locally and persists it through group.addUser; confirmed is
             * true only on the rerun after the current account agrees to drop its own rights.
             * Revoking is refused when hasOtherAdmin reports no other admin, so the group keeps
             * one. Example: the account revokes itself while another admin exists; the first call
             * shows a dialog and returns, the dialog reruns with confirmed true, both flags go
             * false, and on success the screen finishes.
             */
            private void toggleAdmin(final User user, boolean confirmed){
                // Prior values are kept so onError can restore both flags.
                final boolean userWasAdmin = user.isAdmin();
                final boolean groupWasAdmin = group.isAdmin();
                if (user.isAdmin()){ // then remove
                    if (!group.hasOtherAdmin()){
                        Utilities.showToast(getString(R.string.make_another_admin));
                        return;
                    }
                    Account account = Account.current();
                    if (!confirmed && account.getUserPk() == user.getPk()){
                        AlertDialogView.show(getLayoutInflater(),
                                getApplicationContext(), Utilities.getStringResource(R.string.are_you_sure_remove_self_admin),
                                null,
                                getString(R.string.NO),
                                getString(R.string.YES),
                                null,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        toggleAdmin(user, true);
                                    }
                                });
                        return;
                    }else{
                        user.setAdmin(false);
                        if (account.getUserPk() == user.getPk()){
                            // group.isAdmin tracks the current account's rights, so it drops when
                            // the account demotes itself.
                            group.setAdmin(false);
                        }
                    }
                }else{
                    user.setAdmin(true);
                }

                // Dimmed while the update is pending; a rebind or onError restores full opacity.
                itemView.setAlpha(.4f);

                group.addUser(user, new Group.ActionCallback() {
                    @Override
                    public void onError(final String message) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                user.setAdmin(userWasAdmin);
                                group.setAdmin(groupWasAdmin);
                                itemView.setAlpha(1.f);
                                Utilities.showToast(message);
                            }
                        });
                    }

                    @Override
                    public void onSuccess() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Still an admin: only this row is redrawn to show the new badge.
                                // Otherwise the account has given up its rights and leaves this
                                // admin screen.
                                if (group.isAdmin()) {
                                    int index = group.getMembers().indexOf(user);
                                    membersAdapter.notifyItemChanged(index);
                                }else{
                                    finish();
                                }
                            }
                        });
                    }
                });
            }

            /**
             * Rows are recycled, so each bind sets every view state again, including opacity left
             * over from an earlier action.
             */
            public void bind(final User user) {
                itemView.setAlpha(1.f);
                nameView.setText(user.getUsername());

                nameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(GroupAdminMembersActivity.this, ViewUserActivity.class);
                        // Passes the User object itself as an extra, which requires User to be
                        // Parcelable or Serializable.
                        intent.putExtra("user", user);
                        startActivity(intent);
                    }
                });

                if (user.getPk() == Account.current().getUserPk()){
                    // INVISIBLE rather than GONE keeps the button's space, so the account's own
                    // row lines up with the others.
                    removeButton.setVisibility(View.INVISIBLE);
                }else {
                    removeButton.setVisibility(View.VISIBLE);
                }

                // Non-admins get plain gray text; admins get white text on the red rounded border.
                if (!user.isAdmin()){
                    adminButton.setTextColor(getResources().getColor(R.color.gray));
                    adminButton.setBackground(null);
                }else {
                    adminButton.setTextColor(getResources().getColor(R.color.white));
                    adminButton.setBackground(ContextCompat.getDrawable(GroupAdminMembersActivity.this, R.drawable.border_red_round));
                }

                adminButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.logDebug(TAG, "Clicked!");
                        toggleAdmin(user, false);
                    }
                });

                // MULTIPLY tints the remove icon gray.
                removeButton.setColorFilter(ContextCompat.getColor(GroupAdminMembersActivity.this, R.color.gray), PorterDuff.Mode.MULTIPLY);

                // A new listener on each bind ties the click to this holder and to the user it now
                // shows.
                removeButton.setOnClickListener(new RemoveMemberClickListener(this, user));
            }
        }
    }


    //-------------------------------------------------------
    // MAIN
    //-------------------------------------------------------

    Group group;

    private String TAG = "GroupAdminMembersActivity";


    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_group_admin_members);

        // A fresh launch reads the id from the intent, 0 when absent; a recreated activity reads
        // the id saved in onSaveInstanceState.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            int groupId = intent.getIntExtra("groupId", 0);
            group = SocialManager.getInstance().findGroup(groupId);
        }else{
            int groupId = savedInstanceState.getInt("groupId");
            group = SocialManager.getInstance().findGroup(groupId);
        }

        // An unknown id leaves nothing to show, so the screen closes before any views are wired.
        if (group == null){
            finish();
            return;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        RecyclerView membersRv = findViewById(R.id.members_list);
        membersRv.setAdapter(membersAdapter);
        // A grid with one span lays the rows out as a single vertical column.
        membersRv.setLayoutManager(new GridLayoutManager(this, 1));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow closes this screen; the item is still passed on to super.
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
        // Only the id is saved and the group is looked up again in onCreate; if no group was found
        // nothing is stored and a restore reads 0.
        if (group != null) {
            outState.putInt("groupId", group.getGroupPk());
        }
    }
}
