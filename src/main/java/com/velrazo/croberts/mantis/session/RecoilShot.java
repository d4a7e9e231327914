/*
 * Extends a shot record with recoil traces, recoil metrics, draw-stroke timings, a rapid-fire
 * score and range details. It moves these fields between database rows, JSON and the analysis
 * code. readFromCursor and toContentValues map the same columns, and readFromJson and toJson map
 * the same keys. The recoil block is written only when a pitch trace is present, and toJson adds
 * the timing block only when holsterTotalTime is positive. analyzeRecoil takes raw pitch and yaw
 * traces plus a combined pitch trace, removes offset and drift, zeroes them at the shot, asks the
 * stabilization predictor where the trace settles and fills the recoil fields, while static
 * helpers map angles to direction degrees and index codes.
 */
package com.velrazo.croberts.mantis.session;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.StabilizationPredictor;
import com.velrazo.croberts.mantis.util.Logger;

public class RecoilShot extends Shot {

    /**
     * Pitch and yaw from the shot sample onward, zeroed at the shot and trimmed by analyzeRecoil;
     * they are stored as JSON number arrays.
     */
    public ArrayList<Float> recoilPitch, recoilYaw;

    //Recoil values
    public int stabilizationIndex;
    /**
     * recoilAngle is in degrees, taken from the average yaw over the average pitch during the
     * rise; recoilWidth is the yaw range from the shot up to stabilization.
     */
    public float recoilAngle, recoilWidth;
    /**
     * muzzleRise is the highest pitch during the rise. recoveryTime is stabilizationIndex divided
     * by sampleRate, so 120 samples at 400 per second gives 0.3.
     */
    public float muzzleRise, recoveryTime;

    //Draw stroke values
    public float gripTime;
    public float holsterPullTime;
    public float horizontalTime;
    public float holsterTargetTime;
    public float horizontalToShotTime;
    public float holsterTotalTime;

    /**
     * Yaw spread in a window just before the shot, set by computeRapidFireScore.
     */
    public float rapidFireScore;

    public float distance;
    public String target, position;

    @Override
    protected void readFromCursor(Cursor cursor){
        super.readFromCursor(cursor);

        String pitchString = cursor.getString(cursor.getColumnIndex("recoil_pitch"));
        String yawString = cursor.getString(cursor.getColumnIndex("recoil_yaw"));

        // Both trace columns must be non-null and non-empty before the recoil block is parsed;
        // otherwise the recoil fields keep whatever values they held before.
        if(pitchString != null && yawString != null) {
            if(!pitchString.isEmpty() && !yawString.isEmpty()) {
                try {
                    JSONArray pitchJson = new JSONArray(pitchString);
                    recoilPitch = new ArrayList<Float>();
                    for (int i = 0; i < pitchJson.length(); i++) {
                        recoilPitch.add((float) pitchJson.getDouble(i));
                    }

                    recoilYaw = new ArrayList<Float>();
                    JSONArray yawJson = new JSONArray(yawString);
                    for (int i = 0; i < yawJson.length(); i++) {
                        recoilYaw.add((float) yawJson.getDouble(i));
                    }

                    // A malformed trace throws before these reads, so in that case the scalar
                    // recoil fields keep their earlier values.
                    stabilizationIndex = cursor.getInt(cursor.getColumnIndex("stabilization_index"));
                    recoilAngle = cursor.getFloat(cursor.getColumnIndex("recoil_angle"));
                    recoilWidth = cursor.getFloat(cursor.getColumnIndex("recoil_width"));
                    muzzleRise = cursor.getFloat(cursor.getColumnIndex("muzzle_rise"));
                    recoveryTime = cursor.getFloat(cursor.getColumnIndex("recovery_time"));
                } catch (Exception e) {
                    // The failure is logged and reading goes on, so the timing and range columns
                    // below are still loaded.
                    Logger.logError("Shot", "" + e, e);
                }
            }
        }

        // Timing, score and range columns are read whether or not recoil data was present.
        gripTime = cursor.getFloat(cursor.getColumnIndex("grip_time"));
        holsterPullTime = cursor.getFloat(cursor.getColumnIndex("holster_pull_time"));
        horizontalTime = cursor.getFloat(cursor.getColumnIndex("horizontal_time"));
        holsterTargetTime = cursor.getFloat(cursor.getColumnIndex("holster_target_time"));
        horizontalToShotTime = cursor.getFloat(cursor.getColumnIndex("horizontal_to_shot_time"));
        holsterTotalTime = cursor.getFloat(cursor.getColumnIndex("holster_total_time"));

        rapidFireScore = cursor.getFloat(cursor.getColumnIndex("rapid_fire_score"));

        distance = cursor.getFloat(cursor.getColumnIndex("distance"));
        target = cursor.getString(cursor.getColumnIndex("target"));
        position = cursor.getString(cursor.getColumnIndex("position"));
    }

