/*
 * Works out how far one session moves the current account toward each of ten stages, using the
 * stage number from ChallengeManager and returning a fraction where 1.0 meets the stage. Several
 * stages count passing shots in the given session on one drill. Stage 2 looks at best scores since
 * the challenge start date, and stage 8 sums today's shots. Stage 9 keeps a streak across calls in
 * instance state, so one shared instance is handed out and reused. Completing the course sets a
 * flag on the current account and records an analytics event.
 */
package com.velrazo.croberts.mantis.session;

import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Analytics;

import java.util.Date;

public class AdvancedMarksmanshipAchievement extends Course {
    private static AdvancedMarksmanshipAchievement instance;
    /**
     * Lives in the shared instance, so the stage-9 streak carries from one call to the next; any
     * stage-9 session that misses sets it back to zero.
     */
    private int consecutiveCount;                               // Consecutive qualifying sessions for stage 9

    /**
     * Creates the shared instance on first use; the streak in consecutiveCount depends on every
     * caller getting this same object.
     */
    public static AdvancedMarksmanshipAchievement getInstance() {
        if (instance == null) {
            instance = new AdvancedMarksmanshipAchievement();
        }
        return instance;
    }

    @Override
    public float qualifies(Session session) {       // Progress of this session toward the current stage, 1.0 when complete
        float qualifies = 0;

        // Values are not capped at 1.0: in stage 1, five passing shots give 5 / 3 ≈ 1.67. A stage
        // number outside 1 to 10 matches no case and returns 0.
        switch (ChallengeManager.getStage()) {

            case 1:
                if (session.drillId == 1) {
                    int passCount = 0;
                    for (Shot shot : session.getShots()) {
                        if (shot.score >= 90.0) {
                            ++passCount;
                        }
                    }

                    qualifies = (float) passCount / 3.0f;       // Three shots scoring at least 90
                }
                break;

            case 2:
                qualifies = 0;

                // Stage 2 ignores the passed session and adds one for each of drills 13 and 14
                // whose best score since the challenge start is at least 80, so one passing drill
                // gives 0.5 after the halving and both give 1.0.
                if (Session.maxScoreSince(13, ChallengeManager.getStartDate()) >= 80) {
                    ++qualifies;
                }

                if (Session.maxScoreSince(14, ChallengeManager.getStartDate()) >= 80) {
                    ++qualifies;
                }

                qualifies /= 2.0f;

                break;

            case 3:

                if (session.drillId == 3) {
                    int passCount = 0;
                    for (Shot shot : session.getShots()) {

                        if (shot.score >= 95.0) {
                            ++passCount;
                        }
                    }

                    qualifies = (float) passCount / 2.0f;       // Two shots scoring at least 95
                }
                break;

            case 4:
                // Stage 4 takes its value from computeProgress(3, 50), which this class inherits
                // from Course.
                qualifies = computeProgress(3, 50);

                break;

            case 5:
                // Stages 5 and 10 are all-or-nothing: they return 1.0 at once when both the shot
                // count and the average are met, otherwise 0.
                if (session.drillId == 1) {
                    if (session.getShotCount() >= 10 && session.averageScore >= 85.0f) {    // 10 shots with 85%
                        return 1.0f;
                    }
                }

                break;

            case 6:

                if (session.drillId == 13) {
                    int passCount = 0;

                    for (Shot shot : session.getShots()) {

                        if (shot.score >= 80.0) {
                            ++passCount;
                        }

                    }

                    // Stages 6 and 7 need ten shots of at least 80 on drills 13 and 14
                    // respectively; for example, seven passing shots give 0.7.
                    qualifies = (float) passCount / 10.0f;
                }

                break;
            case 7:

                if (session.drillId == 14) {

                    int passCount = 0;

                    for (Shot shot : session.getShots()) {

                        if (shot.score >= 80.0) {
                            ++passCount;
                        }

                    }
                    qualifies = (float) passCount / 10.0f;
                }

                break;

            case 8:
                // 100 shots in one day

                int shotsToday = Account.sumShotsForDay(new Date());

                // Counts shots across all of today's sessions, not only this one, so 40 shots so
                // far today give 0.4.
                qualifies = (float) shotsToday / 100.0f;

                break;

            case 9:

                // Only a drill-3 session with at least five shots and an average of 90 or more can
                // extend the streak; any other session breaks it.
                if (session.drillId == 3 && session.getShotCount() >= 5 && session.averageScore >= 90.0f) {
                    float avgSplit = 0;
                    for (Shot shot : session.getShots()) {
                        avgSplit += shot.split;
                    }
                    // The split sum is divided by the shot count, e.g. 10 shots of 0.3
                    // give 3.0 / 10 = 0.3.
                    avgSplit /= (float) session.getShotCount();

                    // A mean split of 0.6 or less extends the streak and a slower one resets it,
                    // e.g. splits averaging 0.7 set the count back to 0.
                    if (avgSplit <= 0.6f) {
                        ++consecutiveCount;
                    } else {
                        consecutiveCount = 0;
                    }
                } else {
                    consecutiveCount = 0;
                }
                // Two qualifying sessions in a row complete the stage: one gives 0.5, two give
                // 1.0, and a third gives 1.5.
                qualifies = (float) consecutiveCount / 2.0f;

                break;

            case 10:
                if (session.drillId == 1) {
                    if (session.getShotCount() >= 10 && session.averageScore >= 90.0f) {    // 10 shots at a 90% accuracy rate
                        return 1.0f;
                    }
                }

                break;
        }

        return qualifies;
    }

    @Override
    void onCompleted() {
        Account.current().advancedMarksmanshipCompleted = true;

        Analytics.recordKpi("FINISHED_ADVANCED_MARKSMANSHIP");
    }

    @Override
    public int getTitleRes() {
        return R.string.advanced_marksmanship_complete;
    }

    @Override
    public int getKey() {
        // Key 2 identifies this course among the others; the ten stages match switch cases 1
        // through 10.
        return 2;
    }

    @Override
    boolean isSpecial() {
        return true;
    }

    @Override
    public int getStageCount() {
        return 10;
    }

    @Override
    public String getPatchName() {
        return "Hot diggity, you've done it again! You've earned the Advanced Marksmanship patch! Again, this is an actual patch that we want to send you. Glue it to your riot shield or sew it to your saddle. No matter where you slap it, we want to congratulate you over social media.";
    }

    @Override
    public int getPatchRes() {
        return R.drawable.advanced_marksmanship_patch;
    }
}
