/*
 * Defines the special ten-stage course with key 1, scoring each stage that `ChallengeManager`
 * reports as a progress fraction. `qualifies` either checks the session passed in (drill, shot
 * count, average or single-shot scores) or reads stored history through `computeProgress` and
 * `Session.maxScoreSince`. Stage 1 also saves the session's average as the benchmark preference,
 * and stages 2 and 7 schedule a reminder on every call. `onCompleted` flags the account and
 * records an analytics event.
 */
package com.velrazo.croberts.mantis.session;

import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Analytics;
import com.velrazo.croberts.mantis.util.Prefs;

/**
 * Describes the Basic Marksmanship Course.
 */
public class BasicMarksmanshipCourse extends Course {

    private static BasicMarksmanshipCourse instance;

    public static BasicMarksmanshipCourse getInstance() {
        if (instance == null) {
            instance = new BasicMarksmanshipCourse();
        }
        return instance;
    }

    @Override
    public int getKey() {
        return 1;
    }

    @Override
    boolean isSpecial() {
        return true;
    }

    @Override
    public int getStageCount() { return 10; }

    @Override
    void onCompleted() {
        Account.current().basicMarksmanshipCompleted = true;
        Analytics.recordKpi("FINISHED_BASIC_MARKSMANSHIP");
    }

    @Override
    public float qualifies(Session session) {
        int currentStage = ChallengeManager.getStage();

        if (currentStage == 1) {
            if (session.drillId == 1 && session.getShotCount() >= 10) {
                // Written every time a qualifying stage-1 session is scored, so a later qualifying
                // session overwrites the earlier value.
                Prefs.putFloat("original_benchmark_score", session.averageScore);
                return 1;
            }
        } else if (currentStage == 2) {
            // The reminder is scheduled on every call while on this stage, before progress is
            // computed.
            ChallengeManager.scheduleReminder(20);
            return computeProgress(4, 20);
        } else if (currentStage == 3) {
            for (Shot shot : session.getShots()) {
                if (shot.score >= 95) {
                    return 1;
                }
            }
        } else if (currentStage == 4) {
            // Drills 13 and 14 each add half once their best score since the start date reaches
            // 75. For example, only drill 13 reaching 75 gives ct 1, so 1/2 = 0.5.
            float ct = 1;
            if (Session.maxScoreSince(13,
                    ChallengeManager.getStartDate()) < 75) {
                ct = 0;
            }
            if (Session.maxScoreSince(14,
                    ChallengeManager.getStartDate()) >= 75) {
                ct += 1;
            }
            return ct / 2;
        } else if (currentStage == 5) {
            if (session.drillId == 3) {
                int ct = 0;
                for (Shot shot : session.getShots()) {
                    if (shot.score >= 90) {
                        ct += 1;
                    }
                }
                // Counts shots of 90 or more in a drill 3 session over 2: one gives 0.5, and three
                // give 1.5.
                return ct / 2f;
            }
        } else if (currentStage == 6) {
            // Exactly 10 shots are required here, where stage 1 accepts 10 or more.
            if (session.drillId == 1
                    && session.getShotCount() == 10
                    && session.averageScore >= 80) {
                return 1;
            }
        } else if (currentStage == 7) {
            ChallengeManager.scheduleReminder(20);
            return computeProgress(4, 30);
        } else if (currentStage == 8) {
            // Any drill's session counts here, unlike stage 5, which requires drill 3.
            int ct = 0;
            for (Shot shot : session.getShots()) {
                if (shot.score >= 90) {
                    ct += 1;
                }
            }
            return ct / 2f;
        } else if (currentStage == 9) {
            if (session.drillId == 13 && session.getShotCount() == 10 && session.averageScore >= 80) {
                return 1;
            }
        } else if (currentStage == 10) {
            if (session.drillId == 1 && session.getShotCount() == 10) {
                return 1;
            }
        }

        // Stages whose session check fails, and stages outside 1 to 10, score 0.
        return 0;
    }

    public boolean isMarksmanshipComplete() {
        return Account.current().basicMarksmanshipCompleted;
    }

    @Override
    public String getPatchName() {
        return "You have completed the Basic Marksmanship course and have earned the AcmeX Basic Marksmanship patch! Top of the heap, king of the hill, queen of the castle. This is an actual patch that will arrive in your mailbox so that you can sew it onto your church tie or slap on your range bag, and brag about your achievement on social media.";
    }

    @Override
    public int getPatchRes() {
        return R.drawable.patch;
    }

    @Override
    public int getTitleRes() {
        return R.string.basic_marksmanship_complete;
    }
}
