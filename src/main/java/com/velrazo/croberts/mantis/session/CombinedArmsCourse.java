/*
 * A five-stage course in which each stage passes, scoring 1f, on one session of that stage's
 * drill, most stages also needing a minimum shot count. The course is not special, so advanceStage
 * shows no patch screen when it ends, and finishing it records a KPI.
 */
package com.velrazo.croberts.mantis.session;

import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Analytics;

public class CombinedArmsCourse extends Course
{

    private static CombinedArmsCourse instance = null;

    public static CombinedArmsCourse getInstance()
    {
        if(instance == null) instance = new CombinedArmsCourse();
        return instance;
    }

    @Override
    public float qualifies(Session session)
    {
        // The stage comes from the account, so a session is judged against the stage in progress.
        // At stage 2, only drill 13 with 10 or more shots returns 1f. Stage 4 accepts drill 3 at
        // any shot count, and any other stage, including -1 and 0, returns 0f.
        int num = ChallengeManager.getStage();
        if (num == 1 && session.drillId == 1 && session.getShotCount() >= 10) return 1f;
        if (num == 2 && session.drillId == 13 && session.getShotCount() >= 10) return 1f;
        if (num == 3 && session.drillId == 14 && session.getShotCount() >= 10) return 1f;
        if (num == 4 && session.drillId == 3) return 1f;
        if (num == 5 && session.drillId == 37 && session.getShotCount() >= 5) return 1f;
        return 0f;
    }

    @Override
    public int getKey() { return 4; }

    @Override
    void onCompleted() {
        Analytics.recordKpi("FINISHED_COMBINED_ARMS");
    }

    @Override
    boolean isSpecial() {
        return false;
    }

    @Override
    public int getTitleRes() {
        return R.string.combined_arms_complete;
    }

    @Override
    public int getPatchRes() {
        return R.drawable.combined_arms_patch;
    }

    @Override
    public int getStageCount() {
        return 5;
    }

    @Override
    public String getPatchName() {
        return "";
    }
}
