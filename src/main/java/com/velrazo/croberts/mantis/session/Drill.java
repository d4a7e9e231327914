/*
 * Drill definitions are read from the drills.json asset into a static cache, and each Drill
 * instance then tracks one run of a drill against a session's shots. getAll builds the cache on
 * first use and also groups drills into x10-only and per-category DrillPlan lists. Each instance
 * keeps a template of steps parsed from "actions" plus a working steps list. applyShots, reset,
 * resetSteps and removeShot bind, clear or renumber shots on that working list. Names,
 * descriptions and category titles come from string resources keyed by id, through
 * DataController's context.
 */
package com.velrazo.croberts.mantis.session;

import android.content.Context;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Drill
{
    /**
     * Identity of the drill: equals compares only this, findById searches on it, and the name,
     * description and category switches key on it.
     */
    public int id;
    public int sortOrder;
    public int rank;
    /**
     * Null or empty means getName has not resolved it yet; once set it is returned without another
     * resource lookup.
     */
    public String cachedName;
    public String cachedDescription;
    /**
     * Set by readJson from getCategoryTitle, so it is "" for drills outside the listed id groups;
     * getAll makes a DrillPlan only for non-empty values.
     */
    public String category;
    public boolean pistol;
    public boolean rifle;
    public boolean displayTotalTime;
    public boolean displayAverageTime;
    public boolean displayScore;
    public boolean allowNegativeScores;
    public boolean hidden;
    public double totalTime;
    public double resetTime;
    /**
     * Values above 0 count as a par time (hasParTime); the default 0 means none.
     */
    public double parTime;
    /**
     * Sum of all shot splits, written by computeAverages only when there is at least one shot.
     */
    public double totalSplit;
    public double pace;
    /**
     * Holds per-drill flags read by isRunning, isSending, useCO2 and hasManualScore; the
     * constructor and readJson both leave it non-null.
     */
    public JSONObject extras;
    public String videoLinkDry;
    public String videoLinkLive;
    /**
     * reset sets it to 0 and removeShot lowers it by one when it unbinds a shot from a scripted
     * step; getShotCount returns it.
     */
    public int shotCount;
    public double averageScore;
    public boolean flagged;
    public boolean x10Only;
    public double averageSplit;
    /**
     * Step template parsed from "actions". An empty list marks a free-form drill (hasNoActions); a
     * non-empty one marks a scripted drill. clone shares this list with the copy.
     */
    public ArrayList<DrillStep> defaultSteps;
    /**
     * Working steps for the current run. For scripted drills it is a shallow ArrayList clone of
     * defaultSteps, so it holds the same DrillStep objects and setParent on them is visible
     * through defaultSteps as well.
     */
    public ArrayList<DrillStep> steps;
    public boolean startBuzzer;
    public boolean buzzEveryShot;
    public int courseNum;
    public int challengeNum;
    /**
     * Id of the daily challenge this drill is run for; 0 when it is not a daily drill.
     */
    public int dailyId;
    /**
     * Popularity from the server's drill lists (DrillLibrary); 0 when unknown.
     */
    public int popularity;
    /**
     * Index of the step to do next: the step after the last one that holds a shot. applyShots
     * sets it and reset puts it back to 0.
     */
    public int currentStep;
    /**
     * Type code from the drill's JSON ("type"); 0 when it has none.
     */
    public int type;
    /**
     * Log tag used by markCompletion.
     */
    private String tag = "Drill";

    /**
     * Cache filled by getAll only while it is empty; callers get a copy of the list but share the
     * Drill objects in it.
     */
    private static ArrayList<Drill> allDrills = new ArrayList<Drill>();
    private static ArrayList<Drill> x10Drills = new ArrayList<Drill>();
    /**
     * One DrillPlan per distinct non-empty category, in the order the categories first appear in
     * drills.json.
     */
    private static ArrayList<DrillPlan> drillPlans = new ArrayList<DrillPlan>();

    public Drill()
    {
        displayAverageTime = false;
        displayScore = false;
        displayTotalTime = false;
        hidden = false;
        pistol = false;
        rifle = false;
        extras = new JSONObject();
        totalSplit = 0.0;
        // 100.0 is also the fallback readJson uses when "reset_time" is missing, so both paths
        // agree.
        resetTime = 100.0;
        parTime = 0;
        totalTime = 0.0;
        averageScore = 0.0;
        averageSplit = 0.0;
        pace = 0.0;
        // -1 marks no course or challenge; readJson uses the same fallback.
        courseNum = -1;
        challengeNum = -1;
        startBuzzer = false;
        buzzEveryShot = false;
        x10Only = false;
        flagged = false;
        defaultSteps = new ArrayList<DrillStep>();
        steps = new ArrayList<DrillStep>();
    }

    /**
     * Averages score and split over the given shots and stores the split sum. With no shots it
     * returns without writing, so earlier averages stay. Example: splits 0.5, 0.7, 0.9 and scores
     * 10, 8, 6 give totalSplit 2.1, averageSplit 0.7 and averageScore 8.0.
     */
    private void computeAverages(ArrayList<Shot> shots)
    {
        double s = 0.0;
        double t = 0.0;
        // Held as a double so the divisions below are floating-point, not integer.
        double count = shots.size();
        for (int i = 0; i < shots.size(); i++)
        {
            Shot shot = shots.get(i);
            t += shot.split;
            s += shot.score;
        }
        if (count > 0)
        {
            averageScore = s / count;
            averageSplit = t / count;
            totalSplit = t;
        }
    }

    public static ArrayList<Drill> getAll()
    {
        // The asset is parsed only while the cache is empty; if it yields no drills, each later
        // call reads it again.
        if (allDrills.size() == 0)
        {
            JSONArray array = loadDrillsArray();
            JSONObject o;
            for (int i = 0; i < array.length(); i++)
            {
                o = array.optJSONObject(i);
                if (o != null)
                {
                    Drill drill = new Drill();
                    drill.readJson(o);

                    // Drill 39 is left out of every list, so findById and fromIndex cannot return
                    // it.
                    if (!drill.isSpecial())
                    {
                        allDrills.add(drill);
                        if (drill.x10Only)
                        {
                            x10Drills.add(drill);
                        }
                        // category comes from getCategoryTitle, which returns "" rather than null,
                        // so isEmpty is safe for drills built by readJson.
                        if (!drill.category.isEmpty())
                        {
                            boolean found = false;
                            // Linear search by plan name; a drill whose category already has a
                            // plan joins it instead of creating a duplicate.
                            for (DrillPlan plan : drillPlans)
                            {
                                if (plan.getName().equals(drill.category))
                                {
                                    plan.addDrill(drill);
                                    found = true;
                                    break;
                                }
                            }
                            if (!found)
                            {
                                DrillPlan plan = new DrillPlan(drill.category);
                                plan.addDrill(drill);
                                drillPlans.add(plan);
                            }
                        }
                    }
                }
            }
        }
        // Returns a shallow copy, so callers can reorder or remove entries without changing the
        // cache.
        @SuppressWarnings("unchecked")
        ArrayList<Drill> drills = (ArrayList<Drill>) allDrills.clone();
        return drills;
    }

    /**
     * Ids of 1000 and above are answered by UkDrill. Other ids are searched in getAll. An unknown
     * id falls back to the first cached drill, and null comes back only when the cache is empty.
     * Example: findById(5) with no drill 5 returns drills.get(0).
     */
    public static Drill findById(int id)
    {
        // Ids of 1000 and above belong to UkDrill and are never looked up in drills.json.
        if (id >= 1000)
        {
            return UkDrill.findById(id);
        }
        ArrayList<Drill> drills = getAll();
        for (int i = 0; i < drills.size(); i++)
        {
            Drill drill = drills.get(i);
            if (drill.id == id)
            {
                return drill;
            }
        }
        if (drills.size() > 0)
        {
            return drills.get(0);
        }
        Logger.logDebug("Drill", "RETURNING NULL");
        return null;
    }

    /**
     * The drill at this position of getAll(), or null when the index is outside the list.
     */
    public static Drill fromIndex(int index)
    {
        ArrayList<Drill> drills = getAll();
        if (index < 0 || index >= drills.size())
        {
            return null;
        }
        return drills.get(index);
    }

    /**
     * Loads the drill definitions from drills.json into the cache at startup, so later lookups do
     * not read the asset. DataController's context must be set.
     */
    public static void initialize()
    {
        getAll();
    }

    /**
     * Maps an id to the string of its drill group: 23–25, 36–38, 50–53, 27–33 and 7–9. Any other
     * id returns "", which getAll treats as no category.
     */
    public static String getCategoryTitle(int id)
    {
        Context context = DataController.getInstance().context;
        int r = 0;
        switch (id)
        {
        case 23:
        case 24:
        case 25:
            r = R.string.cadence_drills;
            break;
        case 36:
        case 37:
        case 38:
            r = R.string.hostage_taker_drills;
            break;
        case 50:
        case 51:
        case 52:
        case 53:
            r = R.string.hold_analysis_drills;
            break;
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
            r = R.string.usmc_qual_drills;
            break;
        case 7:
        case 8:
        case 9:
            r = R.string.reload_drills;
            break;
        }
        // r stays 0 when no case matched, and that case is answered without touching the context.
        if (r == 0)
        {
            return "";
        }
        return context.getString(r);
    }

    /**
     * Binds session shots to the working steps. A free-form drill gets one new step per shot. A
     * scripted drill gets a fresh clone of its template with shots handed out in order to shot
     * steps. Example: template [shot, pause, shot, shot] and 2 shots bind step 0 and step 2, leave
     * step 3 empty, flag the pause as a buzzer, and set currentStep to 3.
     */
    private void assignShots(ArrayList<Shot> shots)
    {
        this.steps.clear();
        int i = 0;
        if (hasNoActions())
        {
            while (i < shots.size())
            {
                DrillStep step = new DrillStep();
                step.type = "shot";
                step.setParent(shots.get(i));
                // i is incremented before naming, so the first step is "Shot #1", not "Shot #0".
                i++;
                step.name = "Shot #" + i;
                steps.add(step);
            }
        }
        else
        {
            this.steps = (ArrayList<DrillStep>) this.defaultSteps.clone();
            for (DrillStep step : steps)
            {
                if (step.isShot())
                {
                    if (i < shots.size())
                    {
                        // Shots beyond the number of shot steps are not bound to any step.
                        step.setParent(shots.get(i));
                    }
                    else
                    {
                        // Clears any shot an earlier run left on the shared DrillStep object.
                        step.setParent(null);
                    }
                    i++;
                    step.name = "Shot #" + i;
                }
                else
                {
                    // Every non-shot step in a scripted drill is marked to sound the buzzer.
                    step.buzzer = true;
                }
            }
        }
        // Must run after the binding above, because getCompletedCount scans the parents just set.
        currentStep = getCompletedCount();
    }

    private static JSONArray loadDrillsArray()
    {
        return Utilities.readJsonAsset("drills.json");
    }

    /**
     * Recomputes only the averages from the current session's shots; the step bindings are left as
     * they are. DataController's session must be set.
     */
    public void refreshStats()
    {
        ArrayList<Shot> shots = DataController.getInstance().session.getShots();
        computeAverages(shots);
    }

    public int getStepCount()
    {
        return this.steps.size();
    }

    public DrillStep addStep()
    {
        DrillStep step = new DrillStep();
        step.type = "shot";
        // Numbered by the total step count, so with 3 existing steps the new one is "Shot #4".
        step.name = "Shot #" + (this.steps.size() + 1);
        this.steps.add(step);
        return step;
    }

    public boolean allowsNegative()
    {
        return allowNegativeScores;
    }

    /**
     * Zeroes counters and averages but not totalTime, parTime or other settings. A free-form drill
     * gets a copy of its empty template, which empties steps. A scripted drill keeps its steps and
     * unbinds their shots.
     */
    public void reset()
    {
        this.shotCount = 0;
        this.currentStep = 0;
        this.totalSplit = 0.0;
        this.averageScore = 0.0;
        this.averageSplit = 0.0;
        if (hasNoActions())
        {
            this.steps = (ArrayList<DrillStep>) this.defaultSteps.clone();
        }
        else
        {
            for (int i = 0; i < this.steps.size(); i++)
            {
                DrillStep step = this.steps.get(i);
                step.setParent(null);
            }
        }
    }

    @Override
    public Drill clone()
    {
        // createCopy lets a subclass return its own type before the fields are copied in.
        Drill drill = createCopy();
        drill.id = this.id;
        drill.sortOrder = this.sortOrder;
        drill.rank = this.rank;
        drill.category = this.category;
        drill.popularity = this.popularity;
        drill.cachedName = this.cachedName;
        drill.cachedDescription = this.cachedDescription;
        drill.pistol = this.pistol;
        drill.rifle = this.rifle;
        drill.displayTotalTime = this.displayTotalTime;
        drill.totalTime = this.totalTime;
        drill.resetTime = this.resetTime;
        drill.parTime = this.parTime;
        drill.displayAverageTime = this.displayAverageTime;
        drill.displayScore = this.displayScore;
        drill.videoLinkDry = videoLinkDry;
        drill.videoLinkLive = videoLinkLive;
        drill.allowNegativeScores = allowNegativeScores;
        drill.hidden = hidden;
        drill.x10Only = x10Only;
        drill.buzzEveryShot = buzzEveryShot;
        drill.courseNum = courseNum;
        drill.challengeNum = challengeNum;
        drill.dailyId = dailyId;
        drill.type = type;
        drill.pace = pace;
        drill.startBuzzer = this.startBuzzer;
        // steps, shotCount, currentStep and the computed averages are not copied, so the copy
        // starts with no steps and zero statistics. defaultSteps and extras are the same objects
        // as in the original.
        drill.defaultSteps = this.defaultSteps;
        drill.extras = extras;
        drill.flagged = flagged;
        return drill;
    }

    /**
     * Fills this drill from one drills.json entry. Missing keys fall back to org.json defaults (0,
     * false, "") unless a fallback is given. Parsed steps are appended to defaultSteps, so it
     * expects a drill whose template is still empty.
     */
    public void readJson(JSONObject o)
    {
        JSONArray array;
        this.id = o.optInt("id");
        this.pistol = o.optBoolean("is_pistol");
        this.rifle = o.optBoolean("is_rifle");
        this.displayTotalTime = o.optBoolean("display_total_time");
        // A missing total_time is read as 0, matching the constructor default.
        this.totalTime = o.optDouble("total_time", 0.0);
        this.resetTime = o.optDouble("reset_time", 100.0);
        this.parTime = o.optDouble("par_time", 0.0);
        this.displayAverageTime = o.optBoolean("display_average_time");
        this.displayScore = o.optBoolean("display_score");
        this.videoLinkDry = o.optString("video_link_dry");
        this.videoLinkLive = o.optString("video_link_live");
        this.allowNegativeScores = o.optBoolean("allow_negative_scores");
        this.x10Only = o.optBoolean("x10_only");
        this.buzzEveryShot = o.optBoolean("buzz_every_shot");
        this.hidden = o.optBoolean("is_hidden");
        this.courseNum = o.optInt("course_num", -1);
        this.challengeNum = o.optInt("challenge_num", -1);
        this.dailyId = o.optInt("daily_id");
        this.type = o.optInt("type");
        this.pace = o.optDouble("pace", 0.0);
        this.startBuzzer = o.optBoolean("start_buzzer", false);
        // optJSONObject gives null when "extras" is absent or not an object; the check below
        // replaces it with an empty object.
        this.extras = o.optJSONObject("extras");
        // The category comes from the id, not from the JSON.
        this.category = Drill.getCategoryTitle(this.id);
        if (this.extras == null)
        {
            this.extras = new JSONObject();
        }
        array = o.optJSONArray("actions");
        if (array != null)
        {
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject a = array.optJSONObject(i);
                // Entries in "actions" that are not JSON objects are skipped.
                if (a != null)
                {
                    DrillStep step = new DrillStep();
                    step.readJson(a);
                    defaultSteps.add(step);
                }
            }
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == null)
        {
            return false;
        }
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof Drill))
        {
            return false;
        }
        // Two drills are equal when their ids match, whatever their other fields or steps hold.
        return ((Drill) o).id == this.id;
    }

    /**
     * Stores the drill's display settings on a session shot with it: score bars when the drill
     * shows scores, time bars when it shows split times.
     */
    public void applyTo(Session session)
    {
        session.scoreBars = this.displayScore ? 1 : 0;
        session.timeBars = this.displayAverageTime ? 1 : 0;
    }

    /**
     * Takes the first step bound to this shot. A free-form drill removes that step entirely. A
     * scripted drill keeps the step but unbinds it and lowers shotCount.
     */
    public void removeShot(Shot shot)
    {
        if (this.hasNoActions())
        {
            for (int i = 0; i < this.steps.size(); i++)
            {
                if (this.steps.get(i).getParent() != null)
                {
                    if (this.steps.get(i).getParent().equals(shot))
                    {
                        this.steps.remove(i);
                        break;
                    }
                }
            }
        }
        else
        {
            for (int i = 0; i < this.steps.size(); i++)
            {
                if (this.steps.get(i).getParent() != null)
                {
                    if (this.steps.get(i).getParent().equals(shot))
                    {
                        this.steps.get(i).setParent(null);
                        this.shotCount -= 1;
                        break;
                    }
                }
            }
        }
        // Renumbers the shot steps so their names stay consecutive. Example: removing the middle
        // step of Shot #1..#3 in a free-form drill leaves Shot #1 and Shot #2.
        int shotCount = 1;
        for (int i = 0; i < this.steps.size(); i++)
        {
            DrillStep ds = this.steps.get(i);
            if (ds.isShot())
            {
                ds.name = "Shot #" + shotCount;
                shotCount += 1;
            }
        }
        // The averages are rebuilt from whatever shot list the session holds at this moment.
        refreshStats();
    }

    /**
     * Counts steps whose type is exactly "shot" and compares that with the session's shot count.
     * Example: 5 shot steps and 5 shots set "drill_completed" to true; 4 shots only log. The flag
     * is never set to false here.
     */
    public void markCompletion(Session session)
    {
        int numShots = 0;
        for (DrillStep step : steps)
        {
            if (step.type.equals("shot"))
            {
                numShots += 1;
            }
        }
        int numSessionShots = session.getShots().size();
        if (numSessionShots == numShots)
        {
            Logger.logDebug(tag, "Shots match! " + numSessionShots + " == " + numShots);
            try
            {
                session.extras.put("drill_completed", true);
            }
            catch (JSONException e)
            {
                Logger.logError(this.tag, "" + e, e);
            }
        }
        else
        {
            Logger.logDebug(tag, "Shots do not match! " + numSessionShots + " != " + numShots);
        }
    }

    /**
     * Factory used by clone; a subclass can override it to make clone produce its own type.
     */
    protected Drill createCopy()
    {
        return new Drill();
    }

    /**
     * Resolves and caches the localized description by id; ids without a case use
     * DRILL_DESCRIPTION_0. A non-empty cached value is returned without another lookup.
     */
    public String getDescription()
    {
        if (cachedDescription != null && cachedDescription.length() > 0)
        {
            return cachedDescription;
        }
        Context context = DataController.getInstance().context;
        int r = 0;
        switch (id)
        {
        case 1:
            r = R.string.DRILL_DESCRIPTION_1;
            break;
        case 2:
            r = R.string.DRILL_DESCRIPTION_2;
            break;
        case 3:
            r = R.string.DRILL_DESCRIPTION_3;
            break;
        case 4:
            r = R.string.DRILL_DESCRIPTION_4;
            break;
        case 7:
            r = R.string.DRILL_DESCRIPTION_7;
            break;
        case 8:
            r = R.string.DRILL_DESCRIPTION_8;
            break;
        case 9:
            r = R.string.DRILL_DESCRIPTION_9;
            break;
        case 13:
            r = R.string.DRILL_DESCRIPTION_13;
            break;
        case 14:
            r = R.string.DRILL_DESCRIPTION_14;
            break;
        case 23:
            r = R.string.DRILL_DESCRIPTION_23;
            break;
        case 24:
            r = R.string.DRILL_DESCRIPTION_24;
            break;
        case 25:
            r = R.string.DRILL_DESCRIPTION_25;
            break;
        case 26:
            r = R.string.DRILL_DESCRIPTION_26;
            break;
        case 27:
            r = R.string.DRILL_DESCRIPTION_27;
            break;
        case 28:
            r = R.string.DRILL_DESCRIPTION_28;
            break;
        case 29:
            r = R.string.DRILL_DESCRIPTION_29;
            break;
        case 30:
            r = R.string.DRILL_DESCRIPTION_30;
            break;
        case 31:
            r = R.string.DRILL_DESCRIPTION_31;
            break;
        case 32:
            r = R.string.DRILL_DESCRIPTION_32;
            break;
        case 33:
            r = R.string.DRILL_DESCRIPTION_33;
            break;
        case 34:
            r = R.string.DRILL_DESCRIPTION_34;
            break;
        case 35:
            r = R.string.DRILL_DESCRIPTION_35;
            break;
        case 36:
            r = R.string.DRILL_DESCRIPTION_36;
            break;
        case 37:
            r = R.string.DRILL_DESCRIPTION_37;
            break;
        case 38:
            r = R.string.DRILL_DESCRIPTION_38;
            break;
        case 39:
            r = R.string.DRILL_DESCRIPTION_39;
            break;
        case 50:
            r = R.string.DRILL_DESCRIPTION_50;
            break;
        case 51:
            r = R.string.DRILL_DESCRIPTION_51;
            break;
        case 52:
            r = R.string.DRILL_DESCRIPTION_52;
            break;
        case 53:
            r = R.string.DRILL_DESCRIPTION_53;
            break;
        default:
            r = R.string.DRILL_DESCRIPTION_0;
        }
        cachedDescription = context.getString(r);
        return cachedDescription;
    }

    /**
     * Same lookup and caching as getDescription, for the name. Ids 34 and 35 use their own
     * resources, and ids without a case use DRILL_NAME_0.
     */
    public String getName()
    {
        if (cachedName != null && cachedName.length() > 0)
        {
            return cachedName;
        }
        Context context = DataController.getInstance().context;
        int r = 0;
        switch (id)
        {
        case 1:
            r = R.string.DRILL_NAME_1;
            break;
        case 2:
            r = R.string.DRILL_NAME_2;
            break;
        case 3:
            r = R.string.DRILL_NAME_3;
            break;
        case 4:
            r = R.string.DRILL_NAME_4;
            break;
        case 7:
            r = R.string.DRILL_NAME_7;
            break;
        case 8:
            r = R.string.DRILL_NAME_8;
            break;
        case 9:
            r = R.string.DRILL_NAME_9;
            break;
        case 13:
            r = R.string.DRILL_NAME_13;
            break;
        case 14:
            r = R.string.DRILL_NAME_14;
            break;
        case 23:
            r = R.string.DRILL_NAME_23;
            break;
        case 24:
            r = R.string.DRILL_NAME_24;
            break;
        case 25:
            r = R.string.DRILL_NAME_25;
            break;
        case 26:
            r = R.string.DRILL_NAME_26;
            break;
        case 27:
            r = R.string.DRILL_NAME_27;
            break;
        case 28:
            r = R.string.DRILL_NAME_28;
            break;
        case 29:
            r = R.string.DRILL_NAME_29;
            break;
        case 30:
            r = R.string.DRILL_NAME_30;
            break;
        case 31:
            r = R.string.DRILL_NAME_31;
            break;
        case 32:
            r = R.string.DRILL_NAME_32;
            break;
        case 33:
            r = R.string.DRILL_NAME_33;
            break;
        case 34:
            r = R.string.holster_draw_analysis;
            break;
        case 35:
            r = R.string.recoilmeter;
            break;
        case 36:
            r = R.string.DRILL_NAME_36;
            break;
        case 37:
            r = R.string.DRILL_NAME_37;
            break;
        case 38:
            r = R.string.DRILL_NAME_38;
            break;
        case 39:
            r = R.string.DRILL_NAME_39;
            break;
        case 50:
            r = R.string.DRILL_NAME_50;
            break;
        case 51:
            r = R.string.DRILL_NAME_51;
            break;
        case 52:
            r = R.string.DRILL_NAME_52;
            break;
        case 53:
            r = R.string.DRILL_NAME_53;
            break;
        default:
            r = R.string.DRILL_NAME_0;
            break;
        }
        cachedName = context.getString(r);
        return cachedName;
    }

    public DrillStep getStep(int index)
    {
        // Indexes past the end give null; a negative index is not checked and ArrayList.get
        // throws.
        if (index >= steps.size())
        {
            return null;
        }
        return steps.get(index);
    }

    public int getShotCount()
    {
        return this.shotCount;
    }

    public void resetSteps()
    {
        if (hasNoActions())
        {
            // A free-form drill restarts with one blank "Shot #1" step. A scripted drill gets its
            // default steps back, without the shots that an earlier run assigned to them.
            this.steps.clear();
            this.addStep();
        }
        else
        {
            // The fresh clone still holds the shared DrillStep objects, so their parents are
            // cleared here.
            this.steps = (ArrayList<DrillStep>) this.defaultSteps.clone();
            for (DrillStep step : this.steps)
            {
                step.setParent(null);
            }
        }
    }

    /**
     * This test splits every step-handling method into the free-form and scripted cases.
     */
    public boolean hasNoActions()
    {
        return this.defaultSteps.size() == 0;
    }

    public boolean isHoldAnalysis()
    {
        // Ids 50–53, the same range getCategoryTitle groups together.
        return (this.id >= 50 && this.id <= 53);
    }

    public boolean isHolster()
    {
        return this.id == 34;
    }

    public boolean isHostage()
    {
        // Ids 36–38, matching the group in getCategoryTitle.
        return this.id > 35 && this.id < 39;
    }

    public boolean isSpecial()
    {
        // Drill 39, which getAll leaves out of the cache.
        return this.id == 39;
    }

    public boolean isRecoilMeter()
    {
        return this.id == 35;
    }

    public boolean hasParTime()
    {
        // A negative par time counts as none, the same as 0.
        return parTime > 0;
    }

    public boolean isFlagged()
    {
        return flagged;
    }

    /**
     * The number of steps up to and including the last step that holds a shot, so the steps
     * before it (instructions included) count as done. 0 when no step holds a shot.
     */
    public int getCompletedCount()
    {
        for (int i = this.steps.size() - 1; i >= 0; i--)
        {
            if (this.steps.get(i).getParent() != null)
            {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Running drills (extras "running") are shot live: the train settings force the live fire type.
     */
    public boolean isRunning()
    {
        return extras.optBoolean("running");
    }

    /**
     * True once DataController records with this drill and it is past its start mark:
     * DrillController's countdown holds the mark open until "GO", and drills without a countdown
     * start as soon as recording starts.
     */
    public boolean isStarted()
    {
        DataController controller = DataController.getInstance();
        return controller.recording && controller.drill == this && !controller.isMarkOpen();
    }

    /**
     * Drills that send their own shots (extras "sending") are not posted to the simulator by
     * DataController.
     */
    public boolean isSending()
    {
        return extras.optBoolean("sending");
    }

    /**
     * Drills shot with a CO2 gun (extras "co2") force the live fire type.
     */
    public boolean useCO2()
    {
        return extras.optBoolean("co2");
    }

    /**
     * Drills scored by hand (extras "manual_score") offer the score entry after the session.
     */
    public boolean hasManualScore()
    {
        return extras.optBoolean("manual_score");
    }

    /**
     * The spoken introduction of the drill. Drills from drills.json have none; UkDrill builds one
     * from its speak steps.
     */
    public String getSpeech()
    {
        return "";
    }


    /**
     * Binds the shots to steps first, which also sets currentStep, then computes the averages from
     * the same shot list.
     */
    public void applyShots(Session session)
    {
        ArrayList<Shot> shots = session.getShots();
        this.assignShots(shots);
        this.computeAverages(shots);
    }
}
