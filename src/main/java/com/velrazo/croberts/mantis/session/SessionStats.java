/*
 * Works out summary figures for the sessions a SportFilter selects: session and shot counts and
 * shot-weighted average scores for all time, this week and today. Each figure comes from its own
 * query on the sessions table, built from the filter's account and setting clauses. load runs
 * these queries in turn and stores the all-time and weekly counts and the session list on a new
 * instance. Time windows come from periodStartMillis, which gives the start of today or the Monday
 * of the current week.
 */
package com.velrazo.croberts.mantis.session;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velrazo.croberts.mantis.util.AppConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

public class SessionStats {
    /**
     * Newest first and capped at 500 rows, as returned by querySessions.
     */
    private ArrayList<Session> sessions;
    public int sessionCount;
    public int shotCount;
    public int weeklySessionCount;
    public int weeklyShotCount;

    public static SessionStats load(SportFilter filter) {
        Log.i("trace", "whats the delay - 1");
        ArrayList<Session> sessions = querySessions(filter);                                // Pull the session history matching the filter
        Log.i("trace", "whats the delay - 2");
        // Only the first 51 sessions of that list have their shots read.
        Hashtable<Integer, ArrayList<Shot>> shotTable = loadShotsBySession(sessions);       // Shots grouped by session id
        Log.i("trace", "whats the delay - 3");

        SessionStats defaultstats = new SessionStats();                                     // Create the object
        defaultstats.setSessions(sessions);
        Log.i("trace", "whats the delay - 4");
        defaultstats.setShotsBySession(shotTable);
        Log.i("trace", "whats the delay - 5");

        defaultstats.sessionCount = countSessions(filter, null);                            // Assign a session count to default stat
        Log.i("trace", "whats the delay - 6");
        defaultstats.shotCount = countShots(filter, null);                                  // Assign a shot count to the default stat
        Log.i("trace", "whats the delay - 7");

        averageScore(filter, null);
        Log.i("trace", "whats the delay - 8");

        defaultstats.weeklySessionCount = countSessions(filter, 7L);                             // Current week
        Log.i("trace", "whats the delay - 9");
        defaultstats.weeklyShotCount = countShots(filter, 7L);
        Log.i("trace", "whats the delay - 10");
        averageScore(filter, 7L);
        Log.i("trace", "whats the delay - 11");

        countSessions(filter, 1L);                                                               // Today
        Log.i("trace", "whats the delay - 12");
        countShots(filter, 1L);
        Log.i("trace", "whats the delay - 13");
        averageScore(filter, 1L);
        Log.i("trace", "whats the delay - 14");



        return defaultstats;
    }

    /**
     * Shot-weighted mean score. For example, sessions of 80 with 10 shots and 90 with 30 shots
     * give (800 + 2700) / 40 = 87.5. Unlike the counts, this leaves out hidden drills.
     */
    public static double averageScore(SportFilter filter, Long days) {
        SQLiteDatabase db = DatabaseCore.getInstance().getReadableDatabase();               // Open up the phone's DB
        TagSelection selection = filter.buildQuery();

        for (Drill drill : Drill.getAll()) {                                                    // Leave out sessions of hidden drills
            if (drill.hidden) {
                selection.all.add("drill_id != " + drill.id);
            }
        }

        if (days != null) {
            selection.all.add("time_stamp > " + periodStartMillis(days));                   // Clip the session history if a day period is set
        }
        String query = selection.toString();

        // The WHERE part is added only when the selection is non-empty; its ? placeholders are
        // bound from the filter's selected values.
        Cursor cursor = db.rawQuery("SELECT SUM(average_score * shot_count) / SUM(shot_count) FROM sessions"
                + (query.isEmpty() ? query : " WHERE " + query), selection.getSelectedArray());

        double result = 0;

        if (cursor.moveToFirst()) {
            result = cursor.getDouble(0);
        }

        cursor.close();

        return result;
    }

