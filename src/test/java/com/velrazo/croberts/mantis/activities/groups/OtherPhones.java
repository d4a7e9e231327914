package com.velrazo.croberts.mantis.activities.groups;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.BackendStandIn;
import com.velrazo.croberts.mantis.activities.MainActivity;
import com.velrazo.croberts.mantis.analysis.goal.SocialManager;
import com.velrazo.croberts.mantis.shotgun.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.BackendServer;

/** Other users of the backend stand-in, each acting from their own phone, and the screens this phone opens. */
final class OtherPhones {
    private final BackendServer server;

    OtherPhones(BackendServer server) {
        this.server = server;
    }

    /** A new account: its user_pk and user_secret_key. */
    JSONObject signUp(String name) throws Exception {
        return BackendStandIn.post(server, "create-user/", new JSONObject().put("username", name)
                .put("password", "secret1").put("email", name + "@example.com"));
    }

    /** A request sent by that user's phone. */
    JSONObject post(JSONObject user, String endpoint, JSONObject body) throws Exception {
        return BackendStandIn.post(server, endpoint, body.put("user_pk", user.getInt("user_pk"))
                .put("user_secret_key", user.getString("user_secret_key")));
    }

    /** Waits until the server has taken the endpoint's count-th request and answered it. */
    void awaitRequest(String endpoint, int count) {
        BackendStandIn.await(endpoint, () -> server.received(endpoint).size() >= count && server.quietFor(50));
    }

    /** Asks SocialManager for a fresh copy of groups and people, as on a new sign-in, and waits for it. */
    void refresh() {
        String[] fetches = {"get-groups", "get-following", "get-followers", "get-follow-requests"};
        int[] before = new int[fetches.length];
        for (int i = 0; i < fetches.length; i++) {
            before[i] = server.received(fetches[i]).size();
        }
        SocialManager.getInstance().refresh(true);
        for (int i = 0; i < fetches.length; i++) {
            awaitRequest(fetches[i], before[i] + 1);
        }
    }

    /** The screen the given one started, built and shown. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** MainActivity with its groups tab tapped; returns the tab's view. */
    static View groupsTab(ActivityController<MainActivity> main) {
        ((RecyclerView) main.get().findViewById(R.id.tabs)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main.get().getSupportFragmentManager().findFragmentByTag("groups").getView();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