    @Override
    public void readFromJson(JSONObject obj){
        super.readFromJson(obj);

        // Fresh lists are always assigned, so an object without traces leaves empty lists rather
        // than null, and toContentValues and toJson then skip the recoil block.
        ArrayList<Float> recoilPitch = new ArrayList<Float>();
        ArrayList<Float> recoilYaw = new ArrayList<Float>();
        JSONArray pitchJson = obj.optJSONArray("recoil_pitch");
        JSONArray yawJson = obj.optJSONArray("recoil_yaw");
        if (pitchJson != null) {
            for (int i = 0; i < pitchJson.length(); i++) {
                recoilPitch.add((float) pitchJson.optDouble(i));
            }
        }
        if (yawJson != null) {
            for (int i = 0; i < yawJson.length(); i++) {
                recoilYaw.add((float) yawJson.optDouble(i));
            }
        }

        this.recoilPitch = recoilPitch;
        this.recoilYaw = recoilYaw;
        // Missing keys read as 0 from optInt and as NaN from optDouble, so absent float fields
        // become NaN rather than 0.
        stabilizationIndex = obj.optInt("stabilization_index");
        recoilAngle = (float) obj.optDouble("recoil_angle");
        recoilWidth = (float) obj.optDouble("recoil_width");
        muzzleRise = (float) obj.optDouble("muzzle_rise");
        recoveryTime = (float) obj.optDouble("recovery_time");

        gripTime = (float) obj.optDouble("grip_time");
        holsterPullTime = (float) obj.optDouble("holster_pull_time");
        horizontalTime = (float) obj.optDouble("horizontal_time");
        holsterTargetTime = (float) obj.optDouble("holster_target_time");
        horizontalToShotTime = (float) obj.optDouble("horizontal_to_shot_time");
        holsterTotalTime = (float) obj.optDouble("holster_total_time");

        rapidFireScore = (float) obj.optDouble("rapid_fire_score");

        distance = (float) obj.optDouble("distance");
        // A missing target or position becomes an empty string, not null.
        target = obj.optString("target");
        position = obj.optString("position");
    }

    @Override
    protected ContentValues toContentValues(){
        ContentValues values = super.toContentValues();
        // Recoil columns are written only when a pitch trace exists, which matches
        // readFromCursor's check for non-empty trace strings.
        if(recoilPitch!=null && !recoilPitch.isEmpty()) {
            values.put("recoil_pitch", new JSONArray(recoilPitch).toString());
            values.put("recoil_yaw", new JSONArray(recoilYaw).toString());
            values.put("stabilization_index", stabilizationIndex);
            values.put("recoil_angle", recoilAngle);
            values.put("recoil_width", recoilWidth);
            values.put("muzzle_rise", muzzleRise);
            values.put("recovery_time", recoveryTime);
        }

        values.put("problem_string", problemString);
        values.put("problem_type", problemType);

        values.put("grip_time", gripTime);
        values.put("holster_pull_time", holsterPullTime);
        values.put("horizontal_time", horizontalTime);
        values.put("holster_target_time", holsterTargetTime);
        values.put("horizontal_to_shot_time", horizontalToShotTime);
        values.put("holster_total_time", holsterTotalTime);

        values.put("rapid_fire_score", rapidFireScore);

        values.put("distance", distance);
        values.put("target", target);
        values.put("position", position);

        return values;
    }

