/*
 * Keeps a named, ordered list of drills and can copy the whole plan.
 */
package com.velrazo.croberts.mantis.session;

import java.util.ArrayList;

public class DrillPlan {

    private String name;
    private ArrayList<Drill> drills = new ArrayList<>();

    public DrillPlan (String name) {
        this.name = name;
    }

    public void addDrill(Drill drill) {
        drills.add(drill);
    }

    public String getName() {
        return name;
    }

    /**
     * Copies the name and clones each drill in order, so edits to the copy's drills leave this
     * plan's drills alone.
     */
    @Override
    public DrillPlan clone() {

        DrillPlan newPlan = new DrillPlan(name);

        for (Drill drill : drills)
            newPlan.addDrill(drill.clone());

        return newPlan;

    }

}
