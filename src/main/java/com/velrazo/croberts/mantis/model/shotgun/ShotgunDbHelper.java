/*
 * Extends the shared database schema for shotgun data. Sessions gain a sport integer, and shots
 * gain position, position_letter and a hit column defaulting to 1. No extra tables are created. An
 * upgrade step adds a cant text column to existing shots tables.
 */
package com.velrazo.croberts.mantis.model.shotgun;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.velrazo.croberts.mantis.session.DatabaseCore;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

public class ShotgunDbHelper extends DatabaseCore {
    private String logTag = "ShotgunDBManager";

    public ShotgunDbHelper(Context context) {
        super(context);
    }

    @Override
    protected void createAdditionalTables(SQLiteDatabase db) {
    }

    @Override
    protected ArrayList<String> sessionColumns() {
        // Appends to the base list, so these columns come after the base columns.
        ArrayList<String> columns = super.sessionColumns();
        columns.add("sport INTEGER");
        return columns;
    }

    @Override
    protected ArrayList<String> shotColumns() {
        ArrayList<String> columns = super.shotColumns();
        columns.add("position INTEGER");
        columns.add("position_letter TEXT");
        columns.add("hit INTEGER DEFAULT 1");
        return columns;
    }

    /**
     * Runs the base upgrade first, then adds the cant column. An SQLException, such as SQLite
     * rejecting a column that already exists, is logged and swallowed so the upgrade continues.
     */
    @Override
    protected void addSessionDailyIdColumn(SQLiteDatabase db) {
        super.addSessionDailyIdColumn(db);

        try {
            db.execSQL("ALTER TABLE shots ADD COLUMN cant TEXT");
        } catch (SQLException e) {
            Logger.logError(this.logTag, "" + e, e);
        }

    }
}
