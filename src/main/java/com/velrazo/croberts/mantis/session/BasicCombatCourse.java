/*
 * Defines a special ten-stage course with key 5 whose `qualifies` returns a progress fraction for
 * the stage `ChallengeManager` reports. Most stages score history since the challenge start date.
 * They either count past sessions of one drill that pass score, shot-count and split checks
 * (`countQualifyingDrills`), or find the longest run of good shots across those sessions
 * (`maxStreak`). Stages 4 and 10 score only the session passed in, and only for drill 36.
 * `onCompleted` flags the account and records an analytics event.
 */
package com.velrazo.croberts.mantis.session;

import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Analytics;

import java.util.List;

public class BasicCombatCourse extends Course {

    /**
     * Created on the first `getInstance` call and reused afterwards.
     */
    private static BasicCombatCourse instance;

    public static BasicCombatCourse getInstance() {
        if (instance == null) {
            instance = new BasicCombatCourse();
        }
        return instance;
    }

    @Override
    public int getKey() {
        return 5;
    }

    @Override
    boolean isSpecial() {
        return true;
    }

    @Override
    public int getStageCount() { return 10; }

    @Override
    void onCompleted() {
        Account.current().basicCombatCompleted = true;
        Analytics.recordKpi("FINISHED_BASIC_COMBAT");
    }

    @Override
    public float qualifies(Session session) {
        int currentStage = ChallengeManager.getStage();

        if (currentStage == 1) {
            // Stage 1: drill 1 sessions with at least 10 shots averaging 85 or more, with no split
            // limit; one such session gives 0.5 and two give 1.0.
            return countQualifyingDrills(1, 10,
                    85, 0, 2);
        }  else if (currentStage == 2) {
            return countQualifyingDrills(13, 10, 75, 0, 2);
        }  else if (currentStage == 3) {
            return countQualifyingDrills(3, 5, 80, 1, 3);
        } else if (currentStage == 4) {
            if (session.drillId == 36) {
                int qualifyingShots = ((SessionStore) session).countGoodShots();
                int shotCount = session.getShotCount();
                if (qualifyingShots < 3) {
                    // Fewer than 3 good shots scale linearly, so 2 good shots give 2/3 ≈ 0.67.
                    return qualifyingShots / 3f;
                } else if ((qualifyingShots / (float) shotCount) < 0.6f) {
                    // With 3 or more good shots but under 60% of all shots, the result is
                    // good*5/total/3. For example, 4 good of 10 gives 4*5/10/3 ≈ 0.67. The integer
                    // product is taken before the float divisions.
                    return qualifyingShots * 5 / (float) shotCount / 3f;
                } else {
                    return 1;
                }
            }

        } else if (currentStage == 5) {
            // Drill 7: longest run of shots with split at most 6 and score at least 80, divided by
            // 5, so a run of 5 gives 1.0.
            return maxStreak(7, 5, 80, 6);

        } else if (currentStage == 6) {
            return countQualifyingDrills(3,
                    5, 85, 1, 3);

        } else if (currentStage == 7) {
            return maxStreak(9, 5, 80, 12);

        } else if (currentStage == 8) {
            return countQualifyingDrills(14, 10, 75, 0, 2);

        } else if (currentStage == 9) {
            return maxStreak(8, 5, 80, 8);

        } else if (currentStage == 10) {
            // Longest run of shots within the drill's par time scoring 85 or more
            if (session.drillId == 36) {
                List<Shot> shots = session.getShots();
                int ct = 0;
                int maxCt = 0;

                for (Shot shot : shots) {
                    // The split must be strictly under the drill's par time. Any other shot resets
                    // the run, so 5 qualifying shots in a row give 1.0 and 3 give 0.6.
                    if (shot.split < session.getDrill().parTime && shot.score >= 85) {
                        ct++;
                        if (ct > maxCt) {
                            maxCt = ct;
                        }
                    } else {
                        ct = 0;
                    }
                }
                return maxCt / 5f;
            }
        }

        // Stages outside 1 to 10, and stages 4 and 10 for any drill other than 36, score 0.
        return 0;
    }

    /**
     * Returns fractions of course completed based on counting drills that meet certain criteria.
     */
    public float countQualifyingDrills(int drillId, int shotCount, float minAvgScore,
                                float maxAvgSplit, float completionThreshold) {
        // A zero for `minAvgScore`, `shotCount` or `maxAvgSplit` turns that check off. The count
        // is not capped: with `completionThreshold` 2, three qualifying sessions give 1.5.
        int ct = 0;
        for (Session session : loadCoursesSince(drillId, ChallengeManager.getStartDate())) {
            if (minAvgScore > 0 && session.averageScore < minAvgScore) {
                continue;
            }
            if (shotCount > 0 && session.getShotCount() < shotCount) {
                continue;
            }
            if (maxAvgSplit > 0) {
                float splitsum = 0;
                for (Shot shot : session.getShots()) {
                    splitsum += shot.split;
                }
                // The comparison is negated so that a NaN average, from a session with zero shots
                // (0/0 in float), is also skipped.
                if (!(splitsum / session.getShotCount() <= maxAvgSplit)) {
                    continue;
                }
            }

            ct++;
        }

        return ct / completionThreshold;
    }

    /**
     * Returns fractions of course completed based on a drill that was met a certain number of times
     * in any streak.
     */
    public float maxStreak(int drillId, int minCt, float minAccuracy, float maxSplit) {
        List<Session> sessions = loadCoursesSince(drillId, ChallengeManager.getStartDate());
        int streak = 0;
        int best = 0;
        // The streak is not reset between sessions, so a run can span the end of one loaded
        // session and the start of the next.
        for (Session session : sessions) {
            for (Shot shot : session.getShots()) {
                if (shot.split > maxSplit || shot.score < minAccuracy) {
                    streak = 0;
                } else {
                    streak++;
                    best = Math.max(best, streak);
                }
            }
        }

        // For example, a best run of 3 with `minCt` 5 gives 0.6; runs longer than `minCt` give
        // more than 1.
        return best / (float) minCt;
    }

    @Override
    public String getPatchName() {
        return "Huge congrats to you! Let's be straight, these patches are just to act as a reminder to brag up your skills to your buddies with the hope that you give proper credit to Acme. So confirm your address and you can go back to posting on Tik Tok.";
    }

    @Override
    public int getPatchRes() {
        return R.drawable.basic_combat_patch;
    }

    @Override
    public int getTitleRes() {
        return R.string.basic_combat_complete;
    }
}
