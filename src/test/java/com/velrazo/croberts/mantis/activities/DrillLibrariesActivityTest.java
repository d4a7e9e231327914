/*
 * Checks the three pages of the drill libraries screen against a local BackendServer. Setup seeds
 * that server with three sessions by one user: one for drill 13 and two for drill 7. The first
 * page lists all drills, the second fills from the server's popular-drills answer, and the third
 * groups recent drills under their categories. Pages are fragments looked up by the tag the
 * pager's adapter gives them. A tap on a popular row removes or restores that drill in the user's
 * DrillLibrary and dims or brightens the row.
 */
package com.velrazo.croberts.mantis.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.velrazo.croberts.mantis.BackendStandIn;
import com.velrazo.croberts.mantis.fragments.DrillLibraryFragment;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.DrillLibrary;
import com.velrazo.croberts.mantis.shotgun.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.BackendServer;

/** The drill libraries: all drills, the popular ones from get-popular-drills, and the recent ones by category. */
@RunWith(RobolectricTestRunner.class)
public class DrillLibrariesActivityTest {
    private BackendServer server;

    @Before
    public void sessionsOnTheServer() throws Exception {
        server = BackendStandIn.start();
        Account account = BackendStandIn.signUp(server, "frank");
        JSONArray sessions = new JSONArray();
        // Drill 7 gets two sessions and drill 13 one, so a ranking by session count puts drill 7
        // in the first popular row, the row tapped later.
        int[] drills = {13, 7, 7};
        for (int i = 0; i < drills.length; i++) {
            sessions.put(new JSONObject().put("stamp", "s" + i).put("right_handed", true).put("average_score", 80)
                    .put("fire_type", 2).put("gun_type", 0).put("drill_id", drills[i]).put("shots", new JSONArray()));
        }
        BackendStandIn.post(server, "magic-sync/", new JSONObject().put("user_pk", account.getUserPk())
                .put("user_secret_key", account.getUserSecretKey()).put("sessions", sessions));
    }

    @After
    public void stopStandIn() {
        BackendStandIn.stop(server);
    }

    /**
     * Collects the name of each laid-out row in a page's drills list; rows off screen are not
     * children, so callers compare prefixes through subList.
     */
    private static List<String> names(DrillLibraryFragment page) {
        RecyclerView rows = page.getView().findViewById(R.id.drills);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private static DrillLibraryFragment page(DrillLibrariesActivity screen, int index) {
        // FragmentPagerAdapter tags each page fragment as android:switcher:<pager id>:<position>,
        // which lets a page be found without a reference from the adapter.
        return (DrillLibraryFragment) screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.libraries + ":" + index);
    }

    @Test
    public void popularDrillsComeFromTheServerAndRecentOnesUnderTheirCategories() {
        DrillLibrariesActivity screen = Robolectric.buildActivity(DrillLibrariesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Open Training", "Benchmark"), names(page(screen, 0)).subList(0, 2));
        // The popular page fills only after the server answers, so the test waits until it has
        // rows.
        BackendStandIn.await("the popular drills", () -> names(page(screen, 1)).size() > 0);
        assertEquals("most sessions first", List.of("Reload Drill 1", "Double Tap"), names(page(screen, 1)));

        ((ViewPager) screen.findViewById(R.id.libraries)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Warm-up", "Open Training", "Benchmark", "Mobility"), names(page(screen, 2)).subList(0, 4));

        // A tapped drill leaves the user's library and comes back on the next tap.
        RecyclerView popular = page(screen, 1).getView().findViewById(R.id.drills);
        View row = popular.getChildAt(0);
        // A drill that is in the library draws at full alpha.
        assertEquals(1f, row.findViewById(R.id.container).getAlpha(), 0);
        row.performClick();
        assertFalse(DrillLibrary.getInstance().containsDrill(7));
        // The dimmed alpha only shows after a second of clock time, so the clock is advanced
        // before the row at the same position is read again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0.4f, popular.getChildAt(0).findViewById(R.id.container).getAlpha(), 0);
        // The second tap on the same row puts drill 7 back in the library.
        popular.getChildAt(0).performClick();
        assertTrue(DrillLibrary.getInstance().containsDrill(7));
    }
}
