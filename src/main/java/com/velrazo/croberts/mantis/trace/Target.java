/*
 * Describes a target by id, type and distance, with the distance stored in the unit named by
 * distanceType. Any unit other than "cm" is handled as yards. The target converts to and from
 * JSON.
 */
package com.velrazo.croberts.mantis.trace;

import com.velrazo.croberts.mantis.session.FrameSize;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.RandomId;

import org.json.JSONException;
import org.json.JSONObject;

public class Target {

    public String guid;

    public int rangeIndex = 0;

    public String type = "";

    public boolean resolved;

    public FrameSize startPoint = null;
    public FrameSize endPoint = null;

    /**
     * Kept in the current unit; getDistance converts it to centimetres.
     */
    private Float distanceValue;
    private String distanceType = "cm";

    public Target() {
        guid = RandomId.generateUniqueId();
        resetDefaultDistance();
    }

    /**
     * The default is 2000 when the unit is "cm", and 20 for any other unit.
     */
    private void resetDefaultDistance(){
        if(distanceType.equals("cm")){
            // 20m
            this.distanceValue = 2000f;
        }else{
            // 20 yards
            this.distanceValue = 20f;
        }
    }

    protected void fromJson(JSONObject inputJson) {
        if (inputJson == null) return;

        // A missing key yields "" for the strings and NaN for the distance, while the unit falls
        // back to "cm".
        this.guid = inputJson.optString("guid");
        this.type = inputJson.optString("type");
        this.distanceValue = (float)inputJson.optDouble("distance");
        this.distanceType = inputJson.optString("distance_type", "cm");
    }

    public float getDistance() {
        // Centimetres are returned as stored. Yards are divided by the yards in one centimetre, so
        // 20 yards gives about 1828.8.
        if(distanceType.equals("cm")) {
            return this.distanceValue;
        }else{
            // yards to cm
            return this.distanceValue / 0.0109361f;
        }
    }

    public float getDistanceMeters(){
        if(distanceType.equals("cm")) {
            // Example: 2000 cm gives 20.0, which getDistanceText turns into "20.0m".
            return this.getDistance() / 100f;
        }else{
            return this.distanceValue;
        }
    }


    public String getDistanceText(){
        if(distanceType.equals("cm")) {
            return getDistanceMeters() + "m";
        }else{
            return getDistanceMeters() + "y";
        }
    }

    public String getDistanceType() {
        return distanceType;
    }

    public void setDistance(float distance) {
        this.distanceValue = distance;
    }

    /**
     * With resetDefault, the value becomes that unit's default. Without it, the same number is
     * kept and read in the new unit.
     */
    public void setDistanceType(String distanceType, boolean resetDefault) {
        this.distanceType = distanceType;
        if(resetDefault) {
            this.resetDefaultDistance();
        }
    }

    public JSONObject toJson() {
        JSONObject target = new JSONObject();

        try  {
            target.put("guid", guid);
            target.put("type", type);
            // Written unconverted, so fromJson restores it together with its unit.
            target.put("distance", this.distanceValue);
            target.put("distance_type", this.distanceType);
        } catch (JSONException e) {
            Logger.logError("Target", "" + e, e);
        }

        return target;
    }

}
