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

/**
 * Lists the users the current user follows, from SocialManager. Every row has an unfollow action.
 * Counterpart of FollowersActivity, with the same layouts.
 */
public class FollowingActivity extends MantisBaseActivity {

    private String tag = "FollowingActivity";
    /**
     * The adapter keeps no copy of its own. Its count and rows come straight from SocialManager's
     * following list on each call.
     */
    private FollowingAdapter followingAdapter = new FollowingAdapter();

    public class FollowingAdapter extends RecyclerView.Adapter<FollowingAdapter.FollowingViewHolder> {

        public class FollowingViewHolder extends RecyclerView.ViewHolder {

            private TextView nameView;
            private ImageView removeView;
            private TextView followView;

            public FollowingViewHolder(final View view) {
                super(view);
                nameView = (TextView) view.findViewById(R.id.user_name);
                removeView = (ImageView) view.findViewById(R.id.button_remove);
                followView = (TextView) view.findViewById(R.id.button_follow);
            }

            public void bind(final User user, final int position) {
                nameView.setText(user.getUsername());
                removeView.setColorFilter(ContextCompat.getColor(FollowingActivity.this, R.color.gray), PorterDuff.Mode.MULTIPLY);

                // Reset on every bind because a recycled row can keep the dim from an earlier tap.
                itemView.setAlpha(1.0f);
                // Every user in this list is already followed.
                followView.setVisibility(View.GONE);

                removeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dims the row while the unfollow runs. onError restores full opacity.
                        itemView.setAlpha(0.4f);
                        user.unfollow(new User.ActionCallback() {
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
                                // unfollow has already removed the user from SocialManager's list.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        followingAdapter.notifyItemRemoved(position);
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
            return SocialManager.getInstance().getFollowing().size();
        }

        @Override
        public void onBindViewHolder(FollowingViewHolder holder, int position) {
            holder.bind(SocialManager.getInstance().getFollowing().get(position), position);
        }

        @Override
        public FollowingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_follower, parent, false);
            return new FollowingViewHolder(view);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_followers);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        RecyclerView followingList = (RecyclerView) findViewById(R.id.followers_list);
        followingList.setLayoutManager(new GridLayoutManager(this, 1));
        followingList.setAdapter(followingAdapter);

        findViewById(R.id.manage_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FollowingActivity.this, ManageProfileActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
