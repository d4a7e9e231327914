/*
 * Builds drills from the bundled uk_drills.json asset and caches them in a static list. Each root
 * entry yields one drill, plus one more for each "clone_as" entry. parseDrill reads the overrides
 * from the definition object and everything else from the shared root, expanding each action into
 * DrillSteps. The same drills are also appended to the list returned by Drill.getAll. getSpeech
 * joins the drill's speak steps into a numbered introduction.
 */
package com.velrazo.croberts.mantis.session;

import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UkDrill extends Drill {

    private static ArrayList<UkDrill> DRILLS;

    /**
     * Set on every drill parsed from uk_drills.json.
     */
    public boolean isUkDrill;
    /**
     * The spoken introduction, built from the speak steps on the first getSpeech call.
     */
    private String speech;

    public UkDrill() {
        new JSONArray();
    }

    /**
     * drillDef gives the per-drill overrides, name and id, and root gives the shared flags and
     * actions. For the main drill both arguments are the same object. Missing numeric overrides
     * come back as 0 or NaN, and both fail the "> 0" checks below, so they are ignored.
     */
    private static UkDrill parseDrill(JSONObject root, JSONObject drillDef) {
        int distanceOverride = drillDef.optInt("distance");
        double cadenceOverride = drillDef.optDouble("cadence");
        int exposureOverride = drillDef.optInt("exposure");
        String positionOverride = drillDef.optString("position");
        String targetOverride = drillDef.optString("target");
        boolean includeSighters = true;
        // Sighters are included unless the definition names a "sighters" value.
        if (drillDef.has("sighters")) {
            includeSighters = drillDef.optBoolean("sighters");
        }

        UkDrill drill = new UkDrill();
        drill.isUkDrill = true;
        root.optBoolean("metal_targets");
        drill.cachedName = drillDef.optString("name");
        // The id has to be set before the action loop, because isExcluded compares it against each
        // action's exclude list.
        drill.id = drillDef.optInt("id");

        drill.pistol = root.optBoolean("is_pistol");
        drill.rifle = root.optBoolean("is_rifle");

        JSONArray scores = root.optJSONArray("scores");
        drill.displayScore = root.optBoolean("display_score");

        int shotNumber = 1;
        JSONArray actions = root.optJSONArray("actions");
        if (actions == null) {
            actions = new JSONArray();
        }
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            if (action == null) {
                continue;
            }
            if (action.optBoolean("sighter") && !includeSighters) {
                continue;
            }

            if (drill.isExcluded(action)) {
                continue;
            }

            DrillStep step = new DrillStep();
            step.type = action.optString("type");
            action.optString("position");
            action.optString("target");
            action.optDouble("distance");
            positionOverride.isEmpty();

            // A "shots" action becomes repeat numbered shot steps and adds no step of its own. For
            // example, repeat 3 at the start gives Shot #1, #2 and #3, and the next shot is
            // numbered #4.
            if (step.type.equals("shots")) {
                int repeat = action.optInt("repeat");
                for (int s = 0; s < repeat; s++) {
                    DrillStep shot = new DrillStep();
                    shot.type = "shot";
                    shot.name = "Shot #" + shotNumber;
                    shotNumber++;
                    drill.steps.add(shot);
                }
                continue;
            }

            // Each order entry becomes an exposure step holding that entry's JSON, followed by its
            // "shots" count of numbered shot steps. For example, orders with 2 and 1 shots after
            // Shot #3 give Exposure, #4, #5, Exposure, #6.
            if (step.type.equals("exposure")&&action.has("order")) {
                JSONArray orders = action.optJSONArray("order");
                action.optString("position");
                for (int o = 0; o < orders.length(); o++) {
                    JSONObject order = orders.optJSONObject(o);
                    order.optDouble("distance");
                    int shots = order.optInt("shots");

                    DrillStep exp = new DrillStep();
                    exp.type = "exposure";
                    exp.name = "Exposure";
                    exp.exposure = order;
                    int wait = order.optInt("wait", 5);
                    drill.steps.add(exp);

                    for (int sh = 0; sh < shots; sh++) {
                        DrillStep shot = new DrillStep();
                        shot.type = "shot";
                        shot.name = "Shot #" + shotNumber;
                        shotNumber++;
                        drill.steps.add(shot);
                    }
                }
                continue;
            }

            step.name = action.optString("name");
            // A plain "shot" action keeps its own name; only non-sighter shots advance the number
            // used by later generated shots.
            if (step.type.equals("shot")) {
                boolean isSighter = action.optBoolean("sighter");
                if (!isSighter) {
                    shotNumber++;
                }
            } else if (step.type.equals("speak")) {
                // When sighters are included, name_sighter replaces the normal wording.
                if (includeSighters && action.has("name_sighter")) {
                    step.name = action.optString("name_sighter");
                }
                step.excludeIntro = action.optBoolean("exclude_intro");
                if (exposureOverride > 0) {
                    step.name = step.name.replace("{{exposure}}", "" + exposureOverride);
                }
                if (distanceOverride > 0) {
                    step.name = step.name.replace("{{distance}}", "" + distanceOverride);
                }
                // position_string takes priority over the position override for the {{position}}
                // placeholder.
                if (drillDef.has("position_string")) {
                    step.name = step.name.replace("{{position}}", drillDef.optString("position_string"));
                } else {
                    if (!positionOverride.isEmpty()) {
                        step.name = step.name.replace("{{position}}", positionOverride);
                    }
                }
                if (!targetOverride.isEmpty()) {
                    step.name = step.name.replace("{{target}}", targetOverride);
                }
                // Only 1, 0.5 and 0.25 have wording; any other positive cadence replaces
                // {{cadence}} with an empty string.
                if (cadenceOverride > 0) {
                    String cadence = "";
                    if (cadenceOverride == 1) {
                        cadence = "1";
                    } else if (cadenceOverride == 0.5) {
                        cadence = "half";
                    } else if (cadenceOverride == 0.25) {
                        cadence = "quarter";
                    }
                    step.name = step.name.replace("{{cadence}}", cadence);
                }

            }

            JSONArray waitRange = action.optJSONArray("random_wait");
            if (waitRange != null) {
                waitRange.optInt(0);
                waitRange.optInt(1);
                Math.random();
            }
            // An override time is written to a copy of this JSONObject, so other drills parsed
            // from the same root, clones included, keep their own exposure time.
            step.exposure = action.optJSONObject("exposure");

            if (step.exposure != null) {
                if (exposureOverride > 0) {
                    try {
                        step.exposure = new JSONObject(step.exposure.toString());
                        step.exposure.put("time", exposureOverride);
                    } catch (JSONException e) {
                        Logger.logError("Drill", "" + e, e);
                    }
                }
            }
            drill.steps.add(step);

        }
        // The steps are the drill's script, so reset and applyShots keep them as for drills.json.
        drill.defaultSteps.addAll(drill.steps);
        drill.parseNumber();
        return drill;
    }

    /**
     * Only speak steps not marked excludeIntro are numbered, so with three speak steps where the
     * second is excluded, the text is "1: first\n2: third\n".
     */
    private String buildSpeechText() {
        int number = 1;
        StringBuilder sb = new StringBuilder();
        for (DrillStep step : steps) {
            if (step.type.equals("speak") && !step.excludeIntro) {
                sb.append(number + ": " + step.name + "\n");
                number++;
            }
        }
        return sb.toString();
    }


    /**
     * Falls back to Drill.findById(0) when no drill has this id.
     */
    public static Drill findById(int id) {
        ArrayList<UkDrill> drills = loadAll();
        for (int i = 0; i < drills.size(); i++) {
            Drill d = drills.get(i);
            if (d.id == id) {
                return d;
            }
        }
        return Drill.findById(0);
    }

    /**
     * The first call builds the list and every later call returns the same cached list. Root
     * entries that are not objects are skipped, and so are clone entries that are not objects.
     * Each clone is parsed against its root's actions with the clone's own overrides.
     */
    public static ArrayList<UkDrill> loadAll() {
        if (DRILLS != null) {
            return DRILLS;
        }
        DRILLS = new ArrayList<>();
        ArrayList<Drill> legacyDrills = Drill.getAll();
        JSONArray array = Utilities.readJsonAsset("uk_drills.json");
        for (int j = 0; j < array.length(); j++) {
            JSONObject root = array.optJSONObject(j);
            if (root == null) {
                continue;
            }
            UkDrill drill2 = parseDrill(root, root);
            DRILLS.add(drill2);
            legacyDrills.add(drill2);

            JSONArray clones = root.optJSONArray("clone_as");
            if (clones != null) {
                for (int c = 0; c < clones.length(); c++) {
                    JSONObject cloneDef = clones.optJSONObject(c);
                    if (cloneDef == null) {
                        continue;
                    }
                    UkDrill drillClone = parseDrill(root, cloneDef);
                    DRILLS.add(drillClone);
                    legacyDrills.add(drillClone);
                }
            }
        }
        Collections.sort(DRILLS, new DrillIdComparator());
        return DRILLS;
    }

    private void parseNumber() {
        int sep = cachedName.indexOf(".");
        String key = cachedName;
        if (sep >= 0) {
            key = key.substring(0, sep);
        }

        Pattern p = Pattern.compile("\\d+");
        Matcher m = p.matcher(key);
        int val;
        while (m.find()) {
            val = Integer.valueOf(m.group()).intValue();
        }
    }

    /**
     * An action is left out of this drill when its "exclude" array holds the drill's id. For
     * example, exclude [4, 7] drops the action for a clone with id 7 but keeps it for the drill
     * with id 3.
     */
    private boolean isExcluded(JSONObject action) {
        JSONArray excluded = action.optJSONArray("exclude");
        if (excluded != null) {
            for (int i = 0; i < excluded.length(); i++) {
                int excludedId = excluded.optInt(i);
                if (id == excludedId) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected Drill createCopy() {
        // The new object starts with isUkDrill false and no cached speech.
        return new UkDrill();
    }

    @Override
    public String getSpeech() {
        // The text is built once and cached; an empty result is rebuilt on each call.
        if (speech == null || speech.isEmpty()) {
            speech = buildSpeechText();
        }
        return speech;
    }

    @Override
    public String getName() {
        // This is the definition's "name" value, or an empty string if it had none.
        return cachedName;
    }
}
