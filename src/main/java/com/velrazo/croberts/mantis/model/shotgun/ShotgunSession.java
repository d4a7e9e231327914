/*
 * Adds a sport code to the base session. It is stored in the sessions table's sport column,
 * written to JSON under "sport", and copied onto each shot's outcome when the shots are first
 * loaded. The static helpers map codes 0 through 6 to name and explanation string resources and
 * return -1 for any other code.
 */
package com.velrazo.croberts.mantis.model.shotgun;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velrazo.croberts.mantis.session.DatabaseCore;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ShotgunSession extends Session {
    private String logTag = "ShotgunSession";
    /**
     * Defaults to 2, the code that getNameResId maps to open_train_premount.
     */
    public int sportType = 2;

    public ShotgunSession() {
    }

    /**
     * A positive pk is reset to 0 both in the stored sessions row and in the field. A pk of 0 or
     * less means the session is already unsynced, so nothing is written.
     */
    @Override
    public void clearPk() {
        if (this.pk <= 0) {
            Logger.logDebug(this.logTag, "SESSION IS ALREADY unsync");
        } else {
            Logger.logDebug(this.logTag, "SESSION NEEDS TO BE unsync");
            SQLiteDatabase db = DatabaseCore.getInstance().getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("pk", 0);
            db.update("sessions", cv, "pk=" + this.pk, null);
            this.pk = 0;
        }
    }

    /**
     * Codes 0 and 3 are the two skeet variants in getNameResId.
     */
    public boolean isSkeet() {
        return this.sportType == 0 || this.sportType == 3;
    }

    @Override
    public void readCursor(Cursor cursor) {
        super.readCursor(cursor);
        this.sportType = cursor.getInt(cursor.getColumnIndex("sport"));
    }

    @Override
    public void fromJson(JSONObject obj) throws JSONException {
        super.fromJson(obj);
        // optInt yields 0 when the key is missing, which selects international skeet.
        this.sportType = obj.optInt("sport");
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        // If put fails, the error is logged and the JSON is returned without a sport entry.
        try {
            json.put("sport", this.sportType);
        } catch (JSONException e) {
            Logger.logError(this.logTag, "" + e, e);
        }
        return json;
    }

    @Override
    protected ContentValues toValues() {
        ContentValues cv = super.toValues();
        cv.put("sport", this.sportType);
        return cv;
    }

    @Override
    public ArrayList<Shot> getShots() {
        // The list is checked before the base call, so outcomes are stamped only on a call that
        // begins with no shots. Later calls keep any outcome set elsewhere. Entries that are not
        // ShotgunShot are left alone.
        boolean wasEmpty = this.shots.size() == 0;
        ArrayList<Shot> genericShots = super.getShots();
        if (wasEmpty) {

            for (Shot shot : genericShots) {
                if (shot instanceof ShotgunShot) {
                    ((ShotgunShot)shot).outcome = this.sportType;
                }
            }
        }

        return genericShots;
    }

    /**
     * Codes 0 and 3 return the same explanation string, while their names differ.
     */
    public static int getExplanationResId(int sportCode) {
        switch(sportCode) {
            case 0:
                return R.string.international_skeet_explain;
            case 1:
                return R.string.international_trap_explain;
            case 2:
                return R.string.open_train_premount_explain;
            case 3:
                return R.string.international_skeet_explain;
            case 4:
                return R.string.american_trap_explain;
            case 5:
                return R.string.open_train_lowgun_explain;
            case 6:
                return R.string.handicap_explain;
            default:
                return -1;
        }
    }

    public static int getNameResId(int sportCode) {
        switch(sportCode) {
            case 0:
                return R.string.international_skeet;
            case 1:
                return R.string.international_trap;
            case 2:
                return R.string.open_train_premount;
            case 3:
                return R.string.american_skeet;
            case 4:
                return R.string.american_trap;
            case 5:
                return R.string.open_train_lowgun;
            case 6:
                return R.string.handicap;
            default:
                return -1;
        }
    }
}
