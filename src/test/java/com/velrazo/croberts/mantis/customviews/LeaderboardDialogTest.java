/*
 * Tests the leaderboard button and dialog on the spider page of a reviewed drill. Each test starts
 * a local BackendServer and signs up an account with BackendStandIn, then stops the server
 * afterwards. review() writes a session into Prefs under "session_obj" and opens
 * ReviewSessionActivity on it, and spiderPage() finds the ShotSpiderFragment among that screen's
 * child pages. The test checks that nine shots hide the button and ten show it. It then checks
 * that an empty submit is refused with a toast, and that a named submit closes the dialog and
 * sends an entry to "lead/api.jsp".
 */
package com.velrazo.croberts.mantis.customviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.velrazo.croberts.mantis.BackendStandIn;
import com.velrazo.croberts.mantis.activities.ReviewSessionActivity;
import com.velrazo.croberts.mantis.fragments.ShotSpiderFragment;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.RecoilShot;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Prefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import server.BackendServer;

/** A leaderboard account puts a reviewed drill of ten shots on the leaderboard from its spider page. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardDialogTest {
    /**
     * Both fields are set before each test; the server has to be stopped after it so the next test
     * can start its own.
     */
    private BackendServer server;
    private Account account;

    @Before
    public void leaderboardAccount() throws Exception {
        server = BackendStandIn.start();
        account = BackendStandIn.signUp(server, "leaderboard_gail");
    }

    @After
    public void stopStandIn() {
        BackendStandIn.stop(server);
    }

    /** The user's pistol session of the benchmark drill, opened from another phone's copy. */
    private ReviewSessionActivity review(int shots) {
        Session session = Session.forGunType(0);
        session.drillId = 1;
        // Ties the session to the signed-up account, whose name is what the sent entry must carry
        // in "b".
        session.userPk = account.getUserPk();
        for (int i = 0; i < shots; i++) {
            RecoilShot shot = new RecoilShot();
            // One list of 100 equal values is shared by reference by pitch, yaw, absolutePitch and
            // absoluteRoll.
            shot.pitch = new ArrayList<>(Collections.nCopies(100, 0.1f));
            shot.yaw = shot.absolutePitch = shot.absoluteRoll = shot.pitch;
            // Scores run 80, 81, … so ten shots give 80 to 89, whose mean 84.5 is the score
            // checked at the end.
            shot.score = 80 + i;
            shot.timeStamp = new Date();
            session.addShot(shot);
        }
        // The average is computed before toJson so the stored JSON already carries it.
        session.computeAverage();
        Prefs.putString("session_obj", session.toJson().toString());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReviewSessionActivity.class).putExtra("is_groups", true);
        ReviewSessionActivity screen = Robolectric.buildActivity(ReviewSessionActivity.class, intent).setup().get();
        // Lets the fragment work queued during setup run before the pages are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static View spiderPage(ReviewSessionActivity screen) {
        // The pages are children of the fragment in screens_container, not of the activity's own
        // fragment manager.
        Fragment screens = screen.getSupportFragmentManager().findFragmentById(R.id.screens_container);
        for (Fragment page : screens.getChildFragmentManager().getFragments()) {
            if (page instanceof ShotSpiderFragment) return page.getView();
        }
        // Fails the test outright when no spider page was built.
        throw new AssertionError("no spider page");
    }

    @Test
    public void reviewedDrillIsRankedAndANamelessEntryIsRefused() throws Exception {
        // Nine shots keep the button gone, so ten is the smallest drill that may be ranked.
        assertEquals("fewer than ten shots", View.GONE, spiderPage(review(9)).findViewById(R.id.button_leaderboard).getVisibility());

        View spider = spiderPage(review(10));
        View button = spider.findViewById(R.id.button_leaderboard);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The click opened a dialog, so the latest dialog is the leaderboard one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_submit).performClick();
        // Waits until a toast exists before reading it, rather than reading it right after the
        // click.
        BackendStandIn.await("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("a name and an account are needed", ShadowToast.getTextOfLatestToast());
        // A refused submit leaves the dialog open so a name can still be typed.
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.input_name)).setText("Gail \u2605");
        ((EditText) dialog.findViewById(R.id.input_subtitle)).setText("Range #3");
        dialog.findViewById(R.id.button_submit).performClick();
        // A successful submit closes the dialog, so its closing is what the test waits for before
        // reading the server.
        BackendStandIn.await("the ranking", () -> !dialog.isShowing());
        // The most recent body received on that path is the entry this submit sent.
        List<JSONObject> sent = server.received("lead/api.jsp");
        JSONObject entry = sent.get(sent.size() - 1);
        assertEquals("leaderboard_gail", entry.getString("b"));
        // U+2605 must arrive as the six literal characters backslash, u, 2, 6, 0, 5, not as the
        // star itself.
        assertEquals("non-Latin letters are sent escaped", "Gail \\u2605", entry.getString("n"));
        assertEquals("Range #3", entry.getString("t"));
        assertEquals(1, entry.getInt("drill_id"));
        assertEquals(10, entry.getInt("shot_count"));
        // Mean of the ten scores 80..89: (80 + 89) / 2 = 84.5.
        assertEquals(84.5, entry.getDouble("s"), 1e-6);
    }
}
