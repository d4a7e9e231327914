package com.velrazo.croberts.mantis.session;

import java.util.Date;

/**
 * Where the account stands inside the current course: the number of the course step being worked
 * on (1 to the course's stage count, so 1 to 10 for the elite course) and the start of the period
 * whose sessions count toward it. Both live on Account.current().
 */
public class CourseProgress
{
    /**
     * The step of the current course, the account's challengeNumber. -1 after a failed challenge.
     */
    public static int getCourseNumber()
    {
        return ChallengeManager.getStage();
    }

    /**
     * The account's challengeDate, which advanceStage and resetStart set to now, so only sessions
     * since the current step began are counted.
     */
    public static Date getPeriodStart()
    {
        return ChallengeManager.getStartDate();
    }
}
