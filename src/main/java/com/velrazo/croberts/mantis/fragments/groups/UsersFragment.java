/*
 * Builds and shows a ranked list of users, either for the following list (no group set) or for one
 * group (set through setGroup). setUsers turns a user list into a flat list of rows: optional goal
 * and stats rows for a group, an empty-state row, one row per user in sorted order, and an add row
 * placed before the first user with no shots this week. The adapter maps each row to one of six
 * view types and inflates a matching layout, and refreshUi posts a data-changed notice to the UI
 * thread. Pulling to refresh asks SocialManager to reload, and the spinner stops on the next
 * setUsers call.
 */
package com.velrazo.croberts.mantis.fragments.groups;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velrazo.croberts.mantis.activities.groups.FindUsersActivity;
import com.velrazo.croberts.mantis.activities.groups.ViewUserActivity;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.analysis.goal.Group;
import com.velrazo.croberts.mantis.analysis.goal.SocialManager;
import com.velrazo.croberts.mantis.analysis.goal.User;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class UsersFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * adapter, usersList and swipeRefresh stay null until onCreateView, which is why refreshUi
     * checks them.
     */
    private UsersAdapter adapter;
    private RecyclerView usersList;
    private SwipeRefreshLayout swipeRefresh;
    private String tag = "UsersFragment";
    /**
     * Null means following mode; when set, rows include group stats and the add row offers to add
     * members.
     */
    private Group group;

    /**
     * Rows shown by the adapter, rebuilt from scratch on each setUsers call and read by position
     * in every adapter callback.
     */
    private ArrayList<ListItem> rows = new ArrayList<>();

    /**
     * One row: either a user row (user set, position its 1-based rank) or a flag row whose user
     * stays null, which is why getItemViewType checks the flags first.
     */
    private class ListItem {
        private User user;
        private int position = 0;
        private boolean isGoal = false;
        private boolean isStats = false;
        private boolean isInactiveHeader = false;
        private boolean isEmpty = false;
    }

    public class UsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * One decimal place and no leading zero: 0.5 prints as ".5" and 7.26 as "7.3".
         */
        private DecimalFormat scoreFormat = new DecimalFormat("#.0");

        /**
         * Row for a user with no shots this week: name, picture and admin tag only.
         */
        public class UserViewHolder extends RecyclerView.ViewHolder {
            private ImageView picture;
            private TextView name;
            private View adminTag;

            public UserViewHolder(View itemView) {
                super(itemView);

                picture = (ImageView) itemView.findViewById(R.id.user_picture1);
                name = (TextView) itemView.findViewById(R.id.user_name1);
                // findViewById gives null when the inflated layout has no admin_tag view, so bind
                // checks for that.
                adminTag = itemView.findViewById(R.id.admin_tag);
            }

            public void bind(final User user) {
                if (adminTag != null) {
                    if (user.isAdmin()) {
                        adminTag.setVisibility(View.VISIBLE);
                    } else {
                        adminTag.setVisibility(View.GONE);
                    }
                }

                // The listener is set on every bind because holders are recycled across users; the
                // group id extra is added only in group mode.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ViewUserActivity.class);
                        intent.putExtra("user", user);
                        if (group != null) {
                            intent.putExtra("group_id", group.getGroupPk());
                        }
                        startActivity(intent);
                    }
                });

                name.setText(user.getUsername());
                if (user.hasProfilePic()) {
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    imageLoader.displayImage(user.getProfilePicUrl(), picture);
                } else {
                    // Setting the logo here also replaces whatever picture a recycled view showed
                    // for its previous user.
                    picture.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.logo_small));
                }
            }
        }

        /**
         * Row for a user with shots this week, showing rank, weekly score, shot count and
         * progress.
         */
        public class ScoreViewHolder extends RecyclerView.ViewHolder {

            private ImageView picture;
            private TextView name;
            private TextView shots;
            private TextView score;
            private ProgressBar progressBar;
            private TextView place;
            private TextView scoreLabel;
            private TextView adminTag;

            public ScoreViewHolder(View itemView) {
                super(itemView);

                picture = (ImageView) itemView.findViewById(R.id.user_picture);
                name = (TextView) itemView.findViewById(R.id.user_name);
                score = (TextView) itemView.findViewById(R.id.user_score);
                progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
                place = (TextView) itemView.findViewById(R.id.place);
                shots = (TextView) itemView.findViewById(R.id.user_shots);
                scoreLabel = (TextView) itemView.findViewById(R.id.text_score_label);
                adminTag = (TextView) itemView.findViewById(R.id.admin_tag);
            }

            public void bind(ListItem item) {
                final User user = item.user;
                // Rank from setUsers, 1-based over the sorted user list; goal, stats and add rows
                // do not shift it.
                place.setText("" + item.position);
                if (adminTag != null) {
                    if (user.isAdmin()) {
                        adminTag.setVisibility(View.VISIBLE);
                    } else {
                        adminTag.setVisibility(View.GONE);
                    }
                }

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ViewUserActivity.class);
                        intent.putExtra("user", user);
                        if (group != null) {
                            intent.putExtra("group_id", group.getGroupPk());
                        }
                        startActivity(intent);
                        Log.i("chase", "Loading user group");
                    }
                });

                name.setText(user.getUsername());
                score.setText(scoreFormat.format(user.getWeeklyScore()));
                // A benchmark score above zero switches the label from average to benchmark; the
                // number shown is the weekly score either way.
                if (user.getWeeklyBenchmarkScore() > 0) {
                    scoreLabel.setText(getString(R.string.benchmark));
                } else {
                    scoreLabel.setText(getString(R.string.average));
                }
                shots.setText(user.getWeeklyShotCount() + " Shots");
                // The progress value is scaled by 100 and truncated, so 0.456 sets 45.
                progressBar.setProgress((int) (user.getWeeklyProgress() * 100));

                if (user.hasProfilePic()) {
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    imageLoader.displayImage(user.getProfilePicUrl(), picture);
                } else {
                    picture.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.logo_small));
                }
            }
        }

        /**
         * Group totals row; setUsers adds it only when group is set, which bind relies on.
         */
        public class StatsViewHolder extends RecyclerView.ViewHolder {

            private TextView averageScore;
            private TextView totalSessions;
            private TextView totalShots;

            public StatsViewHolder(View view) {
                super(view);

                totalShots = (TextView) view.findViewById(R.id.total_shots);
                totalSessions = (TextView) view.findViewById(R.id.total_sessions);
                averageScore = (TextView) view.findViewById(R.id.average_score);
            }

            /**
             * Worked example of the rounding below: 3.14159 * 100 = 314.159, Math.round gives 314,
             * and dividing by 100.0 gives 3.14.
             */
            public void bind() {
                totalShots.setText("" + group.sumMemberShots());
                totalSessions.setText("" + group.sumMemberPoints());
                // Rounded to two decimals
                averageScore.setText("" + Math.round(group.getAverageScore() * 100l)/100.0);
            }
        }

        /**
         * Goal row; setUsers adds it only when the group has a goal, which bind relies on.
         */
        public class GoalViewHolder extends RecyclerView.ViewHolder {

            private TextView title;
            private TextView metrics;
            private ProgressBar progress;

            public GoalViewHolder(View view) {
                super(view);

                title = (TextView) view.findViewById(R.id.label_title);
                metrics = (TextView) view.findViewById(R.id.label_metrics);
                progress = (ProgressBar) view.findViewById(R.id.progress_bar);
            }

            public void bind() {
                title.setText(group.getGoal().describeTarget());
                metrics.setText(group.getGoal().describeProgress(group));
                // The cast drops any fraction of the percent, so 66.7 shows as 66.
                progress.setProgress((int) group.getGoal().computePercent(group));
            }
        }

        /**
         * Empty-state row, shown when no one besides the current account is followed; its button
         * opens the user search.
         */
        public class AddFollowerViewHolder extends RecyclerView.ViewHolder {

            private TextView addButton;

            public AddFollowerViewHolder(View view) {
                super(view);

                addButton = (TextView) view.findViewById(R.id.button_add);
            }

            public void bind() {
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), FindUsersActivity.class);
                        startActivity(intent);
                    }
                });
            }
        }

        /**
         * Add row. In following mode it offers to follow more users. In group mode it shows the
         * member count and opens the user search with the group id under the key "groupId".
         */
        public class AddMemberViewHolder extends RecyclerView.ViewHolder {

            private TextView addButton;
            private TextView memberCount;

            public AddMemberViewHolder(View view) {
                super(view);

                addButton = (TextView) view.findViewById(R.id.button_add);
                memberCount = (TextView) view.findViewById(R.id.member_count);
            }

            public void bind() {
                if (group == null) {
                    addButton.setText(R.string.add_following);
                    memberCount.setVisibility(View.GONE);
                    addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), FindUsersActivity.class);
                            startActivity(intent);
                        }
                    });
                } else {
                    int size = group.getMembers().size();
                    String members = getResources().getQuantityString(R.plurals.members_count, size, size);
                    memberCount.setText(members);
                    memberCount.setVisibility(View.VISIBLE);
                    addButton.setText(R.string.add_member);
                    addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), FindUsersActivity.class);
                            intent.putExtra("groupId", group.getGroupPk());
                            startActivity(intent);
                        }
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Dispatches on the holder's view type, which getItemViewType derived from the same
            // row; types 2 and 3 read the row's user, and the others use the fragment's group or
            // nothing.
            switch (holder.getItemViewType()) {
                case 0:
                    ((GoalViewHolder)holder).bind();
                    break;
                case 1:
                    ((StatsViewHolder)holder).bind();
                    break;
                case 2:
                    ((UserViewHolder)holder).bind(rows.get(position).user);
                    break;
                case 3:
                    ((ScoreViewHolder)holder).bind(rows.get(position));
                    break;
                case 4:
                    ((AddFollowerViewHolder) holder).bind();
                    break;
                case 5:
                    ((AddMemberViewHolder) holder).bind();
                    break;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Flag checks come first because flag rows have no user, so only user rows reach the
            // shot-count test. For example, a user with 0 weekly shots maps to 2 (inactive layout)
            // and one with 12 shots maps to 3 (score layout).
            ListItem item = rows.get(position);
            if (item.isInactiveHeader) {
                return 5;
            }
            if (item.isEmpty) {
                return 4;
            }
            if (item.isGoal) {
                return 0;
            }
            if (item.isStats) {
                return 1;
            }
            if (item.user.getWeeklyShotCount() == 0) {
                return 2;
            }
            return 3;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            // Each type inflates its own layout; type 3, and any other value, falls through to the
            // score row.
            if (viewType == 4) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_no_followers, parent, false);
                return new AddFollowerViewHolder(view);
            }
            if (viewType == 5) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_member, parent, false);
                return new AddMemberViewHolder(view);
            }
            if (viewType == 0) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_goal, parent, false);
                return new GoalViewHolder(view);
            }
            if (viewType == 1) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_stats, parent, false);
                return new StatsViewHolder(view);
            }
            if (viewType == 2) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_inactive, parent, false);
                return new UserViewHolder(view);
            }
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false);
            return new ScoreViewHolder(view);
        }
    }

    /**
     * Orders by weekly shot count, highest first. Users tied at zero are ordered by username
     * ascending; other ties return 0, and since Collections.sort is stable they keep their
     * incoming order.
     */
    public class ShotsComparator implements Comparator<User> {
        @Override
        public int compare(User a, User b) {
            if (a.getWeeklyShotCount() > b.getWeeklyShotCount()) {
                return - 1;
            }
            if (a.getWeeklyShotCount() < b.getWeeklyShotCount()) {
                return 1;
            }
            if (a.getWeeklyShotCount() == 0 && b.getWeeklyShotCount() == 0) {
                if (a.getUsername().compareTo(b.getUsername()) > 0) {
                    return 1;
                }
                return -1;
            }
            return 0;
        }
    }

    /**
     * Same ordering as ShotsComparator but on weekly score; setUsers picks it when sortType is
     * "SCORE".
     */
    public class ScoreComparator implements Comparator<User> {
        @Override
        public int compare(User a, User b) {
            if (a.getWeeklyScore() > b.getWeeklyScore()) {
                return - 1;
            }
            if (a.getWeeklyScore() < b.getWeeklyScore()) {
                return 1;
            }
            if (a.getWeeklyScore() == 0 && b.getWeeklyScore() == 0) {
                if (a.getUsername().compareTo(b.getUsername()) > 0) {
                    return 1;
                }
                return -1;
            }
            return 0;
        }
    }

    /**
     * Does nothing without a root view or activity, so calls before onCreateView or after detach
     * only update rows. Otherwise it stops the refresh spinner and tells the adapter the rows
     * changed, both on the UI thread.
     */
    private void refreshUi(View rootView) {
        Activity activity = getActivity();
        if (rootView != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (swipeRefresh != null) {
                        swipeRefresh.setRefreshing(false);
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Has to be called before setUsers for group mode, since setUsers reads group to choose which
     * rows to build.
     */
    public void setGroup(Group group) {
        this.group = group;
    }

    /**
     * Rebuilds rows from users and refreshes the list; users is sorted in place. Example with a
     * group whose isAdmin is true, a goal, and users sorted by shots as A 12, B 5, C 0: the rows
     * are goal, stats, A (rank 1), B (rank 2), add row, C (rank 3).
     */
    public void setUsers(ArrayList<User> users, String sortType) {
        rows.clear();
        boolean hasInactive;
        if (group == null) {
            int size = users.size();
            // In following mode the list counts as empty when it has no users or only the current
            // account. In that case the empty-state row is added and no add row is placed, and a
            // lone self row still follows the empty row.
            boolean isOnlySelf = size == 1 && users.get(0).getPk() == Account.current().getUserPk();
            hasInactive = size != 0 && !isOnlySelf;
            if (!hasInactive) {
                // Nobody else is followed: show the row for finding users
                ListItem emptyItem = new ListItem();
                emptyItem.isEmpty = true;
                rows.add(emptyItem);
            }
        } else {
            // In group mode the add row is placed only when group.isAdmin() is true, and the stats
            // row is always added.
            hasInactive = group.isAdmin();
            if (group.getGoal() != null) {
                ListItem goalItem = new ListItem();
                goalItem.isGoal = true;
                rows.add(goalItem);
            } // Not else

            ListItem statsItem = new ListItem();
            statsItem.isStats = true;
            rows.add(statsItem);
        }

        // Any other sortType leaves users in the order given.
        if (sortType.equals("SHOTS")) {
            Collections.sort(users, new ShotsComparator());
        } else if (sortType.equals("SCORE")) {
            Collections.sort(users, new ScoreComparator());
        }

        // hasInactive now means an add row is still to be placed; it is cleared once placed, so
        // there is at most one.
        for (int i = 0; i < users.size(); i++) {
            final User user = users.get(i);
            // The add row goes before the first user without shots, or at the end
            if (user.getWeeklyShotCount() == 0) {
                if (hasInactive) {
                    ListItem inactive = new ListItem();
                    inactive.isInactiveHeader = true;
                    rows.add(inactive);
                    hasInactive = false;
                }
            }
            ListItem item = new ListItem();
            item.user = user;
            // Rank counts users only, so it is i + 1 even when flag rows were added ahead of this
            // one.
            item.position = i + 1;
            rows.add(item);
        }

        // No user had zero shots, so the pending add row goes last.
        if (hasInactive) {
            ListItem inactive = new ListItem();
            inactive.isInactiveHeader = true;
            rows.add(inactive);
        }

        // getView() is null before onCreateView; in that case refreshUi skips the notify, and the
        // new rows are read when the adapter is created.
        refreshUi(getView());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_users, container, false);
        usersList = (RecyclerView) rootView.findViewById(R.id.users_list);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.container_swipe);
        swipeRefresh.setOnRefreshListener(this);
        // A pull of 200 dp, converted to pixels, is needed before a refresh triggers.
        swipeRefresh.setDistanceToTriggerSync(Utilities.dpToPxInt(200f));

        adapter = new UsersAdapter();
        // A grid with one span lays the rows out as a single column.
        usersList.setLayoutManager(new GridLayoutManager(getContext(), 1));
        usersList.setAdapter(adapter);
        refreshUi(rootView);

        TextView dateStart = (TextView) rootView.findViewById(R.id.date_start);
        TextView dateEnd = (TextView) rootView.findViewById(R.id.date_end);
        Calendar calendar = Calendar.getInstance();
        // Sets the week range for the header. Where the week starts on Sunday (1), this picks 1 +
        // 1 = 2, the Monday of the current week, and the end date is seven days later.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek() + 1);
        dateStart.setText(Utilities.dateFormat.format(calendar.getTime()));
        calendar.add(Calendar.DATE, 7);
        dateEnd.setText(Utilities.dateFormat.format(calendar.getTime()));

        return rootView;
    }

    @Override
    public void onRefresh() {
        Logger.logDebug(tag, "On Refresh!");
        // The spinner is stopped only by refreshUi, which runs when setUsers is next called.
        swipeRefresh.setRefreshing(true);
        SocialManager.getInstance().refresh(true);
    }
}
