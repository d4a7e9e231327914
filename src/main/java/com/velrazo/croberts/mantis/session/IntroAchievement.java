/*
 * Judges an introductory course of four stages, where stages 1 and 3 pass once a session on a set
 * drill reaches a shot count. Completion moves the current account to course 1, challenge 0, saves
 * it, and restarts the challenge unless basic marksmanship is already complete.
 */
package com.velrazo.croberts.mantis.session;

import com.velrazo.croberts.mantis.util.Analytics;

public class IntroAchievement extends Course {
    private static IntroAchievement instance;

    public static IntroAchievement getInstance() {
        if (instance == null) {
            instance = new IntroAchievement();
        }
        return instance;
    }

    @Override
    public float qualifies(Session session) {
        boolean mark = false;

        // Only stages 1 and 3 are judged here; stages 2 and 4 fall through and return 0 from this
        // method.
        switch (ChallengeManager.getStage()) {
            case 1:
                if (session.drillId == 0 && session.getShotCount() >= 5) {
                    mark = true;
                }
                break;
            case 3:
                if (session.drillId == 14 && session.getShotCount() >= 10) {
                    mark = true;
                }
                break;
        }

        // All-or-nothing: a session either meets its stage or gives no progress.
        return mark ? 1.0f : 0.0f;
    }

    @Override
    void onCompleted() {
        // The account is reset to course 1, challenge 0 and saved before deciding whether to
        // restart; the restart is skipped when basic marksmanship is already complete.
        ChallengeManager.modified = true;
        Account account = Account.current();
        account.courseNumber = 1;
        account.challengeNumber = 0;
        account.save();

        if (!BasicMarksmanshipCourse.getInstance().isMarksmanshipComplete()) {
            ChallengeManager.restartChallenge();
        }
        Analytics.recordKpi("FINISHED_INTRO");
    }

    @Override
    public int getTitleRes() {
        return 0;
    }

    @Override
    public int getKey() {
        return 0;
    }

    @Override
    public boolean isSpecial() {
        return false;
    }

    @Override

    public int getStageCount() {
        return 4;
    }

    @Override
    public String getPatchName() {
        return "";
    }

    @Override
    public int getPatchRes() {
        return 0;
    }
}
