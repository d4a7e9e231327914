/*
 * Holds one recorded shot, its pitch, yaw, absolute pitch and roll traces and the metrics derived
 * from them. The shot also handles its own storage in the "shots" SQLite table and its JSON form.
 * create picks a concrete subclass from a target type. computeMetrics needs sampleRate, shotIndex
 * and the pitch and yaw traces set first, for example by readFromCursor or readFromJson. It
 * rewrites the traces in place, then fills score, angle, holdIndex, pullIndex, triggerHold,
 * triggerPull and the problem fields. toContentValues and toJson write those fields back out, and
 * updateInDatabase only works once insertIntoDatabase has set shotId.
 */
package com.velrazo.croberts.mantis.session;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.bluetooth.MantisDevice;
import com.velrazo.croberts.mantis.archery.ArcheryController;
import com.velrazo.croberts.mantis.archery.ArcheryShotAnalyzer;
import com.velrazo.croberts.mantis.model.shotgun.ShotgunShot;
import com.velrazo.croberts.mantis.settings.ScoreSettings;
import com.velrazo.croberts.mantis.util.AppConfig;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

/**
 * Abstract class defining a shot. This class handles the underlying
 * database functionality and the majority of the accelerometer math.
 */
public abstract class Shot {

    //database values
    public int shotId;
    /**
     * Index of the trigger event in pitch and yaw; computeMetrics reads only samples before it.
     */
    public int shotIndex;
    /**
     * Set by computeMetrics to shotIndex minus 0.75 s of samples; start of the hold window.
     */
    public int holdIndex;
    /**
     * Set by computeMetrics to shotIndex minus 0.15 s of samples; end of the hold window and start
     * of the pull window.
     */
    public int pullIndex;
    /**
     * Samples per second; it turns the second-based windows in computeMetrics into index offsets,
     * and readFromJson uses 100 when the value is 0.
     */
    public int sampleRate;
    public int flags;
    /**
     * 100 minus the scaled distance from the steady position at fire; see computeMetrics for the
     * low-score remap.
     */
    public float score;
    public float split;
    /**
     * Direction of the last pre-fire point in degrees, in the range 0 up to 360 after the quadrant
     * correction.
     */
    public float angle;
    /**
     * Half the diagonal of the pitch and yaw range over the pull window; triggerHold is measured
     * the same way over the hold window.
     */
    public float triggerPull;
    public float triggerHold;

    /**
     * The date that this shot was fired
     */
    public Date timeStamp;

    /**
     * computeMetrics overwrites these values in place, centred on the steady position, so the
     * stored traces are the centred ones.
     */
    public ArrayList<Float> pitch;
    public ArrayList<Float> yaw;
    public ArrayList<Float> absolutePitch;
    public ArrayList<Float> absoluteRoll;

    /**
     * Code chosen by classifyProblem (or by RecoilShot.angleToIndex when read from JSON); 1 means
     * score of 95 or more.
     */
    public int problemType;
    public String problemString;
    public boolean bullseye = false;
    public boolean deleted = false;
    /**
     * Free-form data stored alongside the shot, such as the land point keys and target guid
     * written by saveLandPoint.
     */
    public JSONObject extras = new JSONObject();

    /**
     * Shot factory that creates a Shot of the subclass matching the target type
     * @param targetType the target type of this shot as reported by @ArcheryController
     * @return a shot object of the appropriate subclass
     */
    public static Shot create(int targetType) {
        Shot shot = null;
        // A type of -1 is treated as 3; the archery check still runs first, so 3 only reaches
        // ShotgunShot if ArcheryController.isTargetType(3) is false.
        if (targetType == -1) targetType = 3;
        if(ArcheryController.isTargetType(targetType)) {
            shot = new ArcheryShotAnalyzer();
        }else if (targetType == 3) {
            shot = new ShotgunShot();
        }else {
            shot = new RecoilShot();
        }
        return shot;
    }

