/*
 * The base for the courses. Each course reports a key, stage count, title and patch resources, and
 * scores a session with qualifies as a fraction that ChallengeManager treats as passing above
 * 0.98. computeProgress turns a streak of days with enough shots into such a fraction, and the is*
 * helpers compare getKey with the keys 0 to 4.
 */
package com.velrazo.croberts.mantis.session;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.util.AlarmReceiver;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;
import java.util.Date;

public abstract class Course
{
    abstract float qualifies(Session session);

    /**
     * Counts back over consecutive earlier days, stopping at the first day below minShots or
     * before the start date's day. Progress is the last passing day over numDays, plus one share
     * when today also passes. For example, with numDays 3 and minShots 10, if the two previous
     * days each had 12 shots and today 15, the loop gives 2/3 and today adds 1/3, for 1.0.
     */
    protected float computeProgress(int numDays, int minShots)
    {
        float progress = 0;

        // Advance courseProgress for every qualifying day.
        for(int num = 1; num < numDays; num++)
        {
            Date date = new Date(System.currentTimeMillis() - 1000L * 60 * 60 * 24 * num);
            if((ChallengeManager.getStartDate() != null) && (Utilities.startOfDay(ChallengeManager.getStartDate()).getTime() > date.getTime())) {
                break;
            }

            if(Account.sumShotsForDay(date) >= minShots) {
                progress = (float)num / numDays;
            } else {
                break;
            }
        }

        Logger.logDebug("COURSE", "Challenge Manager 0");
        if(Account.sumShotsForDay(new Date()) >= minShots) {
            progress += 1f / numDays;
        }

        // Above 0.9, the reminder from ChallengeManager.scheduleReminder is cancelled; the intent
        // matches it by receiver class, action and request code 1.
        if(progress > .9)
        {
            // Stop trying to send reminders
            Context context = DataController.getInstance().context;
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.setAction("mantisx.reminder");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if(alarmManager != null) alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
        return progress;
    }

    /**
     * Selects saved sessions of one drill id at or after the given date, compared in whole
     * seconds, so the date is truncated to the second.
     */
    protected ArrayList<Session> loadCoursesSince(int id, Date date)
    {
        String ts = Long.toString(date.getTime() / 1000);
        ArrayList<String> where = new ArrayList<>();
        where.add("time_stamp >= " + ts);
        where.add("drill_id = " + id);

        return Session.queryWhere(Utilities.joinAnd(where));
    }

    abstract boolean isSpecial();

    abstract void onCompleted();
    public abstract int getKey();
    public abstract int getTitleRes();
    public abstract int getPatchRes();
    public abstract int getStageCount();
    public abstract String getPatchName();

    public boolean isIntro() {
        return getKey() == 0;
    }

    public boolean isBasicMarksmanship() {
        return getKey() == 1;
    }

    public boolean isAdvancedMarksmanship() {
        return getKey() == 2;
    }

    public boolean isEliteMarksmanship() {
        return getKey() == 3;
    }
    public boolean isCombinedArms() {
        return getKey() == 4;
    }
}
