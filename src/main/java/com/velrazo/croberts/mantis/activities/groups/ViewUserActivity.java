/*
 * Shows another user's profile (name, picture, account creation date) above a one-column list
 * holding an optional description row, a stats row, and either the user's sessions or a
 * placeholder. The user comes from the launching intent or saved state, and a non-zero group key
 * is resolved through SocialManager. onCreate shows what it already has, then refetches the
 * profile; refreshItems rebuilds the shared items list that SessionAdapter reads directly.
 * onResume sets up the action button: removal from the group for group admins, hidden for other
 * group members, and unfollow when there is no group. Tapping a session saves it as JSON in Prefs
 * and opens ReviewSessionActivity.
 */
package com.velrazo.croberts.mantis.activities.groups;

import android.app.AlertDialog;
import android.content.Intent;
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
import com.velrazo.croberts.mantis.activities.ReviewSessionActivity;
import com.velrazo.croberts.mantis.customviews.SpiderView;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.session.SessionStore;
import com.velrazo.croberts.mantis.archery.ArcherySession;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunSession;
import com.velrazo.croberts.mantis.analysis.goal.Group;
import com.velrazo.croberts.mantis.analysis.goal.SocialManager;
import com.velrazo.croberts.mantis.analysis.goal.User;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;
import com.velrazo.croberts.mantis.util.ThemeColors;
import com.velrazo.croberts.mantis.util.Utilities;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ViewUserActivity extends MantisBaseActivity
{
    private String logTag = "ViewUserActivity";
    /**
     * Replaced by the first user from fetchProfile once it succeeds, so adapter bindings and
     * button actions use the refreshed object after that point.
     */
    private User user;
    /**
     * Stays null when the screen was opened without a group key; onResume uses that to choose
     * unfollow over group removal.
     */
    private Group group;

    private TextView userName;
    private ImageView userPicture;
    private TextView removeButton;

    private View loadingView;
    /**
     * The adapter has no data of its own; it reads items, and items only changes inside
     * refreshItems, which then calls notifyDataSetChanged.
     */
    private SessionAdapter adapter = new SessionAdapter();
    private ArrayList<ListItem> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_view_user);

        int groupId;

        // A fresh launch reads the intent, while a recreated activity reads what
        // onSaveInstanceState stored under the same keys.
        if(savedInstanceState == null)
        {
            Intent intent = getIntent();
            user = intent.getParcelableExtra("user");
            // A key of 0 means no group, so the lookup below is skipped and group stays null.
            groupId = intent.getIntExtra("group_id", 0);
        }
        else
        {
            user = savedInstanceState.getParcelable("user");
            groupId = savedInstanceState.getInt("group_id", 0);
        }

        if(groupId != 0)
            group = SocialManager.getInstance().findGroup(groupId);

        // Without a user nothing below can run, because almost every later line dereferences user;
        // the return stops onCreate right after finish.
        if(user == null)
        {
            finish();
            return;
        }

        Logger.logDebug(logTag, "User has "+user.getSessions().size() + " sessions to work with");

        findViewById(R.id.button_back)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        finish();
                    }
                });

        userName = findViewById(R.id.user_name);
        userPicture = findViewById(R.id.user_picture);
        removeButton = findViewById(R.id.button_remove);

        TextView dateCreated = findViewById(R.id.text_date_created);
        // Visible until refreshItems runs, which happens only after fetchProfile reports success
        // or error.
        loadingView = findViewById(R.id.loadingView);

        RecyclerView gridView = findViewById(R.id.list_sessions);
        gridView.setAdapter(adapter);
        // A span count of 1 makes the grid behave like a plain vertical list.
        gridView.setLayoutManager(new GridLayoutManager(this, 1));

        // A missing date or a formatting exception leaves the date label with whatever text the
        // layout gives it; errors are logged, not shown.
        if(user.getDateAccountCreated() != null)
        {
            try
            {
                dateCreated.setText(Utilities.dateFormat.format(user.getDateAccountCreated()));
            }
            catch(Exception e)
            {
                Logger.logError(logTag, e+"", e);
            }
        }

        userName.setText(user.getUsername());
        if(user.hasProfilePic())
        {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(user.getProfilePicUrl(), userPicture);
        }
        else
        {
            userPicture.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.logo_small));
        }

        // The list stays empty until this callback fires; both outcomes post to runOnUiThread so
        // that all view and adapter changes happen on the main thread.
        user.fetchProfile(new User.UserListCallback() {
            @Override
            public void onSuccess(final ArrayList<User> userList)
            {
                // An empty result keeps the user received from the intent, so the list is still
                // built from that data.
                if(userList.size() > 0)
                {
                    // The admin flag is read before the swap and copied onto the fetched user,
                    // because it would otherwise take whatever the fetched object carries.
                    final boolean isAdmin = user.isAdmin();
                    user = userList.get(0);
                    user.setAdmin(isAdmin);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        refreshItems();
                    }
                });
            }

            @Override
            public void onError(final String error)
            {
                Logger.logDebug(logTag, "Error: "+error);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        // On error the list is still built from the user already held, so the
                        // loading view goes away and the screen stays usable beside the toast.
                        refreshItems();
                        Utilities.showToast(error);
                    }
                });
            }
        });

    }

    /**
     * Row order is description (only when non-empty), stats, then either one placeholder or one
     * row per session. Example: description "hi" with 2 sessions gives 4 items, namely
     * description, stats, session, session; no description and no sessions gives 2 items, stats
     * and placeholder.
     */
    private void refreshItems()
    {
        // Hidden here rather than in the callbacks, so both the success and error paths clear it.
        loadingView.setVisibility(View.GONE);
        items.clear();

        if(user.getDescription().length() > 0)
        {
            ListItem temp = new ListItem();
            temp.isDescriptionItem = true;
            items.add(temp);
        }

        ListItem temp = new ListItem();
        temp.isStatsItem = true;
        items.add(temp);

        if(user.getSessions().size() == 0)
        {
            temp = new ListItem();
            temp.isEmptyItem = true;
            items.add(temp);
        }
        else
        {
            for(Session session : user.getSessions())
            {
                temp = new ListItem();
                temp.session = session;
                items.add(temp);
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // Home finishes the activity and then still falls through to the superclass call,
            // whose result is returned.
            case android.R.id.home:
            {
                finish();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Visibility is reset on every resume because the non-admin branch hides the button.
        removeButton.setVisibility(View.VISIBLE);

        if(group != null)
        {
            // Only a group admin gets a working remove action; the button text and listener are
            // set again on each resume.
            if(group.isAdmin())
            {
                removeButton.setText(getString(R.string.remove));
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        // A confirmation dialog appears only when the admin is removing
                        // themselves, that is, when the current account's key equals the viewed
                        // user's key; any other member is removed at once with no prompt.
                        if(Account.current().getUserPk() == user.getPk())
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ViewUserActivity.this);
                            LayoutInflater inflater = getLayoutInflater();
                            View customView = inflater.inflate(R.layout.view_simple_decision, null);
                            customView.setBackgroundColor(ThemeColors.getGrayOrDefaultColor());

                            // The dialog is shown first and kept in a final local so that both
                            // button listeners below can dismiss it.
                            final AlertDialog dialog = builder.setView(customView).show();

                            ((TextView) customView.findViewById(R.id.text_message)).setText(Utilities.getStringResource(R.string.are_you_sure_leave));

                            customView.findViewById(R.id.button_accept).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view)
                                {
                                    dialog.dismiss();
                                    removeUserFromGroup();
                                }
                            });

                            customView.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view)
                                {
                                    dialog.dismiss();
                                }
                            });
                        }
                        else
                        {
                            removeUserFromGroup();
                        }
                    }
                });
            }
            else
            {
                // Group members who are not admins cannot act, so the button is hidden and its
                // listener cleared.
                removeButton.setVisibility(View.GONE);
                removeButton.setOnClickListener(null);
            }
        }
        else
        {
            // With no group, the button unfollows the user and the screen closes on success; an
            // error keeps the screen open and shows a toast.
            removeButton.setText(getString(R.string.unfollow));
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    user.unfollow(new User.ActionCallback() {
                        @Override
                        public void onSuccess()
                        {
                            // SocialManager's following data is updated from the callback thread
                            // before the screen is closed on the UI thread.
                            SocialManager.getInstance().removeFollowing(user);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    finish();
                                }
                            });
                        }

                        @Override
                        public void onError(final String error)
                        {
                            Logger.logDebug(logTag, "Error: "+error);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    Utilities.showToast(error);
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Reached only from the admin branch of onResume, where group has already been checked for
     * null.
     */
    private void removeUserFromGroup()
    {
        group.removeMember(user, false, new Group.ActionCallback() {
            @Override
            public void onSuccess()
            {
                // SocialManager is told through updateGroupOwner with this group's key and the
                // removed user before the screen closes.
                SocialManager.getInstance().updateGroupOwner(group.getGroupPk(), user);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }

            @Override
            public void onError(final String error) {
                Logger.logDebug(logTag, "Error: " + error);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utilities.showToast(error);
                    }
                });
            }
        });
    }

    /**
     * Only the group key is saved, not the group itself; onCreate looks it up again, and if no
     * group was set the restored screen reads 0 and stays in unfollow mode.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(user != null)
            outState.putParcelable("user", user);

        if(group != null)
            outState.putInt("group_id", group.getGroupPk());
    }

    public class SessionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        // 0 = stats, 1 = description, 2 = no sessions, 3 = session
        @Override
        public int getItemViewType(int position)
        {
            // The flags are checked in a fixed order; refreshItems sets at most one flag per item,
            // and session rows set none, which is why they fall through to 3.
            ListItem item = items.get(position);

            if(item.isStatsItem)
                return 0;
            else if(item.isDescriptionItem)
                return 1;
            else if(item.isEmptyItem)
                return 2;

            return 3;
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Each view type maps to its own layout and holder class, and onBindViewHolder casts
            // the holder according to the same type numbers.
            if(viewType == 0)
            {
                View v = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_user_stats, parent, false);

                return new StatsViewHolder(v);
            }
            else if(viewType == 1)
            {
                View v = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_user_description, parent, false);

                return new DescriptionViewHolder(v);
            }
            else if(viewType == 2)
            {
                View v = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_no_user_sessions, parent, false);
                return new EmptyViewHolder(v);
            }
            else
            {
                View v = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_history_spider, parent, false);
                SessionViewHolder s = new SessionViewHolder(v);
                return s;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            final ListItem item = items.get(position);
            // Type 2, the no-sessions placeholder, is a static layout, so nothing is bound for it.
            if(getItemViewType(position) == 0)
            {
                ((StatsViewHolder) holder).bind();
            }
            else if(getItemViewType(position) == 1)
            {
                ((DescriptionViewHolder) holder).bind();
            }
            else if(getItemViewType(position) == 3)
            {
                SessionViewHolder temp = (SessionViewHolder) holder;
                temp.bind(item.session);
            }
        }

        /**
         * Shows total and weekly session, shot and average figures read straight from the
         * activity's current user.
         */
        public class StatsViewHolder extends RecyclerView.ViewHolder
        {
            private TextView totalSessionsLabel;
            private TextView weeklySessionsLabel;
            private TextView weeklyShotsLabel;
            private TextView totalShotsLabel;
            private TextView totalAverageLabel;
            private TextView weeklyAverageLabel;
            private View weeklyView;

            public StatsViewHolder(View v)
            {
                super(v);

                totalShotsLabel = v.findViewById(R.id.label_total_shots);
                totalSessionsLabel = v.findViewById(R.id.label_total_sessions);
                totalAverageLabel = v.findViewById(R.id.label_total_average);
                weeklyShotsLabel = v.findViewById(R.id.label_weekly_shots);
                weeklySessionsLabel = v.findViewById(R.id.label_weekly_sessions);
                weeklyAverageLabel = v.findViewById(R.id.label_weekly_average);
                weeklyView = v.findViewById(R.id.view_weekly);
                // The daily section of this shared layout is always hidden on this screen.
                v.findViewById(R.id.view_daily).setVisibility(View.GONE);
            }

            public void bind()
            {
                totalSessionsLabel.setText(""+user.getSessionCount());
                totalShotsLabel.setText(""+user.getShotCount());
                // Averages are shown with one decimal place, for example 7.46 becomes "7.5", using
                // the device's default locale for the decimal separator.
                totalAverageLabel.setText(String.format("%.1f", user.getAverageScore()));

                weeklySessionsLabel.setText(""+user.getWeeklySessionCount());
                weeklyShotsLabel.setText(""+user.getWeeklyShotCount());
                weeklyAverageLabel.setText(String.format("%.1f", user.getWeeklyAverageScore()));

                // The weekly block is hidden when the user has no shots this week, even though its
                // labels were filled in above.
                if(user.getWeeklyShotCount() == 0)
                    weeklyView.setVisibility(View.GONE);
                else
                    weeklyView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Shows the user's description; it is only created when refreshItems added a description
         * row.
         */
        public class DescriptionViewHolder extends RecyclerView.ViewHolder
        {
            private TextView descriptionText;

            public DescriptionViewHolder(View v)
            {
                super(v);

                descriptionText = v.findViewById(R.id.description);
            }

            public void bind()
            {
                descriptionText.setText(user.getDescription());
            }
        }

        /**
         * Holds the static placeholder shown when the user has no sessions.
         */
        public class EmptyViewHolder extends RecyclerView.ViewHolder
        {
            public EmptyViewHolder(View v)
            {
                super(v);
            }
        }

        /**
         * Binds one session row; holders are recycled, so every bind sets the spider chart's
         * visibility and replaces the click listener for the current session.
         */
        public class SessionViewHolder extends RecyclerView.ViewHolder
        {
            private TextView score;
            private TextView dateCompleted;
            private TextView drillName;
            private SpiderView spiderView;

            public SessionViewHolder(View v)
            {
                super(v);

                this.drillName = v.findViewById(R.id.drill_name);
                this.dateCompleted = v.findViewById(R.id.text_date_completed);
                this.score = v.findViewById(R.id.session_score);
                this.spiderView = v.findViewById(R.id.spiderView);
            }

            public void bind(final Session session)
            {
                // Only SessionStore sessions get a spider chart and a drill name; tapping the
                // chart does the same thing as tapping the row.
                if(session instanceof SessionStore)
                {
                    spiderView.setVisibility(View.VISIBLE);
                    spiderView.listener = new SpiderView.OnChartTapListener() {
                        @Override
                        public void onChartTap(String name)
                        {
                            // The session is passed through Prefs as JSON under session_obj, while
                            // the intent carries only the is_groups flag and the username.
                            Prefs.putString("session_obj", session.toJson().toString());
                            Intent intent = new Intent(ViewUserActivity.this, ReviewSessionActivity.class);
                            intent.putExtra("is_groups", true);
                            intent.putExtra("username", user.getUsername());
                            startActivity(intent);
                        }
                    };
                    spiderView.setSession(session);
                    // A session with no drill name is labelled as open training.
                    if(session.drillName == null)
                        drillName.setText("Open Training");
                    else
                        drillName.setText(session.drillName);
                }
                else
                {
                    // The chart is hidden explicitly because a recycled holder may still show it
                    // from an earlier SessionStore binding.
                    spiderView.setVisibility(View.GONE);
                    if(session instanceof ShotgunSession)
                    {
                        int shotCount = session.getShotCount();
                        // The singular form is used only for exactly one shot, so 1 gives "(1
                        // Shot)" while 0 and 3 give "(0 Shots)" and "(3 Shots)".
                        String temp = shotCount > 1 ? "Shots" : "Shot";
                        temp =  getString(ShotgunSession.getNameResId(((ShotgunSession)session).sportType))
                                + " (" + shotCount + " " + temp + ")";
                        drillName.setText(temp);
                    }
                    else if(session instanceof ArcherySession)
                    {
                        // A gunType of 4 is labelled recurve and any other value compound; the
                        // plural resource then selects its form from the shot count.
                        String temp = session.gunType == 4 ? getString(R.string.recurve)
                                : getString(R.string.compound);
                        drillName.setText(getResources().getQuantityString(R.plurals.number_shots,
                                session.getShotCount(), temp, session.getShotCount()));
                    }
                }

                // Set again on every bind so that a recycled row opens the session it shows now,
                // not the one it showed before.
                this.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        Prefs.putString("session_obj", session.toJson().toString());
                        Intent intent = new Intent(ViewUserActivity.this, ReviewSessionActivity.class);
                        intent.putExtra("is_groups", true);
                        intent.putExtra("username", user.getUsername());
                        startActivity(intent);
                    }
                });

                // Stays empty if formatting the timestamp throws, so the date label is blanked
                // rather than left with old text.
                String dateTime = "";

                try
                {
                    dateTime = Utilities.dateTimeFormat.format(session.timeStamp);
                }
                catch(Exception e) {}

                // The integer part is optional, so 0.5 shows as ".5" and 7.26 shows as "7.3".
                DecimalFormat df = new DecimalFormat("#.0");
                score.setText(df.format(session.averageScore));
                dateCompleted.setText(dateTime);
            }
        }
    }

    /**
     * One row of the list; a row has either exactly one flag set, or no flags and a session.
     */
    private class ListItem
    {
        private boolean isStatsItem;
        private boolean isDescriptionItem;
        private boolean isEmptyItem;
        private Session session;
    }
}
