/*
 * Tracks progress through the ten stages of a special course by counting qualifying past sessions
 * since the current period start. qualifies reads the current stage from CourseProgress and loads
 * sessions through loadCoursesSince, using a first argument chosen per stage. It counts the
 * sessions that pass that stage's score and shot rules and divides the count by the number needed,
 * so 1.0 means the stage is met. onCompleted marks the current Account and records a KPI, and the
 * other overrides supply the key, title, stage count and patch text and image.
 */
package com.velrazo.croberts.mantis.session;

import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Analytics;

import java.util.ArrayList;

public class EliteMarksmanshipAchievement extends Course {

    private static EliteMarksmanshipAchievement instance;

    /**
     * Created lazily on the first call, and every later call returns that same object.
     */
    public static EliteMarksmanshipAchievement getInstance() {
        if (instance == null) {
            instance = new EliteMarksmanshipAchievement();
        }
        return instance;
    }

    @Override
    public float qualifies(Session session) {
        // count is a float, so the division keeps fractions: one qualifying session over 2 gives
        // 0.5, and three give 1.5, because the result is not capped at 1.
        float count = 0;
        int courseNumber = CourseProgress.getCourseNumber();
        if (courseNumber == 1) {
            // Stage 1 counts sessions that average at least 93 and have exactly ten shots, and it
            // needs two of them.
            ArrayList<Session> sessions = loadCoursesSince(1, CourseProgress.getPeriodStart());
            for (Session histSession : sessions) {
                if (histSession.averageScore >= 93 && histSession.getShotCount() == 10) {
                    count++;
                }
            }
            return count / 2;
        }
        if (courseNumber == 2) {
            ArrayList<Session> sessions = loadCoursesSince(3, CourseProgress.getPeriodStart());
            for (Session histSession : sessions) {
                if (histSession.averageScore >= 90 && histSession.getShotCount() == 5) {
                    // The sum is divided by 5, which matches the exactly-five-shot check above.
                    // For example, splits of 0.2, 0.3, 0.3, 0.4 and 0.25 sum to 1.45, giving 0.29,
                    // which passes the 0.3 limit.
                    float averageSplit = 0;
                    ArrayList<Shot> shots = histSession.getShots();
                    for (Shot shot : shots) {
                        averageSplit += shot.split;
                    }
                    averageSplit = averageSplit / 5;
                    if (averageSplit <= 0.3f) {
                        count++;
                    }
                }
            }
            // Stage 2 needs three qualifying sessions, not two.
            return count / 3;
        }
        if (courseNumber == 3) {
            ArrayList<Session> sessions = loadCoursesSince(13, CourseProgress.getPeriodStart());
            for (Session histSession : sessions) {
                if (histSession.averageScore >= 90 && histSession.getShotCount() == 10) {
                    count++;
                }
            }
            return count / 2;
        }
        if (courseNumber == 4) {
            ArrayList<Session> sessions = loadCoursesSince(14, CourseProgress.getPeriodStart());
            for (Session histSession : sessions) {
                if (histSession.averageScore >= 90 && histSession.getShotCount() == 10) {
                    count++;
                }
            }
            return count / 2;
        }
        if (courseNumber == 5) {
            // Stages 5 and 9 accept any session of at least 50 shots, so long sessions count too;
            // only the average threshold differs (90 here, 93 in stage 9).
            ArrayList<Session> sessions = loadCoursesSince(0, CourseProgress.getPeriodStart());
            for (Session histSession : sessions) {
                if (histSession.averageScore >= 90 && histSession.getShotCount() >= 50) {
                    count++;
                }
            }
            return count / 2;
        }
        if (courseNumber == 6) {
            ArrayList<Session> sessions = loadCoursesSince(3, CourseProgress.getPeriodStart());
            for (Session histSession : sessions) {
                // Stage 6 ignores the session average and shot count: any session with at least
                // three shots scoring 95 or more qualifies, even if its other shots are low.
                float shots95 = 0;
                ArrayList<Shot> shots = histSession.getShots();
                for (Shot shot : shots) {
                    if (shot.score >= 95) {
                        shots95++;
                    }
                }
                if (shots95 >= 3) {
                    count++;
                }
            }
            return count / 2;
        }
        if (courseNumber == 7) {
            ArrayList<Session> sessions = loadCoursesSince(13, CourseProgress.getPeriodStart());
            for (Session histSession : sessions) {
                // Stages 7 and 8 need ten shots scoring 88 or more within one session, whatever
                // the session's length.
                float shots88 = 0;
                ArrayList<Shot> shots = histSession.getShots();
                for (Shot shot : shots) {
                    if (shot.score >= 88) {
                        shots88++;
                    }
                }
                if (shots88 >= 10) {
                    count++;
                }
            }
            return count / 2;
        }
        if (courseNumber == 8) {
            ArrayList<Session> sessions = loadCoursesSince(14, CourseProgress.getPeriodStart());
            for (Session histSession : sessions) {
                float shots88 = 0;
                ArrayList<Shot> shots = histSession.getShots();
                for (Shot shot : shots) {
                    if (shot.score >= 88) {
                        shots88++;
                    }
                }
                if (shots88 >= 10) {
                    count++;
                }
            }
            return count / 2;
        }
        if (courseNumber == 9) {
            ArrayList<Session> sessions = loadCoursesSince(0, CourseProgress.getPeriodStart());
            for (Session histSession : sessions) {
                if (histSession.averageScore >= 93 && histSession.getShotCount() >= 50) {
                    count++;
                }
            }
            return count / 2;
        }
        if (courseNumber == 10) {
            ArrayList<Session> sessions = loadCoursesSince(1, CourseProgress.getPeriodStart());
            for (Session histSession : sessions) {
                if (histSession.averageScore >= 95 && histSession.getShotCount() == 10) {
                    count++;
                }
            }
            return count / 2;
        }
        // A stage number outside 1 to 10 yields 0, so no progress is reported.
        return 0;
    }

    @Override
    void onCompleted() {
        // The account flag is set before the KPI is sent, so it persists in memory even if
        // analytics fails to send.
        Account.current().eliteMarksmanshipCompleted = true;
        Analytics.recordKpi("FINISHED_ELITE_MARKSMANSHIP");
    }

    @Override
    public int getTitleRes() {
        return R.string.elite_marksmanship_complete;
    }

    @Override
    public int getKey() {
        return 3;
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
        return "Hurrah! You are now one of the few, the proud, the Elite Marksman! This patch is required to be sewn onto your bike shorts, eagle scout neckerchief, wedding dress (or garter), or convertible softtop. And remember --pics or it didn't happen.";
    }

    @Override
    public int getPatchRes() {
        return R.drawable.elite_marksmanship_patch;
    }
}
