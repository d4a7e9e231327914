/*
 * Checks how ChallengeManager scores sessions stopped on this phone against the account's course
 * stage, with MainActivity running and a fresh account on a BackendServer in each test.
 * stageFromTheOtherPhone posts a course and stage to magic-sync/ as a second phone would, then
 * syncs this phone until it adopts the stage. record runs DataController through start, shots and
 * stop, then waits for the sync that follows. The tests cover finishing the basic course (patch
 * offer, address form, shipping request, and a dialog when finishing again), a streak stage's
 * daily reminder and its notification, and an unknown course falling back to the intro.
 */
package com.velrazo.croberts.mantis.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velrazo.croberts.mantis.BackendStandIn;
import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.activities.MainActivity;
import com.velrazo.croberts.mantis.activities.PatchInfoActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import server.BackendServer;

/**
 * Courses: each session saved as the train tab stops it is scored against the account's course
 * stage, which the account's other phone (the pistol app) set and sync brought here.
 */
@RunWith(RobolectricTestRunner.class)
public class ChallengeManagerTest {
    private BackendServer server;
    private Account account;
    private ActivityController<MainActivity> main;

    @Before
    public void signedUp() throws Exception {
        server = BackendStandIn.start();
        account = BackendStandIn.signUp(server, "nora");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopStandIn() {
        main.pause().stop().destroy();
        // record sets the drill on the DataController singleton, so it is cleared to keep it from
        // carrying into the next test.
        DataController.getInstance().drill = null;
        BackendStandIn.stop(server);
    }

    /** The account's other phone reaches the stage; this phone syncs. */
    private void stageFromTheOtherPhone(int course, int stage) throws Exception {
        // The token is set 10 above the account's, and the await below expects this phone to take
        // the posted stage.
        BackendStandIn.post(server, "magic-sync/", new JSONObject().put("user_pk", account.getUserPk())
                .put("user_secret_key", account.getUserSecretKey()).put("course_number", course)
                .put("challenge_number", stage).put("challenge_date", System.currentTimeMillis() / 1000)
                .put("challenge_sync_token", account.challengeSyncToken + 10));
        // No callback is given; the await polls the account's challenge number and syncing flag
        // instead.
        account.syncNow(null);
        BackendStandIn.await("the sync", () -> account.challengeNumber == stage && !account.isSyncing());
    }

    /** A session of the drill, recorded and stopped as the train tab does. */
    private void record(int drillId, int shots, int score) {
        DataController controller = DataController.getInstance();
        controller.drill = Drill.findById(drillId);
        controller.startRecording();
        for (int i = 0; i < shots; i++) {
            Shot shot = Shot.create(3);
            shot.score = score;
            shot.timeStamp = new Date();
            // Each shot goes through the same entry point the sensor pipeline uses while
            // recording.
            controller.onShotReceived(shot);
        }
        // Stopping saves the session, which is then scored against the current stage and synced,
        // hence the wait for the server to go quiet.
        controller.stopRecording();
        BackendStandIn.await("the session's sync", () -> !account.isSyncing() && server.quietFor(50));
    }

    @Test
    public void finishingTheBasicCourseOffersThePatchAndItIsShippedToTheAddressTyped() throws Exception {
        stageFromTheOtherPhone(1, 10);
        // Nine shots at score 80.
        record(1, 9, 80);
        assertEquals("nine shots do not finish stage 10", 10, account.challengeNumber);
        record(1, 10, 80);
        // A challenge number of -1 follows finishing stage 10, together with the toast and the
        // completion flag.
        assertEquals(-1, account.challengeNumber);
        assertTrue(ShadowToast.showedToast("Challenge 10 completed!"));
        assertTrue(account.basicMarksmanshipCompleted);
        // The most recent magic-sync request carries the completion flag to the server.
        assertTrue(server.received("magic-sync").get(server.received("magic-sync").size() - 1).has("basic_marksmanship_completed"));

        // The first completion starts PatchInfoActivity; its intent is replayed below to build
        // that activity.
        Intent offer = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PatchInfoActivity.class.getName(), offer.getComponent().getClassName());
        PatchInfoActivity patch = Robolectric.buildActivity(PatchInfoActivity.class, offer).setup().get();
        assertEquals(patch.getString(R.string.basic_marksmanship_complete), ((TextView) patch.findViewById(R.id.title_view)).getText().toString());
        // The email field is hidden on this form.
        assertEquals(View.GONE, patch.findViewById(R.id.text_email).getVisibility());
        // The fifth field, the zip, is left empty, so the first submit must be refused.
        String[] fields = {"Nora Reyes", "12 Range Rd", "Austin", "TX", ""};
        int[] ids = {R.id.text_name, R.id.text_address, R.id.text_city, R.id.text_state, R.id.text_zip};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) patch.findViewById(ids[i])).setText(fields[i]);
        }
        patch.findViewById(R.id.submit_btn).performClick();
        assertTrue("the empty zip code is asked for", patch.findViewById(R.id.text_zip).hasFocus());
        // No confirmation dialog appears while a field is empty.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ((EditText) patch.findViewById(R.id.text_zip)).setText("78701");
        patch.findViewById(R.id.submit_btn).performClick();
        TextView confirm = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text);
        // The confirmation lists the name and street, then city, state and zip on one line.
        assertEquals("Ship To:\n\nNora Reyes\n12 Range Rd\nAustin, TX 78701", confirm.getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_okay).performClick();
        BackendStandIn.await("the address", patch::isFinishing);
        assertEquals("Your patch is on the way!", ShadowToast.getTextOfLatestToast());
        // Course 1 and the zip typed are sent to update-address with the account's pk.
        JSONObject shipped = server.received("update-address").get(0);
        assertEquals("78701", shipped.getString("zip_code"));
        assertEquals("1", shipped.getString("course_num"));
        assertEquals(account.getUserPk(), shipped.getInt("user_pk"));

        // Finishing the course again shows the patch in a dialog: it was shipped already.
        stageFromTheOtherPhone(1, 10);
        record(1, 10, 80);
        // No activity is started this time; the completion text is shown in a dialog instead.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertEquals(main.get().getString(R.string.basic_marksmanship_complete),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void aStreakStageSetsADailyReminderThatShowsANotification() throws Exception {
        stageFromTheOtherPhone(1, 2);
        // Twenty-five shots at 70 leave the stage at 2 and store a progress of 0.25.
        record(1, 25, 70);
        assertEquals(2, account.challengeNumber);
        assertEquals(0.25f, Prefs.getFloat("challenge_progress", 0), 1e-6);

        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm reminder = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, reminder.getIntervalMs());
        long inADay = System.currentTimeMillis() + 24 * 3600 * 1000L;
        // The alarm repeats daily and first fires within the six minutes before exactly one day
        // from now.
        assertTrue(reminder.getTriggerAtMs() > inADay - 6 * 60 * 1000L && reminder.getTriggerAtMs() < inADay);

        // The alarm's pending intent is sent by hand, and idling the looper lets its receiver post
        // the notification.
        reminder.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification shown = shadowOf(notifications).getNotification(1);
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.practice_makes_perfect), shadowOf(shown).getContentTitle().toString());
        // The reminder text is the reminder_message string formatted with 20 and 2.
        assertEquals(context.getString(R.string.reminder_message, 20, 2), shadowOf(shown).getContentText().toString());
        assertNotNull("posted on a channel the app created", notifications.getNotificationChannel(shown.getChannelId()));
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aCourseThisAppDoesNotKnowFallsBackToTheIntroOnSync() throws Exception {
        stageFromTheOtherPhone(6, 2);
        // Course 6 is not one this app knows, so after the sync the account holds course 0 and the
        // current course is the intro.
        assertEquals(0, account.courseNumber);
        assertTrue(ChallengeManager.currentCourse().isIntro());
    }
}
