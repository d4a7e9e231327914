/*
 * Tests the simulator link. With AppConfig.SHOW_SIMULATOR_MODE on, Settings shows a simulator row
 * that opens SimulatorSettingsActivity, which saves its code and endpoint inputs to Prefs as they
 * are typed. Shots then fed to DataController, while a LiveTraceFragment is attached, are posted
 * to the endpoint on the local server. The fragment's debug console shows the posts and the reply.
 * Every controller opened through open() is kept in screens so teardown can destroy it. Teardown
 * then restores the static flag, turns simulator mode off and clears DataController's drill and
 * state.
 */
package com.velrazo.croberts.mantis.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.BackendStandIn;
import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.fragments.LiveTraceFragment;
import com.velrazo.croberts.mantis.session.Drill;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.AppConfig;
import com.velrazo.croberts.mantis.util.Prefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import server.BackendServer;

/** The third-party simulator link (a release-build switch): its settings, and each shot posted to the endpoint typed in. */
@RunWith(RobolectricTestRunner.class)
public class SimulatorSettingsActivityTest {
    private BackendServer server;
    /**
     * Holds every controller opened in a test, so restore() can take each one through pause, stop
     * and destroy.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void standIn() throws Exception {
        server = BackendStandIn.start();
        // The flag is static and stays on for the rest of the process unless restore() clears it.
        AppConfig.SHOW_SIMULATOR_MODE = true;
    }

    @After
    public void restore() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        AppConfig.SHOW_SIMULATOR_MODE = false;
        // Simulator mode is held in the ShooterSettings singleton, so it is turned off here as
        // well as in the test's preferences.
        ShooterSettings.getInstance().setSimulatorMode(false);
        DataController.getInstance().drill = null;
        DataController.getInstance().reset();
        BackendStandIn.stop(server);
    }

    private <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void settingsAreKeptAndEachShotIsPostedToTheEndpointWithTheReplyInTheConsole() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        ((TabHost) main.findViewById(R.id.tab_host)).setCurrentTabByTag("settings");
        shadowOf(Looper.getMainLooper()).idle();
        View row = main.findViewById(R.id.button_simulator);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SimulatorSettingsActivity.class.getName(), next.getComponent().getClassName());

        SimulatorSettingsActivity settings = open(SimulatorSettingsActivity.class, next);
        View code = settings.findViewById(R.id.simulator_code_container);
        assertEquals(View.GONE, code.getVisibility());
        ((RecyclerView) settings.findViewById(R.id.simulator_mode_settings)).getChildAt(1).performClick();
        assertEquals(View.VISIBLE, code.getVisibility());
        assertTrue(Prefs.getBoolean("simulator_mode", false));
        ((EditText) settings.findViewById(R.id.simulator_code_input)).setText(" LANE-7 ");
        EditText endpoint = settings.findViewById(R.id.simulator_endpoint_input);
        // A bare address with no scheme is not stored: the preference stays empty and the
        // simulator is not ready.
        endpoint.setText("127.0.0.1");
        assertEquals("", Prefs.getString("simulator_endpoint", null));
        assertFalse(ShooterSettings.getInstance().isSimulatorReady());
        // The full server URL is accepted, and with both code and endpoint set the simulator is
        // ready.
        endpoint.setText(server.url() + "simulator/shot");
        assertEquals("LANE-7", Prefs.getString("simulator_code", null));
        assertTrue(ShooterSettings.getInstance().isSimulatorReady());

        // A plain FragmentActivity hosts only LiveTraceFragment; commitNow() makes the fragment's
        // view exist before the shots arrive.
        FragmentActivity host = open(FragmentActivity.class, null);
        LiveTraceFragment live = new LiveTraceFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, live).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // A drill is set before any shot is received, and restore() clears it.
        DataController.getInstance().drill = Drill.fromIndex(0);
        for (int score : new int[]{80, 90}) {
            Shot shot = Shot.create(3);
            shot.score = score;
            shot.timeStamp = new Date();
            DataController.getInstance().onShotReceived(shot);
        }
        // The test waits for both posts and for the server to stay quiet for 50 ms, so no reply is
        // still on its way to the console.
        BackendStandIn.await("the simulator's replies", () -> server.received("simulator/shot").size() == 2 && server.quietFor(50));
        JSONObject first = server.received("simulator/shot").get(0);
        assertEquals("LANE-7", first.getString("simulator_code"));
        // app_uuid must match the one ShooterSettings hands out.
        assertEquals(ShooterSettings.getInstance().getSimulatorAppUuid(), first.getString("app_uuid"));
        // The two posts run on their own threads, so they may reach the server in either order.
        Set<Integer> scores = new HashSet<>();
        for (JSONObject post : server.received("simulator/shot")) {
            scores.add(post.getJSONObject("shot").getInt("score"));
        }
        assertEquals(new HashSet<>(Arrays.asList(80, 90)), scores);
        String console = ((TextView) live.getView().findViewById(R.id.debugConsole)).getText().toString();
        // One "Posting" line per shot comes before any reply text.
        assertTrue(console, console.startsWith("Posting\nPosting\n"));
        // The reply reports shot number 2 and an average of 85, the mean of 80 and 90.
        assertTrue(console, console.contains("\"shot_number\":2,\"average\":85"));
    }
}
