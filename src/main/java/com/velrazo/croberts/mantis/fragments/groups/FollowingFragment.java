/*
 * Shows the users the current account follows and a follower count, kept in step with
 * SocialManager while the screen is in the foreground. onResume registers this fragment as a
 * listener and at once replays the current following and followers lists, and onPause unregisters
 * it. Following updates go to the child UsersFragment, sorted by shots. Both lists also set
 * plural-aware count labels, which open the full following or followers screens when tapped.
 */
package com.velrazo.croberts.mantis.fragments.groups;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velrazo.croberts.mantis.activities.groups.FollowersActivity;
import com.velrazo.croberts.mantis.activities.groups.FollowingActivity;
import com.velrazo.croberts.mantis.analysis.goal.Group;
import com.velrazo.croberts.mantis.analysis.goal.SocialManager;
import com.velrazo.croberts.mantis.analysis.goal.User;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

public class FollowingFragment extends Fragment implements SocialManager.SocialListener {

    /**
     * Child list found by id in the inflated layout; onFollowingChanged writes into it, so it has
     * to be in place before the first update replayed in onResume.
     */
    private UsersFragment usersFragment;
    private TextView followingCount;
    private TextView followersCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_following, container, false);

        followingCount = (TextView) view.findViewById(R.id.text_following);
        followersCount = (TextView) view.findViewById(R.id.text_followers);
        followersCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FollowersActivity.class);
                startActivity(intent);
            }
        });
        followingCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FollowingActivity.class);
                startActivity(intent);
            }
        });

        usersFragment = (UsersFragment) getChildFragmentManager()
                .findFragmentById(R.id.container_users);

        return view;
    }

    /**
     * Listener callbacks for data this screen does not show are left empty.
     */
    @Override
    public void onRefresh() { }

    private String tag = "FollowingFragment";

    @Override
    public void onFollowingChanged(final ArrayList<User> following) {
        // Updates can arrive after the fragment is detached, so this returns before touching the
        // child fragment or resources.
        if (!isAdded()) {
            return;
        }
        Logger.logDebug(tag, "We are setting " + following.size() + " following");
        Activity activity = getActivity();
        if (activity != null) {
            // Views are touched only inside runOnUiThread, so this method can be called from any
            // thread; on the main thread the runnable runs at once.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // setUsers sorts this list in place by weekly shot count, so the list object
                    // passed in here is reordered.
                    usersFragment.setUsers(following, "SHOTS");
                    int numFollowing = following.size();
                    try {
                        // getResources throws IllegalStateException once the fragment is detached,
                        // which can happen between posting and running; the error is logged and
                        // the label is left unchanged.
                        String formatStr = getResources().getQuantityString(R.plurals.following_count, numFollowing, numFollowing);
                        followingCount.setText(formatStr);
                    } catch (IllegalStateException e) {
                        Logger.logError(tag, e + "", e);
                    }
                }
            });
        }
    }

    @Override
    public void onFollowRequestsChanged(ArrayList<User> requests) {}

    @Override
    public void onGroupsChanged(ArrayList<Group> groups) {}

    @Override
    public void onFollowersChanged(final ArrayList<User> followers) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no followers the label is made INVISIBLE rather than GONE, so it keeps its
                // space in the layout; a later non-empty update makes it visible again.
                if (followers.size() == 0) {
                    followersCount.setVisibility(View.INVISIBLE);
                } else {
                    try {
                        String formatStr = getResources().getQuantityString(R.plurals.followers_count, followers.size(), followers.size());
                        followersCount.setVisibility(View.VISIBLE);
                        followersCount.setText(formatStr);
                    } catch (IllegalStateException e) {
                        Logger.logError(tag, e + "", e);
                    }
                }
            }
        });
    }

    @Override
    public void onGroupUpdated(Group group) {
    }

    @Override
    public void onResume() {
        // Registers for updates, then replays the current lists so the counts and list fill at
        // once. The listener is removed again in onPause.
        super.onResume();
        SocialManager socialManager = SocialManager.getInstance();
        socialManager.addListener(this);
        onFollowingChanged(socialManager.getFollowing());
        onFollowersChanged(socialManager.getFollowers());
    }

    @Override
    public void onPause() {
        super.onPause();
        SocialManager.getInstance().removeListener(this);
    }
}
