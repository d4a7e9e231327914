/*
 * Tests SendDataActivity, which lists the log files in the app cache's MantisxLogFiles directory
 * and sends them one at a time to the report-data endpoint. Setup starts the server, grants
 * storage write permission and creates the directory, so log() can write files before the activity
 * is built. The single test sends a file with content, which is deleted and drops out of the list.
 * It then tries an empty file, which is refused and stays. Finally it clears all files through the
 * confirmation dialog.
 */
package com.velrazo.croberts.mantis.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.BackendStandIn;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.BackendServer;

/** Send-data mode's log files, kept on the phone when a send failed, sent again from the list. */
@RunWith(RobolectricTestRunner.class)
public class SendDataActivityTest {
    private BackendServer server;
    private File logs;

    @Before
    public void standIn() throws Exception {
        server = BackendStandIn.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        logs = new File(RuntimeEnvironment.getApplication().getCacheDir(), "MantisxLogFiles");
        // mkdir() returns false when the directory already exists; that result is not needed here.
        logs.mkdir();
    }

    @After
    public void stopStandIn() {
        BackendStandIn.stop(server);
    }

    private File log(String name, String text) throws Exception {
        File file = new File(logs, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String name(RecyclerView files, int row) {
        // Each row's label_name shows the file name, which is how rows are matched to files.
        return ((TextView) files.getChildAt(row).findViewById(R.id.label_name)).getText().toString();
    }

    @Test
    public void savedLogsAreSentOneByOneAndAFailedOneStays() throws Exception {
        // The stored last email should pre-fill the email field.
        Prefs.putString("last_user_email", "jo@example.com");
        // The two names differ only in the last field. The list order is not assumed, so
        // sessionRow is picked by name below.
        File empty = log("log_data_01_02_03_04_05.txt", "");
        File session = log("log_data_01_02_03_04_06.txt", "# Shots Detected: 4\n# Drill: Trap");
        SendDataActivity screen = Robolectric.buildActivity(SendDataActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("jo@example.com", ((EditText) screen.findViewById(R.id.input_email)).getText().toString());
        RecyclerView files = screen.findViewById(R.id.list_files);
        // Both files are listed, the empty one included.
        assertEquals(2, files.getChildCount());
        int sessionRow = name(files, 0).equals(session.getName()) ? 0 : 1;

        files.getChildAt(sessionRow).performClick();
        BackendStandIn.await("the send", () -> ShadowToast.showedToast(screen.getString(R.string.your_data_sent)));
        JSONObject sent = server.received("report-data").get(0);
        assertEquals("jo@example.com", sent.getString("email"));
        // The sent data gains a trailing newline that the file lacks: "...Trap" arrives as
        // "...Trap\n".
        assertEquals("# Shots Detected: 4\n# Drill: Trap\n", sent.getString("data"));
        // A successful send deletes the file and removes its row, leaving only the empty file's
        // row.
        assertFalse(session.exists());
        assertEquals(1, files.getChildCount());
        assertEquals(empty.getName(), name(files, 0));

        files.getChildAt(0).performClick();
        // The empty file is refused with "the report is empty", and both the file and its row
        // remain.
        BackendStandIn.await("the refusal", () -> ShadowToast.showedToast("the report is empty"));
        assertTrue(empty.exists());
        assertEquals(1, files.getChildCount());

        screen.findViewById(R.id.clear_data_files).performClick();
        // Clearing waits for the dialog's okay button; the idle lets the deletion and list refresh
        // run before the checks.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_okay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(empty.exists());
        assertEquals(0, files.getChildCount());
    }
}
