package com.velrazo.croberts.mantis.activities.groups;

import com.velrazo.croberts.mantis.analysis.goal.SocialManager;
import com.velrazo.croberts.mantis.analysis.goal.User;

import java.util.ArrayList;

/**
 * Lists the users the current user follows, from SocialManager: the followers screen, whose rows
 * here unfollow. Followed users are never flagged, so no row offers follow-back.
 */
public class FollowingActivity extends FollowersActivity {

    @Override
    protected ArrayList<User> users() {
        return SocialManager.getInstance().getFollowing();
    }

    @Override
    protected void remove(User user, User.ActionCallback callback) {
        user.unfollow(callback);
    }
}