    @Override
    public JSONObject toJson(){
        JSONObject item = super.toJson();

        try {
            if(recoilPitch!=null && !recoilPitch.isEmpty()) {
                item.put("recoil_pitch", new JSONArray(recoilPitch));
                item.put("recoil_yaw", new JSONArray(recoilYaw));
                item.put("stabilization_index", stabilizationIndex);
                putFinite(item, "recoil_angle", recoilAngle);
                putFinite(item, "recoil_width", recoilWidth);
                putFinite(item, "muzzle_rise", muzzleRise);
                putFinite(item, "recovery_time", recoveryTime);
            }
            // Timing keys are emitted only when a total draw time was recorded, so shots without a
            // draw stroke leave them out.
            if(holsterTotalTime>0){
                putFinite(item, "grip_time", gripTime);
                putFinite(item, "holster_pull_time", holsterPullTime);
                putFinite(item, "horizontal_time", horizontalTime);
                putFinite(item, "holster_target_time", holsterTargetTime);
                putFinite(item, "horizontal_to_shot_time", horizontalToShotTime);
                putFinite(item, "holster_total_time", holsterTotalTime);
            }
            putFinite(item, "rapid_fire_score", rapidFireScore);
        } catch (Exception e) {

            Log.i("chase", "Shot: There was an exception" + e.toString());
        }

        return item;
    }

    /**
     * Measures the yaw spread in a window that ends just before the shot sample. The window is two
     * thirds of the split, capped at half a second, converted to samples. For example, a split of
     * 0.6 at sampleRate 200 gives min(0.5, 0.4) = 0.4 s, which is 80 samples, and the score is max
     * minus min yaw over yaw[shotIndex-80 .. shotIndex-1]. shotIndex must therefore be at least
     * that sample count.
     */
    public void computeRapidFireScore(){
        // A split outside the open range (0, 1) leaves rapidFireScore unchanged; a non-positive
        // split would otherwise give an empty window, on which Collections.max throws.
        if(!isValidRatio())return;

        int max = (int)(sampleRate * Math.min(0.5f,split*2f/3f));
        ArrayList<Float> y = new ArrayList<Float>(yaw.subList(shotIndex-max, shotIndex));
        rapidFireScore = Collections.max(y)-Collections.min(y);
    }