    private static long periodStartMillis(Long days) {                                          // Start of the period in epoch seconds: Monday of this week for 7, else today
        Calendar calendar = Calendar.getInstance();

        if (days == 7L) {
            // DAY_OF_WEEK runs from Sunday (1) to Saturday (7), so (d + 5) % 7 gives Monday 0 and
            // Sunday 6; for a Wednesday (4), 9 % 7 = 2, so the date steps back two days.
            int daysSinceMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            calendar.add(Calendar.DATE, -daysSinceMonday);
        }

        // Setting AM and the 12-hour HOUR field to 0 gives midnight; milliseconds are left as they
        // are, but dividing by 1000 drops them.
        calendar.set(Calendar.AM_PM, Calendar.AM);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        // Returns epoch seconds, the unit the time_stamp clauses compare against. Any days value
        // other than 7, including 1, gives the start of today.
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * Uses a filter freshly loaded from prefs, so the total follows the saved filter settings.
     */
    public static int getTotalSessionCount() {
        SportFilter selection = SessionFilter.createDefault();

        return countSessions(selection, null);
    }

    public static int countSessions(SportFilter filter, Long days) {
        SQLiteDatabase db = DatabaseCore.getInstance().getReadableDatabase();
        // Reads only the id column and counts the cursor's rows to get the total.
        String[] columns = {"id"};
        TagSelection selection = filter.buildQuery();

        if (days != null) {
            selection.all.add("time_stamp > " + periodStartMillis(days));                            // Edge it down to a specific time increment
        }

        Cursor cursor = db.query(
                "sessions",                  // table
                columns,            // columns
                selection.toString(),       // where
                selection.getSelectedArray(),           // where args
                null, null, null, null);

        int count = cursor.getCount();
        cursor.close();

        return count;
    }

    public static ArrayList<Session> querySessions(SportFilter selection) {
        TagSelection tagSelection = selection.buildQuery();

        // Newest sessions first, limited to 500 rows.
        return Session.query(tagSelection.toString(), tagSelection.getSelectedArray(), "time_stamp DESC", "500");
    }

    public static int countShots(SportFilter filter, Long days) {
        SQLiteDatabase db = DatabaseCore.getInstance().getReadableDatabase();
        TagSelection selection = filter.buildQuery();

        if (days != null) {
            selection.all.add("time_stamp > " + periodStartMillis(days));
        }
        String query = selection.toString();

        // Adds up the shot_count stored on each session rather than counting rows in the shots
        // table.
        Cursor cursor = db.rawQuery("SELECT SUM(shot_count) FROM sessions"
                + (query.length() > 0 ? " WHERE " + query : query), selection.getSelectedArray());

        int result = 0;
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }

        cursor.close();

        return result;
    }

    public static Hashtable<Integer, ArrayList<Shot>> loadShotsBySession(ArrayList<Session> sessions) {  // Shots grouped by session id
        Hashtable<Integer, ArrayList<Shot>> table = new Hashtable<>();

        // Build the session_id IN (...) clause

        StringBuilder idList = new StringBuilder();

        // The check comes after the append, so 51 ids go in before the loop stops; for example, 60
        // sessions give the first 51.
        int sessionsAdded = 0;
        for (Session session : sessions) {
            if (idList.length() > 0) {
                idList.append(",");
            }
            idList.append(session.sessionId);

            if (++sessionsAdded > 50) {
                break;
            }
        }

        String[] columns = new String[]{"session_id", "angle", "score"};
        if (AppConfig.isExtrasEnabled()) {
            columns = new String[]{"session_id", "angle", "score", "extras"};
        }

        SQLiteDatabase db = DatabaseCore.getInstance().getReadableDatabase();

        Cursor cursor;
        // Session ids are numbers written straight into the IN list; the clause also skips deleted
        // shots.
        cursor = db.query("shots", columns, "deleted = 0 AND session_id IN (" + idList.toString() + ")",
                null, null, null, null, null);

        ArrayList<Shot> shots;

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                int sessionId = cursor.getInt(cursor.getColumnIndex("session_id"));
                shots = table.get(sessionId);
                if (shots == null) {
                    shots = new ArrayList<Shot>();
                }
                // Runs on every row, but for an existing key it just stores the same list back, so
                // only a session's first row creates a new list.
                table.put(sessionId, shots);

                // Shots are built with Shot.create(-1), and only their angle and score are filled
                // in from the row.
                Shot shot = Shot.create(-1);
                shot.angle = cursor.getInt(cursor.getColumnIndex("angle"));
                shot.score = cursor.getFloat(cursor.getColumnIndex("score"));
                shots.add(shot);

                cursor.moveToNext();
            }
        }
        cursor.close();

        return table;
    }

    public ArrayList<Session> getSessions() {
        return sessions;
    }

    public void setSessions(ArrayList<Session> sessions) {
        this.sessions = sessions;
    }

    public void setShotsBySession(Hashtable<Integer, ArrayList<Shot>> shotTable) {
    }
}
