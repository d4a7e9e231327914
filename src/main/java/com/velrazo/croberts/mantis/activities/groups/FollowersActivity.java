/*
 * Lists the people who follow the current user, with a follow action on flagged rows and a remove
 * action on every row. The list is not copied: users() is read from SocialManager on each count
 * and bind. The row actions only tell the adapter what changed at the row's current position.
 * users() and remove() are protected, so a subclass can supply another list and another removal
 * while reusing the rows and callbacks. A button opens ManageProfileActivity.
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
import com.velrazo.croberts.mantis.analysis.goal.SocialManager;
import com.velrazo.croberts.mantis.analysis.goal.User;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

public class FollowersActivity extends MantisBaseActivity {

    private String tag = "FollowersActivity";
    /**
     * Created along with the activity instance, before onCreate runs, and attached to the list in
     * onCreate.
     */
    private FollowersAdapter followersAdapter = new FollowersAdapter();

    public class FollowersAdapter extends RecyclerView.Adapter<FollowersAdapter.FollowerViewHolder> {

        public class FollowerViewHolder extends RecyclerView.ViewHolder {

            private TextView nameView;
            private ImageView removeView;
            private TextView followView;

            public FollowerViewHolder(final View view) {
                super(view);
                nameView = (TextView) view.findViewById(R.id.user_name);
                removeView = (ImageView) view.findViewById(R.id.button_remove);
                followView = (TextView) view.findViewById(R.id.button_follow);
            }

            /**
             * Rows are recycled, so alpha, the follow button's visibility and both click listeners
             * are set again on every bind.
             */
            public void bind(final User user, final int position) {
                nameView.setText(user.getUsername());
                // Tints the remove icon gray by multiplying the gray color with the icon's pixels.
                removeView.setColorFilter(ContextCompat.getColor(FollowersActivity.this, R.color.gray), PorterDuff.Mode.MULTIPLY);

                itemView.setAlpha(1.0f);
                // Only flagged users get a follow button; for everyone else it is hidden.
                if (user.isFlagged()) {
                    followView.setVisibility(View.VISIBLE);
                    followView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            itemView.setAlpha(0.4f);
                            user.follow(new User.FollowCallback() {
                                @Override
                                public void onError(final String message) {
                                    Logger.logDebug(tag, "Error: " + message);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            itemView.setAlpha(1.0f);
                                            Utilities.showToast(message);
                                        }
                                    });
                                }

                                @Override
                                public void onSuccess(final boolean followed) {
                                    // Clearing the flag before the notify means the rebind of this
                                    // row hides its follow button.
                                    user.setFlagged(false);
                                    // True means the follow took effect and is only logged. False
                                    // means it awaits acceptance and also shows the
                                    // pending_following toast.
                                    if (followed) {
                                        Logger.logDebug(tag, user.getUsername() + " is now following you!");
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The row's position is looked up again here, not
                                                // taken from when this row was bound.
                                                int current = getAdapterPosition();
                                                // getAdapterPosition returns NO_POSITION when the
                                                // holder is no longer tied to an item, and then
                                                // there is no row to refresh.
                                                if (current != RecyclerView.NO_POSITION) {
                                                    followersAdapter.notifyItemChanged(current);
                                                }
                                            }
                                        });
                                    } else {
                                        Logger.logDebug(tag, user.getUsername() + " needs to first accept.");
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Same re-lookup as in the other branch. The pending
                                                // toast is shown even when the row is gone.
                                                int current = getAdapterPosition();
                                                if (current != RecyclerView.NO_POSITION) {
                                                    followersAdapter.notifyItemChanged(current);
                                                }
                                                Utilities.showToast(getString(R.string.pending_following));
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                } else {
                    followView.setVisibility(View.GONE);
                }

                // Every row gets a remove action, flagged or not.
                removeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemView.setAlpha(0.4f);
                        // remove() decides which request runs, so a subclass override changes the
                        // removal without touching this handler.
                        remove(user, new User.ActionCallback() {
                            @Override
                            public void onError(final String message) {
                                Logger.logDebug(tag, "Error: " + message);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        itemView.setAlpha(1.0f);
                                        Utilities.showToast(message);
                                    }
                                });
                            }

                            @Override
                            public void onSuccess() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        int current = getAdapterPosition();
                                        if (current != RecyclerView.NO_POSITION) {
                                            // Only the adapter is told that the row went away. The
                                            // count is read again from users(), so the
                                            // SocialManager list has to be one shorter by then for
                                            // the counts to agree.
                                            followersAdapter.notifyItemRemoved(current);
                                        }
                                    }
                                });
                            }
                        });
                    }
                });

            }


        }

        @Override
        public int getItemCount() {
            // Reads SocialManager on each call, so the count reflects the shared list at that
            // moment.
            return users().size();
        }

        @Override
        public void onBindViewHolder(FollowerViewHolder holder, int position) {
            holder.bind(users().get(position), position);
        }

        @Override
        public FollowerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_follower, parent, false);
            return new FollowerViewHolder(view);
        }
    }

    /**
     * The users listed: the followers here, the followed users in FollowingActivity.
     */
    protected ArrayList<User> users() {
        // Returns SocialManager's list, which getItemCount and onBindViewHolder index into
        // directly.
        return SocialManager.getInstance().getFollowers();
    }

    /**
     * A row's remove action: here the follower is removed.
     */
    protected void remove(User user, User.ActionCallback callback) {
        // Sends the removal through User. Its callbacks are not assumed to run on the main thread,
        // which is why the row posts its view changes with runOnUiThread.
        user.removeFollower(callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_followers);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        RecyclerView followersList = (RecyclerView) findViewById(R.id.followers_list);
        followersList.setLayoutManager(new GridLayoutManager(this, 1));
        followersList.setAdapter(followersAdapter);

        // Opens ManageProfileActivity on top of this screen, which stays on the back stack.
        findViewById(R.id.manage_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FollowersActivity.this, ManageProfileActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the screen, and the item still goes on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