    /**
     * Needs at least 200 samples before shotIndex, because the stillness search starts there, and
     * at least 100 after it, because of the peak search. Outside debug mode the noisy lists are
     * the caller's pitch and yaw lists, so the offset, drift and zeroing steps change them in
     * place. Only the recoil fields and the trimmed trace copies are kept on this shot.
     */
    public void analyzeRecoil(List<Float> pitch, List<Float> yaw, List<Float> combinedPitch, int shotIndex){
        // recoilCutoff sets the 200-sample search range before the shot and the 10-sample minimum
        // distance from shot to peak.
        int recoilCutoff = 50;

        List<Float> recoilPitchNoisy = pitch;
        List<Float> recoilYawNoisy = yaw;

        List<Float> recoilCombinedPitch = combinedPitch;
        if(DebugFlags.getInstance().isRecoilDebug()){
            //Remove the shot noise from the traces
            recoilCombinedPitch = combinedPitch.subList(0, shotIndex);
            recoilCombinedPitch.addAll(combinedPitch.subList(shotIndex+15,combinedPitch.size()));
            recoilPitchNoisy = pitch.subList(0, shotIndex);
            recoilPitchNoisy.addAll(pitch.subList(shotIndex+15,pitch.size()));
            recoilYawNoisy = yaw.subList(0, shotIndex);
            recoilYawNoisy.addAll(yaw.subList(shotIndex+15,yaw.size()));
        }

        if(DataController.getInstance().session.getShotCount()==2){
            Log.i("chase", "tenth shot");
        }

        //Find the stillest combined pitch section before the shot
        int searchRange = recoilCutoff*4;
        int preDenoiseIndex = shotIndex-searchRange;
        // Still 300 when the post-shot run search starts, so that search accepts any run with a
        // range under 300.
        float maxStableRange = 300;
        int minStableIndex = 0;
        float minStableRange = 300;
        for(int i=preDenoiseIndex; i<shotIndex-40; i++){
            List<Float> range = recoilCombinedPitch.subList(i, i+40);
            float rangeScore = Collections.max(range) - Collections.min(range);
            if(rangeScore<minStableRange){
                minStableRange =  rangeScore;
                minStableIndex=i;
            }
        }

        //Correction for trace distortion
        float offset = 0;
        for(int i=minStableIndex+8; i<minStableIndex+38; i++){
            offset += recoilPitchNoisy.get(i)-recoilCombinedPitch.get(i);
        }
        offset /= 30;

        for(int i=0; i<recoilPitchNoisy.size(); i++){
            recoilPitchNoisy.set(i, recoilPitchNoisy.get(i)-offset);
        }

        //Find where the trace settles after the shot
        int denseSearchStart = shotIndex+20;
        int denseSearchWidth = 130;
        int denseSearchRun = 60;
        float averageChange = 0;
        // First finds the 130-sample window with the smallest range whose minimum combined pitch
        // is under 90. It then finds the stillest 60-sample run inside that window and averages
        // pitch minus combined over that run.
        if(recoilPitchNoisy.size()>denseSearchStart+denseSearchWidth){
            //expand search
            float maxStableRange2 = 300;
            int maxStableIndex2 = denseSearchStart;
            int searchRange2 = denseSearchWidth;
            for(int i=denseSearchStart; i<recoilPitchNoisy.size()-searchRange2; i++){
                List<Float> range = recoilCombinedPitch.subList(i, i + searchRange2);
                float rangeMin = Collections.min(range);
                float rangeScore = Collections.max(range) - rangeMin;
                if(rangeScore<maxStableRange2 && rangeMin<90){
                    maxStableRange2 =  rangeScore;
                    maxStableIndex2=i;
                }
            }

            // If no run has a range under 300, minStableIndex still points at the pre-shot window,
            // and the average below is taken there.
            for(int i=maxStableIndex2; i<maxStableIndex2+searchRange2-denseSearchRun; i++){
                List<Float> range = recoilCombinedPitch.subList(i, i + denseSearchRun);
                float rangeScore = Collections.max(range) - Collections.min(range);
                if(rangeScore<maxStableRange){
                    maxStableRange =  rangeScore;
                    minStableIndex=i;
                }
            }

            for(int i=minStableIndex; i<minStableIndex+denseSearchRun; i++){
                averageChange += recoilPitchNoisy.get(i)-recoilCombinedPitch.get(i);
            }
            averageChange /= (float)denseSearchRun;
        }
        else{
            //relax
            int searchRange2 = 20;
            for(int i=denseSearchStart; i<recoilPitchNoisy.size()-searchRange2; i++){
                List<Float> range = recoilCombinedPitch.subList(i, i + searchRange2);
                float rangeMin = Collections.min(range);
                float rangeScore = Collections.max(range) - rangeMin;
                if(rangeScore<maxStableRange && rangeMin<90){
                    maxStableRange =  rangeScore;
                    minStableIndex=i;
                }
            }

            for(int i=minStableIndex; i<minStableIndex+searchRange2; i++){
                averageChange += recoilPitchNoisy.get(i)-recoilCombinedPitch.get(i);
            }
            averageChange /= (float)searchRange2;
        }

        //Remove the drift, ramping it in up to the peak
        int maxPeak = recoilPitchNoisy.indexOf(Collections.max(recoilPitchNoisy.subList(shotIndex,shotIndex+100)));
        if(maxPeak-shotIndex<recoilCutoff/5){
            maxPeak+=recoilCutoff/5;
        }
        int maxPeakStart = maxPeak-shotIndex;
        // Drift is subtracted linearly, growing from zero at the shot to the full averageChange at
        // the peak, and then in full afterward. For example, a peak 20 samples after the shot with
        // averageChange 2 subtracts 1.0 at sample 10 and 2 from sample 20 on.
        for(int i=shotIndex; i<maxPeak; i++){
            recoilPitchNoisy.set(i, recoilPitchNoisy.get(i)-(i-shotIndex)*averageChange/maxPeakStart);
        }
        for(int i=maxPeak; i<recoilPitchNoisy.size(); i++){
            recoilPitchNoisy.set(i, recoilPitchNoisy.get(i)-averageChange);
        }

        //Zero the data
        float basePitch = recoilPitchNoisy.get(shotIndex);
        float baseYaw = recoilYawNoisy.get(shotIndex);
        for(int i=0; i<recoilPitchNoisy.size(); i++){
            recoilPitchNoisy.set(i, recoilPitchNoisy.get(i)-basePitch);
            recoilYawNoisy.set(i, recoilYawNoisy.get(i)-baseYaw);
        }

        //Traces from the shot onwards
        ArrayList<Float> shotPitch = new ArrayList<Float>(recoilPitchNoisy.subList(shotIndex,recoilPitchNoisy.size()));
        ArrayList<Float> shotYaw = new ArrayList<Float>(recoilYawNoisy.subList(shotIndex,recoilYawNoisy.size()));
        int riseIndex = shotIndex-maxPeak;

        //Every 4th sample from the search start, padded to the predictor window
        int denoiseWindow = 350;

        StabilizationPredictor recoilPredictor = StabilizationPredictor.getInstance();
        ArrayList<Float> recoverPitch = new ArrayList<Float>();
        ArrayList<Float> recoverYaw = new ArrayList<Float>();
        for(int i=preDenoiseIndex; i<recoilPitchNoisy.size(); i+=4){
            recoverPitch.add(recoilPitchNoisy.get(i));
            recoverYaw.add(recoilYawNoisy.get(i));
        }

        while (recoverPitch.size()<denoiseWindow){
            recoverPitch.add(0f);
            recoverYaw.add(0f);
        }

        // The prediction is scaled by 1200 into a sample count after the shot, and counts under 10
        // mean no prediction. For example, 0.1 gives 120, while 0.005 gives 6 and becomes 0.
        float predictionIndex = recoilPredictor.predict(recoverPitch, recoverYaw);
        int stabilizationDenoiseIndex = (int)(predictionIndex*1200);
        if(stabilizationDenoiseIndex<10){
            stabilizationDenoiseIndex = 0;
        }

        // With a prediction, the stored traces are cut at the stabilization sample plus 0.2 s of
        // samples. For example, index 120 at sampleRate 400 keeps min(size, 200) samples.
        int trimmedSize = shotPitch.size();
        if(stabilizationDenoiseIndex!=0){
            trimmedSize = Math.min(trimmedSize, stabilizationDenoiseIndex + (int)(0.2f*sampleRate));
        }
        recoilPitch = new ArrayList<Float>(shotPitch.subList(0, trimmedSize));
        recoilYaw = new ArrayList<Float>(shotYaw.subList(0, trimmedSize));

        //Collect the rise until the pitch goes negative or the trace stabilizes
        ArrayList<Float> risePitch = new ArrayList<Float>();
        ArrayList<Float> riseYaw = new ArrayList<Float>();
        for(int i=1; i<shotPitch.size() && (!(shotPitch.get(i)<0) || risePitch.size()<=5)
                && (stabilizationDenoiseIndex<=0 || i<=stabilizationDenoiseIndex); i++){
            risePitch.add(shotPitch.get(i));
            riseYaw.add(shotYaw.get(i));
        }
        float riseYawValue = average(riseYaw, 0, riseYaw.size());
        float risePitchValue = average(risePitch, 0, risePitch.size());

        // Without a prediction, stabilizationIndex and recoveryTime keep their earlier values, and
        // the full post-shot length bounds the width calculation instead.
        if(stabilizationDenoiseIndex!=0){
            stabilizationIndex = stabilizationDenoiseIndex;
            recoveryTime = 1f/sampleRate*stabilizationDenoiseIndex;
        }
        else{
            stabilizationDenoiseIndex = shotPitch.size();
        }

        // Taking atan of the yaw average over the pitch average keeps the result within ±90
        // degrees. Averages of 1 and 1 give 45, a zero pitch average gives ±90, and both zero give
        // NaN.
        recoilAngle = (float)Math.toDegrees(Math.atan(riseYawValue/risePitchValue));
        int widthEnd = Math.min(stabilizationDenoiseIndex, shotYaw.size());
        // The width is the yaw range from the shot up to the stabilization sample or the end of
        // the trace.
        recoilWidth = Collections.max(shotYaw.subList(0, widthEnd)) - Collections.min(shotYaw.subList(0, widthEnd));
        if(risePitch.size()>0){
            muzzleRise = Collections.max(risePitch);
        }
        else{
            muzzleRise = shotPitch.get(riseIndex);
        }
    }

