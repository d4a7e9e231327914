/*
 * Tracks the account's progress through a multi-stage course. The account holds the course number,
 * the current stage (challengeNumber, -1 after a failure) and the stage's start date, while a
 * progress fraction is cached here and mirrored to preferences. updateProgress scores a session
 * with the current course's qualifies, and a score above 0.98 calls advanceStage. advanceStage
 * shows the completed toast, may show an improvement dialog or patch screen, may broadcast
 * "challenge_completed", then bumps the stage and sync token, and fails the challenge once the
 * stage passes the course's stage count. currentCourse maps the course number to a singleton
 * course, and reminders run as a daily repeating alarm.
 */
package com.velrazo.croberts.mantis.session;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.activities.PatchInfoActivity;
import com.velrazo.croberts.mantis.adapters.AlertDialogView;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Analytics;
import com.velrazo.croberts.mantis.util.AlarmReceiver;
import com.velrazo.croberts.mantis.util.Prefs;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.Calendar;
import java.util.Date;
import java.util.UnknownFormatConversionException;

public class ChallengeManager
{
    /**
     * Read once when the class loads and kept apart from the account's stage. The toast and
     * dialog text here use the account's stage instead.
     */
    public static int challengeNumber = Prefs.getInt("challenge_number", 0);
    /**
     * Last score from qualifies, where anything above 0.98 counts as a passed stage. It is
     * restored from preferences when the class loads and written back by updateProgress and
     * advanceStage; refreshProgress changes it without saving.
     */
    private static float challengeProgress = Prefs.getFloat("challenge_progress", 0f);
    public static boolean modified;

    static {
        Prefs.getFloat("challenge_progress", 0f);
    }

    /**
     * Has side effects. A false "courses_active" preference is set back to true and fails the
     * challenge, and a stage beyond the course's stage count fails it too. Either failure sets the
     * stage to -1, so the final check then returns false, as it does for a stage already at -1.
     */
    public static boolean isActive()
    {
        boolean active = true;
        if (!Prefs.getBoolean("courses_active", true)) {
            Prefs.putBoolean("courses_active", true);
            failChallenge();
        }

        if (Account.current().challengeNumber > currentCourse().getStageCount()) {
            failChallenge();
        }

        if (Account.current().challengeNumber < 0) {
            return false;
        }


        return active;
    }

    public static Date getStartDate()
    {
        return Account.current().challengeDate;
    }

    public static int getStage()
    {
        return Account.current().challengeNumber;
    }

    /**
     * A null session is replaced by Session.forGunType for the configured gun type before scoring.
     * The save at the end runs after advanceStage, which has already reset the field to 0, so a
     * passing score is stored as 0.
     */
    public static void updateProgress(Session s) {

        if(s == null) {
            ShooterSettings settings = ShooterSettings.getInstance();
            s = Session.forGunType(settings.getGunType());
        }

        challengeProgress = currentCourse().qualifies(s);

        // A score of 1f, as CombinedArmsCourse returns, advances; for example 0.99 advances but
        // 0.98 does not.
        if (challengeProgress > 0.98) {
            advanceStage();
        }

        Prefs.putFloat("challenge_progress", challengeProgress);
    }

    /**
     * Shared by failChallenge and restartChallenge after they set the stage. It clears the cached
     * progress, restarts both dates at now, bumps the sync token and saves the account; the
     * progress preference is left as it is.
     */
    private static void resetStart()
    {
        Account account = Account.current();
        challengeProgress = 0;
        account.challengeDate = new Date();
        account.startDate = new Date();
        account.challengeSyncToken++;
        account.save();
    }

    /**
     * Writes the key-based flag that shouldShowPatch checks last; for combined arms, whose key is
     * 4, the key is "received_4_patch".
     */
    public static void markPatchReceived()
    {
        Prefs.putBoolean("received_" + currentCourse().getKey() + "_patch", true);
    }

    /**
     * Stage -1 marks a failed challenge, which isActive reports as inactive; restartChallenge sets
     * the stage back to 0 instead.
     */
    public static void failChallenge()
    {
        Account account = Account.current();
        account.challengeNumber = -1;
        resetStart();
    }

