package com.velrazo.croberts.mantis.session;

import org.json.JSONObject;

public class DrillStep {

    public String name = "";
    public boolean done = false;

    public JSONObject json = null;

    public String type;
    public boolean buzzer;
    public Shot parent;
    public String note = null;
    /**
     * Speak steps marked exclude_intro are left out of the drill's spoken introduction.
     */
    public boolean excludeIntro = false;
    /**
     * Exposure settings of the step (time, wait, shots, distance); null when it has none.
     */
    public JSONObject exposure = null;

    public void readJson(JSONObject json) {
        type = json.optString("type");
        buzzer = json.optBoolean("buzzer");
        name = json.optString("name");
    }

    public Shot getParent() {
        return parent;
    }

    public void setParent(Shot parent) {
        this.parent = parent;
    }


    public boolean isNotShot() {
        return !this.isShot();
    }
    /**
     * type must be set first. readJson leaves it as an empty string at worst, but before readJson
     * it is null and this throws.
     */
    public boolean isShot() { return type.equals("shot"); }

}