    public boolean isValidRatio(){
        // Both bounds are exclusive, so splits of exactly 0 or 1 fail.
        return split>0 && split<1;
    }

    public boolean hasTimings(){
        // Timings count as present when any one of grip, pull and holster-to-target time is
        // non-zero; the other timing fields are not checked.
        return !(gripTime==0 && holsterPullTime==0 && holsterTargetTime==0);
    }

    /**
     * Maps each index code from angleToIndex to the degrees angleToDirection returns for the same
     * sector. Unknown codes give 0, the same as index 2.
     */
    public static float indexToDirection(int index){
        switch (index){
            case 4:
                return 90;
            case 6:
                return 45;
            case 2:
                return 0;
            case 10:
                return -45;
            case 5:
                return -90;
            case 12:
                return -135+11.25f;
            case 13:
                return -135-11.25f;
            case 11:
                return -135;
            case 3:
                return 180;
            case 9:
                return 135+11.25f;
            case 8:
                return 135-11.25f;
            case 7:
                return 135;
            default: return 0;
        }
    }

    /**
     * Buckets the angle into 45-degree sectors and returns 90 minus the sector centre, wrapped
     * into (-180, 180]. Both angles under 22.5, negatives included, and angles of 337.5 or more
     * give 90. For mount 0, the 202.5–247.5 sector is split into ±11.25 halves when backwards, and
     * the 292.5–337.5 sector when not. For example, 230 backwards on mount 0 gives -146.25, and on
     * mount 1 gives -135.
     */
    public static float angleToDirection(float angle, boolean backwards, int shotMount){
        if(angle<22.5){
            return 90;
        }
        else if(angle<67.5){
            return 45;
        }
        else if(angle<112.5){
            return 0;
        }
        else if(angle<157.5) {
            return -45;
        }
        else if(angle<202.5) {
            return -90;
        }
        else if(angle<225 && backwards && shotMount == 0) {
            return -135+11.25f;
        }
        else if(angle<247.5 && backwards && shotMount == 0) {
            return -135-11.25f;
        }
        else if(angle<247.5) {
            return -135;
        }
        else if(angle<292.5) {
            return 180;
        }
        else if(angle<315 && !backwards && shotMount == 0) {
            return 135+11.25f;
        }
        else if(angle<337.5 && !backwards && shotMount == 0) {
            return 135-11.25f;
        }
        else if(angle<337.5) {
            return 135;
        }
        else{
            return 90;
        }
    }

    /**
     * Uses the same bounds as angleToDirection, so indexToDirection(angleToIndex(b, a, m)) equals
     * angleToDirection(a, b, m). Note that the boolean comes first here.
     */
    public static int angleToIndex(boolean backwards, float angle, int shotMount){
        if(angle<22.5){
            return 4;
        }
        else if(angle<67.5){
            return 6;
        }
        else if(angle<112.5){
            return 2;
        }
        else if(angle<157.5) {
            return 10;
        }
        else if(angle<202.5) {
            return 5;
        }
        else if(angle<225 && backwards && shotMount == 0) {
            return 12;
        }
        else if(angle<247.5 && backwards && shotMount == 0) {
            return 13;
        }
        else if(angle<247.5) {
            return 11;
        }
        else if(angle<292.5) {
            return 3;
        }
        else if(angle<315 && !backwards && shotMount == 0) {
            return 9;
        }
        else if(angle<337.5 && !backwards && shotMount == 0) {
            return 8;
        }
        else if(angle<337.5) {
            return 7;
        }
        else{
            return 4;
        }
    }
}
