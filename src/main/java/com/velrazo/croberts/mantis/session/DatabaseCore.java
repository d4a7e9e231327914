/*
 * Builds and migrates the app's SQLite database, which holds sessions, shots, firearms and course
 * completions. onCreate builds each CREATE TABLE IF NOT EXISTS statement from the column lists,
 * and a subclass adds its own tables through createAdditionalTables and may fill the empty
 * onUpgradeFrom hooks. onUpgrade sends databases older than version 20 through applyUpgrades,
 * whose fall-through switch runs every migration step from the stored version onward, in order,
 * and sends any other version back through onCreate. Most steps add columns with ALTER TABLE and
 * log a failing statement instead of stopping, so the column lists and these steps must describe
 * the same final schema. getInstance keeps one shared ShotgunDbHelper built from the
 * DataController context.
 */
package com.velrazo.croberts.mantis.session;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunDbHelper;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DatabaseCore extends SQLiteOpenHelper {

    /**
     * Shared helper created lazily by getInstance; it stays null until DataController has a
     * context.
     */
    private static DatabaseCore instance;

    /**
     * Tag attached to every log line this class writes.
     */
    private String logTag = "DBCore";


    public DatabaseCore(Context context) {
        // The version 20 passed here must match the check in onUpgrade. Raising it also needs a
        // new case at the end of applyUpgrades.
        super(context, "FeedReader.db", null, 20);
        Logger.logDebug(logTag, "We are using database version: 20");
    }

    /**
     * Builds the ShotgunDbHelper on the first call that finds a non-null context. While
     * DataController's context is still null it returns null and tries again on the next call, so
     * callers must handle a null result.
     */
    public static DatabaseCore getInstance() {
        if(instance == null) {
            Context applicationContext = DataController.getInstance().context;
            if(applicationContext != null) {
                instance = new ShotgunDbHelper(applicationContext);
            }
        }
        return instance;
    }

    /**
     * Firearms column definitions, joined with ", " by createFirearmsTable; protected so a
     * subclass can change them. Only fresh databases read this list, so a column added here also
     * needs an ALTER TABLE step in applyUpgrades to reach existing installs.
     */
    protected ArrayList<String> firearmColumns() {
        ArrayList<String> columns = new ArrayList<>();
        columns.add("id INTEGER PRIMARY KEY NOT NULL");
        columns.add("make TEXT");
        columns.add("model TEXT");
        columns.add("caliber TEXT");
        columns.add("gun_type INTEGER");
        columns.add("arsenal INTEGER");
        columns.add("extra TEXT");
        columns.add("user_added INTEGER");
        return columns;
    }

    /**
     * Sessions column definitions. Each type and default matches the ALTER step that adds the
     * column to older databases (for example notes TEXT DEFAULT '' in addSessionNotesColumn), so
     * fresh and migrated tables give the same value to rows that never set it.
     */
    protected ArrayList<String> sessionColumns() {
        ArrayList<String> columns = new ArrayList<>();
        columns.add("id INTEGER PRIMARY KEY NOT NULL");
        columns.add("subuser TEXT");
        columns.add("organization_id TEXT");
        columns.add("stamp INTEGER NOT NULL");
        columns.add("average_score FLOAT");
        columns.add("right_handed INTEGER");
        columns.add("pk INTEGER DEFAULT 0");
        columns.add("fire_type INTEGER");
        columns.add("gun_type INTEGER");
        columns.add("user_pk INTEGER");
        columns.add("firearm_id INTEGER");
        columns.add("drill_id INTEGER DEFAULT 0");
        columns.add("daily_id INTEGER");
        columns.add("drill_name TEXT DEFAULT 'Open Training'");
        columns.add("score_bars INTEGER DEFAULT 0");
        columns.add("time_bars INTEGER DEFAULT 0");
        columns.add("time_display TEXT");
        columns.add("notes TEXT DEFAULT ''");
        columns.add("shot_count INTEGER DEFAULT 0");
        columns.add("time_stamp INTEGER DEFAULT 0");
        columns.add("manual_score FLOAT");
        columns.add("extras TEXT");
        columns.add("bow_id TEXT");
        return columns;
    }
    /**
     * Shot column definitions; the recoil entries come last from RECOIL_SHOT_COLUMNS, the same
     * array addBowAndRecoilColumns alters in, so new and upgraded databases end up with identical
     * recoil columns.
     */
    protected ArrayList<String> shotColumns() {
        ArrayList<String> columns = new ArrayList<>();
        columns.add("id INTEGER PRIMARY KEY NOT NULL");
        columns.add("score FLOAT");
        columns.add("angle FLOAT");
        columns.add("problem_type INTEGER");
        columns.add("problem_string TEXT");
        columns.add("split FLOAT");
        columns.add("pk INTEGER DEFAULT 0");
        columns.add("pitch TEXT");
        columns.add("yaw TEXT");
        columns.add("cant TEXT");
        columns.add("absolute_pitch TEXT");
        columns.add("shot_index INTEGER");
        columns.add("pull_index INTEGER");
        columns.add("hold_index INTEGER");
        columns.add("bullseye INTEGER");
        columns.add("deleted INTEGER");
        columns.add("trigger_hold FLOAT");
        columns.add("trigger_pull FLOAT");
        columns.add("time_stamp INTEGER DEFAULT 0");
        columns.add("sample_rate INTEGER DEFAULT 100");
        columns.add("extras TEXT");
        columns.add("session_id INTEGER");
        // The static array is initialized when the class loads, before any instance can call this
        // method, so declaring it further down is fine.
        for (String column : RECOIL_SHOT_COLUMNS) {
            columns.add(column);
        }
        return columns;
    }

    // The columns RecoilShot, the pistol and rifle shot, reads and writes.
    private static final String[] RECOIL_SHOT_COLUMNS = {"recoil_pitch TEXT", "recoil_yaw TEXT",
            "stabilization_index INTEGER", "recoil_angle FLOAT", "recoil_width FLOAT", "muzzle_rise FLOAT",
            "recovery_time FLOAT", "grip_time FLOAT", "holster_pull_time FLOAT", "horizontal_time FLOAT",
            "holster_target_time FLOAT", "horizontal_to_shot_time FLOAT", "holster_total_time FLOAT",
            "rapid_fire_score FLOAT", "distance FLOAT", "target TEXT"};

    /**
     * Step for databases from version 7. A failed ALTER, such as one for a column that already
     * exists, throws SQLException, which is logged so the migration continues. The default of 100
     * fills every existing shot row.
     */
    protected void addShotSampleRateColumn(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE shots ADD COLUMN sample_rate INTEGER DEFAULT 100");
        } catch (SQLException e) {
            Logger.logError(logTag, e + "", e);
        }
    }

    /**
     * Step for databases from version 17; a failure is logged and the chain goes on.
     */
    protected void addSessionDailyIdColumn(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE sessions ADD COLUMN daily_id INTEGER");
        } catch (SQLException e) {
            Logger.logError(logTag, e + "", e);
        }
    }

    /**
     * A single try covers all three statements, so once one of them throws, the statements after
     * it are not run.
     */
    protected void addShotExtrasColumns(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE shots ADD COLUMN extras TEXT");
            db.execSQL("ALTER TABLE sessions ADD COLUMN extras TEXT");
            db.execSQL("ALTER TABLE shots ADD COLUMN absolute_pitch TEXT");
        } catch (SQLException e) {
            Logger.logError(logTag, e + "", e);
        }
    }

    /**
     * Sets user_pk to 0 on sessions rows where it is NULL and leaves rows that have a value
     * untouched. There is no try here, so an error escapes applyUpgrades and onUpgrade.
     */
    protected void setNullUserPkToZero(SQLiteDatabase db) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("user_pk", 0);
        db.update("sessions", contentValues, "user_pk IS NULL", null);
    }



    /**
     * Step for databases from version 15; a failing ALTER is logged and ignored.
     */
    protected void addSessionOrganizationIdColumn(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE sessions ADD COLUMN organization_id TEXT");
        } catch (SQLException e) {
            Logger.logError(logTag, e + "", e);
        }
    }


    /**
     * Step for databases from version 11; a failing ALTER is logged and ignored.
     */
    protected void addSessionManualScoreColumn(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE sessions ADD COLUMN manual_score FLOAT");
        } catch (SQLException e) {
            Logger.logError(logTag, e + "", e);
        }
    }

    /**
     * Every create uses IF NOT EXISTS, so onUpgrade can rerun this on an existing database:
     * existing tables keep their rows and schema, and only missing tables are created.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createSessionsTable("sessions", sqLiteDatabase);
        createShotsTable("shots", sqLiteDatabase);
        createFirearmsTable("firearms", sqLiteDatabase);
        createCourseCompletionsTable(sqLiteDatabase);
        // Subclass tables are created last, once the shared tables exist.
        createAdditionalTables(sqLiteDatabase);
    }

    /**
     * Subclass hook for its own tables. It runs both on a fresh database and whenever onUpgrade
     * falls back to onCreate on an existing one.
     */
    protected abstract void createAdditionalTables(SQLiteDatabase sqLiteDatabase);

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // A downgrade always arrives with oldVersion above 20, so it takes the onCreate branch of
        // onUpgrade.
        onUpgrade(sqLiteDatabase, oldVersion, newVersion);
    }

    /**
     * On upgrade, we will migrate older data tables
     * @param sqLiteDatabase
     * @param oldVersion
     * @param newVersion
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Logger.logDebug(logTag, "Upgrading from " + oldVersion + " to " + newVersion);
        // Versions below 20 replay every step from oldVersion onward. Anything else only ensures
        // the tables exist.
        if(oldVersion < 20) {
            applyUpgrades(sqLiteDatabase, oldVersion);
        } else {
            Logger.logDebug(logTag, "Upgrading out of " + oldVersion + ".  Create tables");
            onCreate(sqLiteDatabase);
        }
    }

    /**
     * Example: oldVersion 17 enters at case 17 and runs addSessionDailyIdColumn,
     * setNullUserPkToZero and addBowAndRecoilColumns before the break. oldVersion 1 or 2 enters at
     * upgradeFrom2 and runs every step.
     */
    private void applyUpgrades(SQLiteDatabase sqLiteDatabase, int oldVersion) {
        // Cases fall through so every step after the old version is applied
        switch (oldVersion) {
            case 1:
            case 2:
                upgradeFrom2(sqLiteDatabase);
            case 3:
                upgradeFrom3(sqLiteDatabase);
            case 4:
                addSessionNotesColumn(sqLiteDatabase);
            case 5:
                addShotTimeStampColumn(sqLiteDatabase);
            case 6:
                upgradeFrom6(sqLiteDatabase);
            case 7:
                addShotSampleRateColumn(sqLiteDatabase);
            case 8:
                addSessionSubuserColumn(sqLiteDatabase);
            case 9:
                onUpgradeFrom9(sqLiteDatabase);
            case 10:
                onUpgradeFrom10(sqLiteDatabase);
            case 11:
                addSessionManualScoreColumn(sqLiteDatabase);
            case 12:
                onUpgradeFrom12(sqLiteDatabase);
            case 13:
                onUpgradeFrom12(sqLiteDatabase);
            case 14:
                addShotExtrasColumns(sqLiteDatabase);
            case 15:
                addSessionOrganizationIdColumn(sqLiteDatabase);
            case 16:
                onUpgradeFrom16(sqLiteDatabase);
            case 17:
                addSessionDailyIdColumn(sqLiteDatabase);
            case 18:
                setNullUserPkToZero(sqLiteDatabase);
            case 19:
                addBowAndRecoilColumns(sqLiteDatabase);
                // Versions 20 and up match no case, so nothing runs for them here.
                break;
        }
    }


    /**
     * Empty hook a subclass may override; the fall-through reaches it for databases at version 9
     * or below.
     */
    protected void onUpgradeFrom9(SQLiteDatabase sqLiteDatabase) {}

    // The bow an archery session was shot with (ArcherySession.bowId, read by BowArsenal), and
    // the columns of pistol and rifle shots.
    private void addBowAndRecoilColumns(SQLiteDatabase sqLiteDatabase) {
        // Each statement runs in its own try, so a column that already exists is only logged and
        // the remaining columns are still added.
        ArrayList<String> statements = new ArrayList<>();
        statements.add("ALTER TABLE sessions ADD COLUMN bow_id TEXT");
        for (String column : RECOIL_SHOT_COLUMNS) {
            statements.add("ALTER TABLE shots ADD COLUMN " + column);
        }
        for (String statement : statements) {
            try {
                sqLiteDatabase.execSQL(statement);
            } catch (SQLException e) {
                Logger.logError(logTag, e + "", e);
            }
        }
    }
    /**
     * Empty subclass hook, reached for databases at version 10 or below.
     */
    protected void onUpgradeFrom10(SQLiteDatabase sqLiteDatabase) {}

    /**
     * Empty subclass hook, called from both case 12 and case 13, so a database at version 12 or
     * below reaches it twice in one upgrade.
     */
    protected void onUpgradeFrom12(SQLiteDatabase sqLiteDatabase) {}

    /**
     * Empty subclass hook, reached for databases at version 16 or below.
     */
    protected void onUpgradeFrom16(SQLiteDatabase sqLiteDatabase) {}

    /**
     * Adds the drill and display columns for databases from version 1 or 2. Each column has its
     * own try, so one that already exists does not block the others.
     */
    private void upgradeFrom2(SQLiteDatabase sqLiteDatabase) {
        Logger.logDebug(logTag, "Upgrading out of 2.");
        try {
            sqLiteDatabase.execSQL("ALTER TABLE sessions ADD COLUMN drill_id INTEGER DEFAULT 0");
        } catch (SQLException e) {
            Logger.logError(logTag, e + "", e);
        }
        try {
            sqLiteDatabase.execSQL("ALTER TABLE sessions ADD COLUMN score_bars INTEGER DEFAULT 0");
        } catch (SQLException e) {
            Logger.logError(logTag, e + "", e);
        }
        try {
            sqLiteDatabase.execSQL("ALTER TABLE sessions ADD COLUMN time_bars INTEGER DEFAULT 0");
        } catch (SQLException e) {
            Logger.logError(logTag, e + "", e);
        }
        try {
            sqLiteDatabase.execSQL("ALTER TABLE sessions ADD COLUMN time_display TEXT");
        } catch (SQLException e) {
            Logger.logError(logTag, e + "", e);
        }
        try {
            sqLiteDatabase.execSQL("ALTER TABLE sessions ADD COLUMN drill_name TEXT DEFAULT 'Open Training'");
        } catch (SQLException e) {
            Logger.logError(logTag, e + "", e);
        }
    }

    private void addSessionNotesColumn(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.execSQL("ALTER TABLE sessions ADD COLUMN notes TEXT DEFAULT ''");
        } catch (SQLException e) {
            Logger.logError(logTag, e + "", e);
        }
    }

    /**
     * Adds the shot count and time stamp columns to sessions and fills them for existing sessions
     * @param db
     */
    private void upgradeFrom3(SQLiteDatabase db) {
        Logger.logDebug(logTag, "Upgrading out of 3.");
        try {
            // INT and INTEGER both give the column integer affinity in SQLite, so this matches the
            // INTEGER type in sessionColumns.
            db.execSQL("ALTER TABLE sessions ADD COLUMN shot_count INT DEFAULT 0");
        } catch (SQLException e) {
            Logger.logError(logTag, e + "", e);
        }

        try {

            db.execSQL("ALTER TABLE sessions ADD COLUMN time_stamp INT DEFAULT 0");
        } catch (SQLException e) {
            Logger.logError(logTag, e + "", e);
        }
        //Update the shot count and time stamp from old sessions
        String[] columns = new String[]{
                "id",
                "shot_count",
                "date"
        };
        // Reads the legacy date column. The rows are copied into a JSONArray and the cursor is
        // closed before any update is issued, so no update runs while a cursor over the same table
        // is open.
        Cursor sessionCursor = db.query("sessions", columns, null, null, null, null, null);
        JSONArray sessionIds = new JSONArray();
        // A row that throws is logged and skipped; the loop still advances and collects the rows
        // after it.
        if(sessionCursor.moveToFirst()) {
            while(!sessionCursor.isAfterLast()) {
                try {
                    JSONObject session = new JSONObject();
                    session.put("id", sessionCursor.getInt(sessionCursor.getColumnIndex("id")));
                    session.put("shot_count", sessionCursor.getInt(sessionCursor.getColumnIndex("shot_count")));
                    // If getString returns null, JSONObject.put drops the key, and optString later
                    // yields an empty string, which fails to parse below.
                    session.put("date", sessionCursor.getString(sessionCursor.getColumnIndex("date")));
                    sessionIds.put(session);
                } catch (Exception e) {
                    Logger.logError(logTag, e + "", e);
                }
                sessionCursor.moveToNext();
            }
        }
        sessionCursor.close();

        for(int i = 0; i < sessionIds.length(); i++) {
            JSONObject session = sessionIds.optJSONObject(i);
            if(session != null) {
                int id = session.optInt("id");
                String date = session.optString("date");
                int shotCount = session.optInt("shot_count");
                // Only sessions whose shot_count is 0 are filled in; a nonzero count is kept as it
                // is.
                if(shotCount == 0) {
                    // The id comes from an integer column, so the concatenated SQL holds only
                    // digits. The row count of the result is the session's number of shots.
                    Cursor shotCursor = db.rawQuery("SELECT id FROM shots WHERE session_id=" + id, null);
                    shotCount = shotCursor.getCount();
                    shotCursor.close();

                    ContentValues sessionValues = new ContentValues();
                    // A count of 0 is not written, which leaves the column at its default of 0.
                    if(shotCount > 0) {
                        sessionValues.put("shot_count", shotCount);
                    }
                    try {
                        // Parses the date with Utilities.fileStampFormat and divides the
                        // milliseconds by 1000 to store seconds, e.g. 1,600,000,000,000 ms becomes
                        // 1,600,000,000. If parsing fails, including for an empty date, the
                        // current time in seconds is stored instead.
                        long timeStamp = (Utilities.fileStampFormat.parse(date).getTime()) / 1000;
                        sessionValues.put("time_stamp", timeStamp);
                    } catch (Exception e) {
                        sessionValues.put("time_stamp", new Date().getTime()/1000);
                    }
                    // time_stamp is put on both branches above, so this check always passes and
                    // every zero-count session is updated.
                    if(sessionValues.size() > 0) {
                        db.update("sessions", sessionValues, "id=" + id, null);
                    }
                } else {
                    Logger.logDebug(logTag, "Session " + id + " is already to go");
                }
            }
        }
    }

    private void addSessionSubuserColumn(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.execSQL("ALTER TABLE sessions ADD COLUMN subuser TEXT");
        } catch (SQLException e) {
            Logger.logError(logTag, e + "", e);
        }
    }

    private void upgradeFrom6(SQLiteDatabase sqLiteDatabase) {
        // onCreate also creates courseCompletions; IF NOT EXISTS makes the repeat harmless.
        createCourseCompletionsTable(sqLiteDatabase);
    }

    private void createCourseCompletionsTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS courseCompletions ( id INTEGER PRIMARY KEY NOT NULL,time_stamp INTEGER, score TEXT, course_id INTEGER )");
    }

    private void addShotTimeStampColumn(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.execSQL("ALTER TABLE shots ADD COLUMN time_stamp INTEGER DEFAULT 0");
        } catch (SQLException e) {
            Logger.logError(logTag, e + "", e);
        }
    }

    /**
     * Joins the column definitions with ", ", e.g. ["id INTEGER", "make TEXT"] gives "id INTEGER,
     * make TEXT". IF NOT EXISTS leaves an existing table and its columns unchanged, so an existing
     * table gains new columns only from ALTER steps.
     */
    private void createFirearmsTable(String tableName, SQLiteDatabase sqLiteDatabase) {
        ArrayList<String> columns = firearmColumns();
        StringBuilder command = new StringBuilder();
        for(int i = 0; i < columns.size(); i++) {
            if(i > 0) {
                command.append(", ");
            }
            command.append(columns.get(i));
        }
        String createTable = "CREATE TABLE IF NOT EXISTS " +
                tableName + " ( " + command.toString()+ ")";
        sqLiteDatabase.execSQL(createTable);
    }

    /**
     * Same join over sessionColumns. tableName is concatenated into the SQL, and onCreate is the
     * only caller, passing a fixed name.
     */
    private void createSessionsTable(String tableName, SQLiteDatabase sqLiteDatabase) {
        ArrayList<String> columns = sessionColumns();
        StringBuilder command = new StringBuilder();
        for(int i = 0; i < columns.size(); i++) {
            if(i > 0) {
                command.append(", ");
            }
            command.append(columns.get(i));
        }
        String createSession = "CREATE TABLE IF NOT EXISTS " +
                tableName + " (" + command.toString()+ ")";
        sqLiteDatabase.execSQL(createSession);
    }

    /**
     * Same join over shotColumns, recoil columns included. The trailing semicolon still leaves a
     * single statement, which is what execSQL runs.
     */
    private void createShotsTable(String tableName, SQLiteDatabase sqLiteDatabase) {
        ArrayList<String> columns = shotColumns();
        StringBuilder command = new StringBuilder();
        for(int i = 0; i < columns.size(); i++) {
            if(i > 0) {
                command.append(", ");
            }
            command.append(columns.get(i));
        }
        String createShots = "CREATE TABLE IF NOT EXISTS " +
                tableName + " (" + command.toString() + ");";
        sqLiteDatabase.execSQL(createShots);
    }
}