    /**
     * Mean of list[start] up to list[end - 1]; for example start 10 and end 12 averages two
     * samples. When start equals end it divides 0 by 0 and returns NaN.
     */
    protected float average(ArrayList<Float> list, int start, int end) {
        double sum = 0.0;
        for (int i = start; i < end; i++) {
            sum += list.get(i);
        }
        return (float) (sum / (double) (end - start));
    }

    /**
     * Analysis run once the data pipe has filled in the shot's traces. Only the archery shot
     * (ArcheryShotAnalyzer) has work to do here; the other shots are measured by computeMetrics.
     */
    public void analyze()
    {
    }

    /**
     * Measures the shot metrics from the pitch and yaw data: centres the data on the
     * steady position, computes score and angle, filters the shot, measures the
     * trigger hold and pull and classifies the problem.
     * @return false if the shot was thrown out, true otherwise
     */
    public boolean computeMetrics(int fireType, boolean rightHanded)
    {
        //***********************************************************//
        //*********** attempt to measure a steady position ********* //
        //***********************************************************//

        int sampleRate = this.sampleRate;

        //steady position is measured between (.2s, .1s) before the trigger event
        final double steadyBegin = 0.2;
        final double steadyEnd = 0.1;

        // With sampleRate 100 and shotIndex 500 the steady window is samples 480 to 489. shotIndex
        // must be at least 0.2 s of samples, or the start index goes negative and get throws.
        float pitchCenter = average(pitch, shotIndex - (int) (sampleRate * steadyBegin), shotIndex - (int) (sampleRate * steadyEnd));
        float yawCenter = average(yaw, shotIndex - (int) (sampleRate * steadyBegin), shotIndex - (int) (sampleRate * steadyEnd));

        // Captured before the centring loop, so the same centre is subtracted by hand below.
        float lastPitch = pitch.get(shotIndex - 1);
        float lastYaw = yaw.get(shotIndex - 1);

        // Bounded by pitch.size() for both lists, so yaw must be at least as long as pitch.
        for (int i = 0; i < pitch.size(); i++) {
            pitch.set(i, pitch.get(i) - pitchCenter);
            yaw.set(i, yaw.get(i) - yawCenter);
        }

        lastPitch -= pitchCenter;
        lastYaw -= yawCenter;

        //shot direction is measured from the last point before fire
        if (lastYaw == 0.0f) {
            lastYaw = 1E-6f;
        }
        // atan only returns -π/2 to π/2; the quadrant is fixed after the trigger measurements.
        double angle = Math.atan(lastPitch / lastYaw);
        float radius = (float) (Math.pow((Math.pow(lastYaw, 2) + Math.pow(lastPitch, 2)), 0.5));

        // Fire type 1 doubles the distance penalty.
        int difficulty = fireType == 1 ? 2 : 1;

        // Example: radius 0.5 gives 60 at difficulty 1 and 20 at difficulty 2. Radius 1.2 at
        // difficulty 1 gives 4, which is under 10, so the stored score becomes (4 + 50) / 6 = 9.
        float score = 100 - radius * difficulty * 80;
        this.score = score;
        if (score < 10) this.score = (score + 50) / 6;

        //***********************************************************//
        //************ run this shot through our filter ************* //
        //***********************************************************//

        if (!isAccepted() && !AppConfig.keepRejectedShots) {
            Logger.logDebug("Shot", "WE ARE THROWING OUT THIS SHOT!");
            return false;

        }

        //***********************************************************//
        //*************** measure the trigger events **************** //
        //***********************************************************//

        //hold region begins .75 seconds before fire
        final double triggerHoldBegin = 0.75;
        final double triggerPullEnd   = 0.15;

        // With sampleRate 100 and shotIndex 500, endHold is 425 and endPull is 485: the hold
        // window is 425 to 484 and the pull window 485 to 499. An empty window makes
        // Collections.max throw.
        int endHold = shotIndex - (int) (sampleRate * triggerHoldBegin);
        int endPull = shotIndex - (int) (sampleRate * triggerPullEnd);

        holdIndex = endHold;
        pullIndex = endPull;

        // subList views are end-exclusive, so the two windows do not share a sample.
        List<Float> pitchList = pitch.subList(endHold, endPull);
        List<Float> yawList = yaw.subList(holdIndex, pullIndex);
        float pitchMax = Collections.max(pitchList);
        float pitchMin = Collections.min(pitchList);
        float yawMax = Collections.max(yawList);
        float yawMin = Collections.min(yawList);

        float pitchRange = pitchMax - pitchMin;
        float yawRange = yawMax - yawMin;

        // Example: pitch range 0.3 and yaw range 0.4 give sqrt(0.25) / 2 = 0.25.
        triggerHold = (float) Math.sqrt(pitchRange * pitchRange + yawRange * yawRange) / 2.0f;

        //slopes of pull begin AFTER end hold so that we're measuring data
        //that doesn't overlap with our hold region
        pitchList = pitch.subList(pullIndex, shotIndex);
        yawList = yaw.subList(pullIndex, shotIndex);
        pitchMax = Collections.max(pitchList);
        pitchMin = Collections.min(pitchList);
        yawMax = Collections.max(yawList);
        yawMin = Collections.min(yawList);

        pitchRange = pitchMax - pitchMin;
        yawRange = yawMax - yawMin;

        triggerPull = (float) Math.sqrt(pitchRange * pitchRange + yawRange * yawRange) / 2.0f;

        //***********************************************************//
        //********** fix the angle so that it's correct ************* //
        //***********************************************************//


        if ((lastPitch > 0.0 && lastYaw < 0.0) || (lastPitch <= 0.0 && lastYaw < 0.0)) {
            angle = angle + Math.PI; //fix the angle for Quad II & III
        } else if (lastPitch < 0.0 && lastYaw > 0.0) {
            angle = angle + 2 * Math.PI;
        }

        this.angle = (float) Math.toDegrees(angle);

        // classifyProblem reads this.score and this.angle, so it must come after both are stored.
        classifyProblem(fireType, rightHanded);

        return true;
    }


