package com.velrazo.croberts.mantis.fragments.groups;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.activities.SignupActivity;
import com.velrazo.croberts.mantis.activities.groups.CreateGroupActivity;
import com.velrazo.croberts.mantis.activities.groups.FindGroupsActivity;
import com.velrazo.croberts.mantis.activities.groups.GroupMessagesActivity;
import com.velrazo.croberts.mantis.analysis.goal.Group;
import com.velrazo.croberts.mantis.analysis.goal.SocialManager;
import com.velrazo.croberts.mantis.analysis.goal.User;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

/**
 * Content of the main "groups" tab. Lists the user's groups as SocialManager holds them, each
 * opening its messages, and offers creating and finding groups. A guest has no groups, so both
 * buttons send a guest to SignupActivity instead.
 */
public class GroupsFragment extends Fragment implements SocialManager.SocialListener {

    private String tag = "GroupsFragment";
    private GroupsAdapter adapter = new GroupsAdapter();
    private View noGroupsView;

    /**
     * SocialManager's live list, so the adapter always shows what the manager holds.
     */
    private ArrayList<Group> groups = new ArrayList<>();

    public class GroupsAdapter extends RecyclerView.Adapter<GroupsAdapter.GroupViewHolder> {

        public class GroupViewHolder extends RecyclerView.ViewHolder {

            private TextView nameView;
            private TextView unreadView;

            GroupViewHolder(View view) {
                super(view);
                nameView = (TextView) view.findViewById(R.id.name);
                unreadView = (TextView) view.findViewById(R.id.text_action);
            }

            public void bind(final Group group) {
                nameView.setText(group.getName());
                // The unread count is capped at 9 by SocialManager; nothing is shown at 0.
                int unread = group.getUnreadCount();
                unreadView.setText(unread > 0 ? String.valueOf(unread) : "");
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), GroupMessagesActivity.class);
                        intent.putExtra("group_id", group.getGroupPk());
                        startActivity(intent);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        @Override
        public void onBindViewHolder(GroupViewHolder holder, int position) {
            holder.bind(groups.get(position));
        }

        @Override
        public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_find, parent, false);
            return new GroupViewHolder(view);
        }
    }

    /**
     * Guests go to sign-up, as on the other social screens; everyone else opens the given screen.
     */
    private void openSocialScreen(Class<?> screen) {
        if (Account.current().isGuest()) {
            startActivity(new Intent(getActivity(), SignupActivity.class));
        } else {
            startActivity(new Intent(getActivity(), screen));
        }
    }

    /**
     * Posted to the UI thread, since SocialManager may call back from a network thread. Skipped
     * when there is no activity or no view.
     */
    private void refreshUi() {
        Activity activity = getActivity();
        if (activity == null || getView() == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                noGroupsView.setVisibility(groups.size() == 0 ? View.VISIBLE : View.GONE);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_groups, container, false);

        noGroupsView = view.findViewById(R.id.no_groups);

        RecyclerView groupsList = (RecyclerView) view.findViewById(R.id.groups_list);
        groupsList.setLayoutManager(new GridLayoutManager(getContext(), 1));
        groupsList.setAdapter(adapter);

        view.findViewById(R.id.button_create_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSocialScreen(CreateGroupActivity.class);
            }
        });
        view.findViewById(R.id.button_find_groups).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSocialScreen(FindGroupsActivity.class);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        // Registers for updates, then shows the groups held now. The listener is removed again in
        // onPause.
        super.onResume();
        SocialManager socialManager = SocialManager.getInstance();
        socialManager.addListener(this);
        onGroupsChanged(socialManager.getGroups());
    }

    @Override
    public void onPause() {
        super.onPause();
        SocialManager.getInstance().removeListener(this);
    }

    @Override
    public void onGroupsChanged(ArrayList<Group> groups) {
        Logger.logDebug(tag, "Showing " + groups.size() + " groups");
        this.groups = groups;
        refreshUi();
    }

    @Override
    public void onGroupUpdated(Group group) {
        refreshUi();
    }

    /**
     * Called after new messages are handled, so the unread counts are redrawn.
     */
    @Override
    public void onRefresh() {
        refreshUi();
    }

    @Override
    public void onFollowRequestsChanged(ArrayList<User> requests) {}

    @Override
    public void onFollowersChanged(ArrayList<User> followers) {}

    @Override
    public void onFollowingChanged(ArrayList<User> following) {}
}