    /**
     * Never returns null. An out-of-range number is logged as COURSE_NUMBER_NOT_VALID and set to 0
     * on the account object, without saving it here, and the intro course is returned.
     */
    public static Course currentCourse()
    {
        Account account = Account.current();
        int courseNumber = account.courseNumber;
        Course course = courseForNumber(courseNumber);

        if(course != null){
            return course;
        }
        else
        {
            Bundle bundle = new Bundle();
            bundle.putInt("number", courseNumber);
            Analytics.logEvent("COURSE_NUMBER_NOT_VALID", bundle);
            account.courseNumber = 0;
            return IntroAchievement.getInstance();
        }
    }

    /**
     * Numbers 0 to 5 map to singleton courses; any other number gives null, which currentCourse
     * replaces with the intro course.
     */
    public static Course courseForNumber(int courseNum)
    {
        switch (courseNum) {
            case 0:
                return IntroAchievement.getInstance();
            case 1:
                return BasicMarksmanshipCourse.getInstance();
            case 2:
                return AdvancedMarksmanshipAchievement.getInstance();
            case 3:
                return EliteMarksmanshipAchievement.getInstance();
            case 4:
                return CombinedArmsCourse.getInstance();
            case 5:
                return BasicCombatCourse.getInstance();
            default:
                return null;
        }
    }

    public static int getPatchId() {
        return currentCourse().getPatchRes();
    }

    /**
     * Order matters: the toast, dialogs and broadcast read the stage being completed, before the
     * increment. The toast is skipped only for stage 1 of the intro course. In basic marksmanship,
     * stages 6 and 10 may show the improvement dialog, and at stage 10 the patch screen appears
     * when no dialog was shown. The broadcast is sent only while the stage is below the stage
     * count, so the last stage completes without it.
     */
    public static void advanceStage()
    {
        Account account = Account.current();
        int number = account.courseNumber;
        if ((number != 0) || (account.challengeNumber != 1)) showCompletedToast();

        if (currentCourse().isBasicMarksmanship()) {
            int num = account.challengeNumber;
            if ((num == 6) || (num == 10)) {
                boolean dialogResult = showImprovementDialog();
                if (!dialogResult) {
                    if (account.challengeNumber == 10) showPatchScreen();
                }
            }
        }

        if (account.challengeNumber < currentCourse().getStageCount()) {
            Intent intent = new Intent("challenge_completed");
            LocalBroadcastManager.getInstance(DataController.getInstance().context).sendBroadcast(intent);
        }

        account.challengeNumber++;
        account.challengeSyncToken++;
        account.challengeDate = new Date();

        // Passing the count finishes the course. With 5 stages, completing stage 5 makes it 6,
        // which fails the challenge to stage -1 and runs the course's onCompleted.
        if (account.challengeNumber > currentCourse().getStageCount()) {
            currentCourse().isIntro();
            ChallengeManager.failChallenge();

            currentCourse().onCompleted();

            // Special courses other than basic marksmanship get their patch here; basic
            // marksmanship gets its patch from the stage-10 path above.
            if (currentCourse().isSpecial() && !currentCourse().isBasicMarksmanship()) showPatchScreen();
        }

        account.save();
        // The next stage starts from zero, both in memory and in preferences.
        challengeProgress = 0;
        Prefs.putFloat("challenge_progress", 0);
    }

    /**
     * Rescores the last saved session against the current stage without advancing or saving. With
     * no saved session, the cached value is kept.
     */
    public static void refreshProgress(){
        Session s = Session.loadLast();
        if(s != null) {
            challengeProgress = currentCourse().qualifies(s);
        }
    }

    public static void restartChallenge()
    {
        Account account = Account.current();
        account.challengeNumber = 0;
        resetStart();
    }