    /**
     * Checks run in order and the first true one accepts. The score test is strict, so a score
     * equal to minimumScore is rejected.
     */
    protected boolean isAccepted(){
        if (AppConfig.acceptAllShots) {
            return true;
        }
        if (MantisDevice.getInstance().isDfmx()) {
            return true;
        }
        if (AppConfig.shouldAcceptAll()) {
            return true;
        }
        if (DataController.getInstance().isHoldFlag()) {
            return true;
        }
        if (score > ScoreSettings.getInstance().minimumScore){
            return true;
        }
        return false;
    }

    /**
     * Loads this shot's data from an SQLite cursor
     *
     * @param cursor the cursor at the correct position in the SQLite database
     */
    protected void readFromCursor(Cursor cursor) {
        // Column names here must match the ones written by toContentValues, including the id
        // column assigned on insert.
        shotId          = cursor.getInt(cursor.getColumnIndex("id"));
        problemType     = cursor.getInt(cursor.getColumnIndex("problem_type"));
        problemString   = cursor.getString(cursor.getColumnIndex("problem_string"));
        score           = cursor.getFloat(cursor.getColumnIndex("score"));
        angle           = cursor.getFloat(cursor.getColumnIndex("angle"));
        split           = cursor.getFloat(cursor.getColumnIndex("split"));
        bullseye        = cursor.getInt(cursor.getColumnIndex("bullseye")) == 1;

        shotIndex       = cursor.getInt(cursor.getColumnIndex("shot_index"));
        pullIndex       = cursor.getInt(cursor.getColumnIndex("pull_index"));
        holdIndex       = cursor.getInt(cursor.getColumnIndex("hold_index"));

        triggerPull     = cursor.getFloat(cursor.getColumnIndex("trigger_pull"));
        triggerHold     = cursor.getFloat(cursor.getColumnIndex("trigger_hold"));

        deleted         = cursor.getInt(cursor.getColumnIndex("deleted")) == 1;

        sampleRate      = cursor.getInt(cursor.getColumnIndex("sample_rate"));
        // time_stamp holds epoch milliseconds, as written by toContentValues.
        timeStamp       = new Date(cursor.getLong(cursor.getColumnIndex("time_stamp")));

        String pitchJSONString = cursor.getString(cursor.getColumnIndex("pitch"));
        String yawJSONString = cursor.getString(cursor.getColumnIndex("yaw"));
        String extraJSONString = cursor.getString(cursor.getColumnIndex("extras"));
        String absPitchJSONString = cursor.getString(cursor.getColumnIndex("absolute_pitch"));

        JSONArray json;
        // Each trace is parsed in its own try so one bad column does not stop the rest. pitch is
        // assigned only after the JSON parses, so a failure leaves its previous value. The other
        // three lists are created before parsing and end up empty or partly filled.
        try {
            json = new JSONArray(pitchJSONString);
            pitch = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) {
                pitch.add((float) json.getDouble(i));
            }

        } catch (Exception ex) {
            Logger.logError("Shot", "" + ex, ex);
        }
        try {


            yaw = new ArrayList<>();
            json = new JSONArray(yawJSONString);

            for (int i = 0; i < json.length(); i++) {
                yaw.add((float) json.getDouble(i));
            }
        } catch (Exception ex) {
            Logger.logError("Shot", "" + ex, ex);
        }
        try {
            absolutePitch = new ArrayList<>();
            json = new JSONArray(absPitchJSONString);

            for (int i = 0; i < json.length(); i++) {
                absolutePitch.add((float) json.getDouble(i));
            }
        } catch (Exception ex) {
            Logger.logError("Shot", "" + ex, ex);
        }
        String absoluteRollJSONString = cursor.getString(cursor.getColumnIndex("cant"));
        try {
            absoluteRoll = new ArrayList<>();
            json = new JSONArray(absoluteRollJSONString);

            for (int i = 0; i < json.length(); i++) {
                absoluteRoll.add((float) json.getDouble(i));
            }
        } catch (Exception ex) {
            Logger.logError("Shot", "" + ex, ex);
        }
        try {
            // A null or empty extras column keeps the existing extras object.
            if (extraJSONString != null && !extraJSONString.isEmpty()) {
                extras = new JSONObject(extraJSONString);
            }
        } catch (Exception ex) {
            Logger.logError("Shot", "" + ex, ex);
        }
    }

    /**
     * Missing numeric keys come back from optDouble as NaN and missing ints as 0. toJson leaves
     * non-finite floats out, so they round-trip as NaN.
     */
    public void readFromJson(JSONObject json) {
        angle = (float) json.optDouble("angle");
        score = (float) json.optDouble("score");

        String extraString = json.optString("extras");
        // A non-empty string is parsed as an object; otherwise the value is read directly as a
        // JSON object.
        if(extraString.length()>0) {
            //extras may arrive as a JSON string
            try {
                extras = new JSONObject(extraString);
            }catch(JSONException jex) {
                Log.e("Shot", "Server null...");
            }
        }else
            extras = json.optJSONObject("extras");
        // Guarantees extras is non-null after reading, since optJSONObject returns null for a
        // missing key.
        if(extras == null)extras = new JSONObject();
        boolean isLeftHandedGun = json.optBoolean("right_handed");
        int fireType = json.optInt("gun_type");
        problemString = json.optString("problem");

        split = (float)json.optDouble("split");
        triggerHold = (float)json.optDouble("trigger_hold");
        triggerPull = (float)json.optDouble("trigger_pull");
        shotIndex = json.optInt("shot_index");
        pullIndex = json.optInt("pull_index");
        holdIndex = json.optInt("hold_index");
        bullseye = json.optBoolean("bullseye");
        timeStamp = new Date(json.optLong("time_stamp"));
        sampleRate = json.optInt("sample_rate");
        // problemType is rebuilt from angle rather than read. A NaN score fails this test and so
        // gets problemType 1.
        if(score < 95) {
            problemType = RecoilShot.angleToIndex(isLeftHandedGun, angle, fireType);
        }else {
            problemType = 1;
        }
        // Falls back to 100 so the second-based windows in computeMetrics stay non-empty.
        if(sampleRate==0)sampleRate = 100;

        pitch = Utilities.toFloatList(json.optJSONArray("pitch"));
        yaw = Utilities.toFloatList(json.optJSONArray("yaw"));
        absolutePitch = Utilities.toFloatList(json.optJSONArray("absolute_pitch"));
        absoluteRoll = Utilities.toFloatList(json.optJSONArray("absolute_roll"));
    }

    /**
     * Classifies the problem with this especific shot. The algorithm
     * is summarized below:
     * <p>
     * - If we got top marks, we ain't got no problem.<br>
     * - Determine that problem index based on the shot angle.
     * </p>
     * @param gunType the fire type of the shot
     * @param isLeftHandedGun the handedness flag passed to the fault message
     */
    protected void classifyProblem(int gunType, boolean isLeftHandedGun)
    {
        // Angles fall into 22.5° sectors around the circle; 337.5 and above wraps back to the same
        // code as below 22.5. A NaN angle fails every test and ends at 4.
        if (score >= 95.0f)
        {
            problemType = 1;
        }
        else if (angle < 22.5)
        {
            problemType = 4;
        }
        else if (angle < 67.5)
        {
            problemType = 6;
        }
        else if (angle < 112.5)
        {
            problemType = 2;
        }
        else if (angle < 157.5)
        {
            problemType = 10;
        }
        else if (angle < 202.5)
        {
            problemType = 5;
        }
        else if (angle < 225.0f && isLeftHandedGun && gunType == 0)
        {
            problemType = 12;
        }
        else if (angle < 247.5 && isLeftHandedGun && gunType == 0)
        {
            problemType = 13;
        }
        else if (angle < 247.5)
        {
            problemType = 11;
        }
        else if (angle < 292.5)
        {
            problemType = 3;
        }
        else if (angle < 315.0f && !isLeftHandedGun && gunType == 0)
        {
            problemType = 9;
        }
        else if (angle < 337.5 && !isLeftHandedGun && gunType == 0)
        {
            problemType = 8;
        }
        else if (angle < 337.5)
        {
            problemType = 7;
        }
        else
        {
            problemType = 4;
        }

        problemString = ShotFault.faultMessage(problemType,isLeftHandedGun,gunType);
    }



    /**
     * Leaves out id and session_id, so the same values serve both update and insert. A null
     * timeStamp omits time_stamp, leaving the column at its stored or default value.
     */
    protected ContentValues toContentValues(){
        ContentValues cv = new ContentValues();
        JSONArray pitchJSON    = new JSONArray(pitch);
        JSONArray yawJSON      = new JSONArray(yaw);
        JSONArray absPitchJSON = new JSONArray(absolutePitch);
        JSONArray absCantJSON  = new JSONArray(absoluteRoll);

        cv.put("problem_type",problemType);
        cv.put("problem_string",problemString);
        cv.put("score",score);
        cv.put("angle",angle);
        cv.put("split",split);

        cv.put("shot_index",shotIndex);
        cv.put("pull_index",pullIndex);
        cv.put("hold_index",holdIndex);

        cv.put("trigger_hold",triggerHold);
        cv.put("trigger_pull",triggerPull);

        cv.put("pitch",pitchJSON.toString());
        cv.put("yaw",yawJSON.toString());
        cv.put("absolute_pitch",absPitchJSON.toString());
        cv.put("cant",absCantJSON.toString());
        cv.put("extras",extras.toString());

        cv.put("bullseye",bullseye);
        cv.put("sample_rate",sampleRate);

        cv.put("deleted",deleted);

        if(timeStamp!=null)
        cv.put("time_stamp",timeStamp.getTime());
        return cv;
    }

    /**
     * Used for inserts, where the row must be tied to its session.
     */
    public ContentValues toContentValuesForSession(int sessionID){
        ContentValues cv = toContentValues();
        cv.put("session_id", sessionID);
        return cv;
    }

    void insertIntoDatabase(SQLiteDatabase db,int sessionID) {
        ContentValues cv = toContentValuesForSession(sessionID);
        long insertID = db.insert("shots", null, cv);

        // SQLiteDatabase.insert returns -1 on failure, which ends up in shotId.
        shotId = (int)insertID;

    }

    /**
     * A land point at exactly (0, 0) is treated as absent and returns null.
     */
    public Point2 getLandPoint(){
        double x = extras.optDouble("land_point_x", 0);
        double y = extras.optDouble("land_point_y", 0);
        if(x == 0 && y == 0)return null;
        return new Point2((float)x,(float)y);
    }

    /**
     * Keys match readFromJson rather than the table: absolute_roll instead of cant, problem
     * instead of problem_string. Any exception is logged and the partly filled object is still
     * returned. time_stamp goes last, so a null timeStamp only loses that key.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try{
            JSONArray pitchJSON    = new JSONArray(pitch);
            JSONArray yawJSON      = new JSONArray(yaw);
            JSONArray absPitchJSON = new JSONArray(absolutePitch);
            JSONArray absCantJSON  = new JSONArray(absoluteRoll);

            json.put("problem",problemString);
            putFinite(json, "score", score);
            putFinite(json, "angle", angle);
            putFinite(json, "split", split);
            json.put("pitch",pitchJSON);
            json.put("yaw", yawJSON);
            json.put("absolute_pitch",absPitchJSON);
            json.put("absolute_roll",absCantJSON);
            json.put("extras", extras);

            putFinite(json, "trigger_hold", triggerHold);
            putFinite(json, "trigger_pull", triggerPull);

            json.put("shot_index", shotIndex);
            json.put("hold_index", holdIndex);
            json.put("pull_index", pullIndex);

            json.put("bullseye",bullseye);

            json.put("sample_rate", sampleRate);

            json.put("time_stamp",timeStamp.getTime());
        }catch(Exception e){
            Log.i("chase", "Shot: There was an exception" + e.toString() );
        }
        return json;
    }

    /** org.json refuses NaN and infinite numbers, so such a value is left out; optDouble reads it back as NaN. */
    protected static void putFinite(JSONObject item, String key, float value) throws JSONException {
        if(!Float.isNaN(value) && !Float.isInfinite(value)){
            item.put(key, value);
        }
    }

    public void updateInDatabase() {
        // A shotId of 0 means the shot was never inserted, so there is no row to update.
        if(shotId == 0)return;
        DatabaseCore dbc = DatabaseCore.getInstance();
        SQLiteDatabase db = dbc.getWritableDatabase();
        ContentValues cv = toContentValues();
        db.update("shots",cv,"id=" + shotId,null);
    }

    @Override
    public String toString(){
        // Without a problem string only the score is shown.
        if(problemString != null)
            return problemString + " " + score;
        return "" + score;
    }

    /**
     * pt must be non-null: it is read for the log message before the try block.
     */
    public void saveLandPoint(Session session, Point2 pt, String guid) {
        Logger.logDebug("Shot", "Saving " + pt.x + ", " + pt.y + " as the land point");
        try {
            extras.put("land_point_x", pt.x);
            extras.put("land_point_y", pt.y);
            if (guid != null) {
                extras.put("target_guid", guid);
            }
        }catch(Exception ex) {
            Logger.logError("Shot", "" + ex, ex);
        }
        // extras is updated first so the row write includes the new land point; clearPk runs only
        // after the database update.
        updateInDatabase();
        session.clearPk();
    }

    /**
     * No-op here; subclasses may override it to reset their own state.
     */
    public void clear() {
        //empty by default
    }



    
}
