/*
 * Runs MainActivity with a BackendServer started through BackendStandIn and the connector forced
 * to state 6. It starts a drill and lets calibration run until the troubleshooting link appears.
 * It then opens the diagnosis, follows the report button into ReportDataActivity, checks the email
 * check, and submits. Last, it inspects the JSON the server received under "report-data".
 * Calibrator state is reset before the test. Afterwards close restores the connection state,
 * clears the drill and stops the server.
 */
package com.velrazo.croberts.mantis.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.BackendStandIn;
import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.activities.MainActivity;
import com.velrazo.croberts.mantis.activities.ReportDataActivity;
import com.velrazo.croberts.mantis.bluetooth.Calibrator;
import com.velrazo.croberts.mantis.bluetooth.MantisConnector;
import com.velrazo.croberts.mantis.shotgun.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import server.BackendServer;

/** Calibration that takes too long on the train tab: the troubleshooting text, sent to support as a report. */
@RunWith(RobolectricTestRunner.class)
public class TroubleshooterResultsFragmentTest {
    /**
     * Started in standIn, queried for received requests in the test, and stopped in close.
     */
    private BackendServer server;
    /**
     * Assigned inside the test, after the connection state is forced, so close can destroy it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void standIn() throws Exception {
        server = BackendStandIn.start();
        // Resets the calibrator singleton so the seconds counted below start from this test's
        // calibration.
        Calibrator.getInstance().resetState();
    }

    @After
    public void close() {
        main.pause().stop().destroy();
        // Puts the connector back to state 1, so the forced state 6 does not carry into later
        // tests.
        MantisConnector.getInstance().setConnectionState(1);
        DataController.getInstance().drill = null;
        BackendStandIn.stop(server);
    }

    @Test
    public void slowCalibrationIsReportedToSupport() throws Exception {
        // Forced before MainActivity is built, so the train tab sees this state from its first
        // layout.
        MantisConnector.getInstance().setConnectionState(6);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        View train = main.get().getSupportFragmentManager().findFragmentByTag("train").getView();
        RecyclerView sports = train.findViewById(R.id.drills_list);
        // Tapping the first drill's button opens the calibration modal checked below.
        sports.getChildAt(0).findViewById(R.id.drill_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View problems = train.findViewById(R.id.problems_calibrating);
        assertEquals(View.VISIBLE, train.findViewById(R.id.calibrationModal).getVisibility());
        // After 7 s the link is still invisible, and one more second shows it, so it appears
        // between 7 and 8 s into calibration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(View.INVISIBLE, problems.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, problems.getVisibility());

        problems.performClick();
        View results = train.findViewById(R.id.diagnosis_text);
        assertEquals(View.VISIBLE, ((View) results.getParent()).getVisibility());
        String diagnosis = ((TextView) results).getText().toString();
        // The resource text is trimmed because only its content, not surrounding whitespace, has
        // to appear in the diagnosis.
        assertTrue(diagnosis.contains(main.get().getString(R.string.calibration_troubleshoot_firmware).trim()));
        train.findViewById(R.id.report_data).performClick();
        // Started for a result, so the form's result code can be read back after it finishes.
        ShadowActivity.IntentForResult report = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(ReportDataActivity.class.getName(), report.intent.getComponent().getClassName());

        // Built from the same intent the fragment started, so the form gets whatever extras the
        // fragment attached.
        ReportDataActivity form = Robolectric.buildActivity(ReportDataActivity.class, report.intent).setup().get();
        EditText email = form.findViewById(R.id.email_field);
        // An address without "@" is rejected with a toast and the form stays open.
        email.setText("iv");
        form.submitButton.performClick();
        assertEquals(form.getString(R.string.troubleshoot_no_email_alert), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        email.setText("ivy@example.com");
        ((EditText) form.findViewById(R.id.notes_field)).setText("Stuck on the\ncalibration screen");
        form.submitButton.performClick();
        // Sending is asynchronous, so this waits until the form finishes before reading its result
        // and the server.
        BackendStandIn.await("the report", form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals(form.getString(R.string.email_sent_successfully), ShadowToast.getTextOfLatestToast());

        JSONObject sent = server.received("report-data").get(0);
        assertEquals("ivy@example.com", sent.getString("email"));
        String message = sent.getString("message");
        // Each line of the notes is prefixed with "# ", then a blank line, then the reply-to line.
        assertTrue(message.startsWith("# Stuck on the\n# calibration screen\n\n# Reply to: ivy@example.com"));
        // The message ends with the calibration status line and the diagnosis, with "# " put after
        // every line break just as the replace here does.
        assertTrue(message.endsWith("# CALIBRATING Failed Firmware\n\n# " + diagnosis.replace("\n", "\n# ")));
        // The data field begins with the whole message and a blank line before whatever follows.
        assertTrue(sent.getString("data").startsWith(message + "\n\n"));
    }
}
