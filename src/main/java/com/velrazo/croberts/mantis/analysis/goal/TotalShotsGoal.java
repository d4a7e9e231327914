/*
 * Measures the summed shots of all group members against one group-wide shotTarget, which defaults
 * to 1000, and formats its text from string resources through the DataController context.
 */
package com.velrazo.croberts.mantis.analysis.goal;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.shotgun.R;

public class TotalShotsGoal extends Goal {

    public TotalShotsGoal() {
        super("TOTAL_SHOTS");
        setShotTarget(1000);
    }

    @Override
    public String describeProgress(Group group) {
        return String.format(DataController.getInstance().context.getResources().getString(R.string.x_out_of_x_shots),group.sumMemberShots(), shotTarget);
    }

    @Override
    public double computePercent(Group group) {
        double sum = (double)group.sumMemberShots();
        double tar = (double)shotTarget;
        double max = (sum/tar)*100d;
        // Overshoot is capped, so 1500 shots against 1000 gives 100 rather than 150, while 250
        // gives 25.
        if(max>100d) max = 100d;
        return max;
    }

    @Override
    public String describeTarget() {
        return String.format(DataController.getInstance().context.getResources().getString(R.string.goal_for_the_group),shotTarget);
    }
}
