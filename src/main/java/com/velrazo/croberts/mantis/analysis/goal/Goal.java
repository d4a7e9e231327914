/*
 * Represents a group goal stored as JSON. fromJson picks one of three subclasses by goal_name and
 * fills only the target that subclass uses, while toJson writes goal_name, goal_average and
 * goal_shots together. Subclasses read the protected target or shotTarget to report progress, a
 * percent and a target line for a Group. The string setters parse text and log a failure instead
 * of throwing.
 */
package com.velrazo.croberts.mantis.analysis.goal;

import com.velrazo.croberts.mantis.util.Logger;

import org.json.JSONObject;

public abstract class Goal {

    private String goalName;
    protected double target;
    protected int shotTarget;

    private String tag = "Goal";

    protected Goal(String goalName) {
        this.goalName = goalName;
    }

    /**
     * Returns null for a missing or unknown goal_name. goal_average is read as a double, so any
     * fraction is kept.
     */
    public static Goal fromJson(JSONObject json) {
        String goalClass  = json.optString("goal_name");
        if(goalClass.equals("TOTAL_SHOTS")){
            Goal goal = new TotalShotsGoal();
            // optInt yields 0 when goal_shots is absent, so a missing key replaces the constructor
            // default (1000 here, 200 for MEMBER_SHOTS in the next branch).
            goal.setShotTarget(json.optInt("goal_shots"));
            return goal;
        }
        if(goalClass.equals("MEMBER_SHOTS")){
            Goal goal = new MemberShotsGoal();
            goal.setShotTarget(json.optInt("goal_shots"));
            return goal;
        }
        if(goalClass.equals("MEMBER_AVERAGE")){
            Goal goal = new MemberAverageGoal();
            // A missing goal_average gives 0, which replaces the default of 90.
            goal.setTarget(json.optDouble("goal_average", 0));
            return goal;
        }
        return null;
    }

    public double getTarget() {
        return target;
    }

    public String getGoalName() {
        return goalName;
    }

    public int getShotTarget() {
        return shotTarget;
    }

    public void setTarget(double target) {
        this.target = target;
    }

    public void setTargetFromString(String target) {
        try {
            // On bad or null text the exception is only logged, and target keeps its previous
            // value.
            setTarget(Double.valueOf(target));
        } catch(Exception e) {
            Logger.logError(tag, ""+e, e);
        }
    }

    public void setShotTarget(int shotTarget) {
        this.shotTarget = shotTarget;
    }

    public void setShotTargetFromString(String shotTarget) {
        try {
            setShotTarget(Integer.valueOf(shotTarget));
        } catch(Exception e) {
            Logger.logError(tag, ""+e, e);
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("goal_name", goalName);
            // All three keys are written whatever the subclass, and fromJson reads back only the
            // one its goal_name uses.
            json.put("goal_average", target);
            json.put("goal_shots", shotTarget);
        } catch(Exception e) {
            Logger.logError(tag, ""+e, e);
        }
        return json;
    }

    public abstract String describeProgress(Group group);

    /**
     * Get a number between 0 and 100 that represents progress towards this goal
     */
    public abstract double computePercent(Group group);

    public abstract String describeTarget();

}
