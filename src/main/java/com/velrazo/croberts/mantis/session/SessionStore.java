/*
 * Keeps a session's saved targets as a JSON array under the "targets" key of the inherited extras
 * object, and counts shots that beat the drill's par time. saveTarget and deleteTarget rebuild
 * that array, matching entries by guid, then replace or drop the match. deleteTarget calls
 * updateRow itself, and saveTarget does not. loadTargets parses the array back and numbers the
 * targets by position.
 */
package com.velrazo.croberts.mantis.session;

import java.util.ArrayList;

import com.velrazo.croberts.mantis.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionStore extends Session {

    /**
     * Builds a new array that swaps each entry whose guid equals t.guid for t's JSON and keeps the
     * other object entries; non-object entries are dropped. If nothing matched, t is appended, and
     * a duplicated guid is replaced at every occurrence.
     */
    public void saveTarget(Target t) {
        JSONArray saveTargets = extras.optJSONArray("targets");
        JSONArray targetsArray = new JSONArray();
        if(saveTargets==null){
            saveTargets = new JSONArray();
        }

        Logger.logDebug("Session", "Saving... "+ t.toJson());

        boolean found = false;
        for(int i=0; i<saveTargets.length(); i++){
            JSONObject obj = saveTargets.optJSONObject(i);
            if(obj!=null){
                if(obj.optString("guid").equals(t.guid)){
                    targetsArray.put(t.toJson());
                    found=true;
                }else{
                    targetsArray.put(obj);
                }
            }
        }
        if(!found){
            targetsArray.put(t.toJson());
        }

        try{
            extras.put("targets", targetsArray);
        }
        catch (JSONException e){
            Logger.logError("Session", ""+e, e);
        }

    }

    public ArrayList<Target> loadTargets(){
        ArrayList<Target> targets = new ArrayList<Target>();
        JSONArray targetsArray = extras.optJSONArray("targets");
        if (targetsArray != null) {
            Logger.logDebug("Session", "There are "+targetsArray+" saved");
            for(int i=0; i<targetsArray.length(); i++){
                Target t = Target.parseJson(targetsArray.optJSONObject(i));
                if(t!=null){
                    // hitCount comes from the position in the stored array, starting at 1, so an
                    // entry that fails to parse still uses up its number.
                    t.hitCount = i+1;
                    targets.add(t);
                }
            }
        }
        else{
            Logger.logDebug("Session", "targets not found");
        }
        return targets;
    }

    /**
     * Counts shots whose split is below the drill's par time and whose score is at least 85, and
     * returns 0 when the drill has no par time. For example, par 1.5 with splits 1.2 (score 90)
     * and 1.4 (score 80) counts 1.
     */
    public int countGoodShots(){
        Drill drill = getDrill();
        if(!drill.hasParTime())return 0;
        ArrayList<Shot> shots = getShots();
        if(shots.size()==0)return 0;

        int good = 0;
        for(Shot s:shots){
            if(s.split<drill.parTime && s.score>=85){
                good ++;
            }
        }
        return good;
    }

    /**
     * Rebuilds the array without any entry whose guid equals t.guid, so every duplicate is removed
     * and non-object entries are dropped too, then calls updateRow once extras has changed.
     */
    public void deleteTarget(Target t){
        JSONArray saveTargets = extras.optJSONArray("targets");
        JSONArray targetsArray = new JSONArray();
        if(saveTargets==null){
            saveTargets = new JSONArray();
        }

        Logger.logDebug("Session", "Saving... "+ t.toJson());

        for(int i=0; i<saveTargets.length(); i++){
            JSONObject obj = saveTargets.optJSONObject(i);
            if(obj!=null){
                if(!obj.optString("guid").equals(t.guid)){
                    targetsArray.put(obj);
                }
            }
        }

        try{
            extras.put("targets", targetsArray);
        }
        catch (JSONException e){
            Logger.logError("Session", ""+e, e);
        }
        updateRow();
    }

}
