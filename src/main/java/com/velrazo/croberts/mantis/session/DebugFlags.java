package com.velrazo.croberts.mantis.session;

/**
 * Debug switches read by the analysis code. Every switch is off in a release build.
 */
public class DebugFlags
{
    private static final DebugFlags instance = new DebugFlags();

    /**
     * When on, RecoilShot.analyzeRecoil cuts the 15 samples of shot noise out of the traces.
     */
    private boolean recoilDebug = false;

    public static DebugFlags getInstance()
    {
        return instance;
    }

    public boolean isRecoilDebug()
    {
        return recoilDebug;
    }
}
