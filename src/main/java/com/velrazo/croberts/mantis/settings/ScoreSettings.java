package com.velrazo.croberts.mantis.settings;

/**
 * Score thresholds for the shots of a session.
 */
public class ScoreSettings
{
    private static final ScoreSettings instance = new ScoreSettings();

    /**
     * Shot.isAccepted keeps a shot whose score is above this value. Shot scores run from 100 down,
     * and the compressed range below 10 reaches 0 at a raw score of -50, so 0 throws out only the
     * shots that fall off that scale (the min_score customizations also default to 0).
     */
    public int minimumScore = 0;

    public static ScoreSettings getInstance()
    {
        return instance;
    }
}