    /**
     * The text fills the reminder string with numDays and the current stage. Request code 1 with
     * FLAG_CANCEL_CURRENT replaces any earlier reminder with the same receiver and action, and
     * Course.computeProgress cancels it through the same match.
     */
    public static void scheduleReminder(int numDays)
    {
        Context context = DataController.getInstance().context;
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("mantisx.reminder");
        Bundle bundle = new Bundle();
        bundle.putString("title", context.getString(R.string.practice_makes_perfect));
        bundle.putString("text", context.getString(R.string.reminder_message, numDays, Account.current().challengeNumber));
        intent.putExtras(bundle);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        // The first alarm fires 24 hours minus 5 minutes from now (86,400,000 − 300,000 =
        // 86,100,000 ms) and then repeats daily.
        calendar.setTimeInMillis(System.currentTimeMillis() + 1000 * 60 * 60 * 24 - 1000 * 60 * 5);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Only special courses show a patch, until it was received: under the per-type flags, or under
     * the key-based flag that markPatchReceived writes.
     */
    public static boolean shouldShowPatch()
    {
        if(currentCourse().isSpecial()) {
            if(currentCourse().isBasicMarksmanship()) {
                if(Prefs.getBoolean("received_basic_training_patch", false)) return false;
            } else if(currentCourse().isAdvancedMarksmanship()) {
                if(Prefs.getBoolean("received_advanced_marksmanship_patch", false)) return false;
            } else if(currentCourse().isEliteMarksmanship()) {
                if(Prefs.getBoolean("received_elite_marksmanship_patch", false)) return false;
            } else if(currentCourse().isBasicMarksmanship()) {
                if(Prefs.getBoolean("received_elite_marksmanship_patch", false)) return false;
            }

            // Reached when no per-type flag has ruled the patch out; the key-based flag can still
            // withhold it.
            return !Prefs.getBoolean("received_" + currentCourse().getKey() + "_patch", false);
        }

        return false;
    }

    /**
     * advanceStage calls this before the increment, so the number shown is the stage just
     * finished. The toast is pinned to the top of the screen.
     */
    public static void showCompletedToast()
    {
        Context context = DataController.getInstance().context;
        Toast toast = Toast.makeText(context, context.getResources().getString(R.string.challenge_completed, Account.current().challengeNumber), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
    }

    /**
     * Returns false when the current session's average is less than 1% above the stored benchmark,
     * which defaults to 100; otherwise it returns true. The improvement is a truncated percentage:
     * with a benchmark of 80 and an average of 92, (92 − 80) / 80 × 100 = 15.
     */
    public static boolean showImprovementDialog()
    {
        float originalAverage = Prefs.getFloat("original_benchmark_score", 100f);
        int improvement = (int) ((DataController.getInstance().session.averageScore - originalAverage) / originalAverage * 100f);

        if(improvement < 1) return false;

        Context context = DataController.getInstance().context;
        String stringFormat = context.getResources().getString(R.string.improvement_dialog_string);
        Account account = Account.current();
        String message;

        // If the arguments don't fit the format string, the dialog is skipped and true is still
        // returned. In that case, at stage 10 or above in basic marksmanship, the patch screen is
        // shown instead.
        try {
            message = String.format(stringFormat, account.challengeNumber, improvement);
        } catch (UnknownFormatConversionException e) {
            if(account.challengeNumber > 9 && currentCourse().isBasicMarksmanship()) showPatchScreen();
            return true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, 4);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The stage is read when OK is tapped, not when the dialog opened.
                        if (account.challengeNumber == -1 && currentCourse().isBasicMarksmanship()) showPatchScreen();
                    }
                });

        builder.show();
        return true;
    }

    /**
     * The intro course has no patch screen. For a US locale with a patch still due,
     * PatchInfoActivity opens with a fade; otherwise a dialog shows the course's patch drawable
     * and title.
     */
    public static void showPatchScreen() {
        if(currentCourse().isIntro()) return;

        Context context = DataController.getInstance().context;
        boolean useImage = (Utilities.getLocale(context).getCountry().equals("US") && shouldShowPatch());
        if (useImage) {
            Intent intent = new Intent(context, PatchInfoActivity.class);
            Bundle bundle = ActivityOptionsCompat.makeCustomAnimation(context, android.R.anim.fade_in, android.R.anim.fade_out).toBundle();
            context.startActivity(intent, bundle);
        } else {
            AlertDialogView.showWithResources(LayoutInflater.from(context), context, R.string.congrats, getPatchId(),
                    currentCourse().getTitleRes(), R.string.okay, 0, null, null).centerText();
        }
    }

    /**
     * Runs the same check as isActive: a stored stage above the course's stage count fails the
     * challenge, and lower stages are left as they are.
     */
    public static void checkTimeout()
    {
        Account account = Account.current();

        // currentCourse never returns null: an invalid course number falls back to the intro
        // course.
        Course course = currentCourse();
        int number = account.challengeNumber;
        if (number > course.getStageCount()) {
            ChallengeManager.failChallenge();
        }
    }
}
