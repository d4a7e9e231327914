package com.velrazo.croberts.mantis.util;

/**
 * The app's build switches and shared constants. The values are those of the shotgun release
 * build: every developer switch is off. The runtime fields (foreground, ADM state) are set by the
 * screens and services that own them.
 */
public class AppConfig
{
    // Mount locations as ShooterSettings stores them (MantisConnector turns them into the device's codes).
    public static final int MOUNT_NONE = 0;
    public static final int MOUNT_LOCATION_BOTTOM = 1;
    public static final int MOUNT_LOCATION_TOP = 2;
    public static final int MOUNT_LOCATION_LEFT = 3;
    public static final int MOUNT_LOCATION_RIGHT = 4;

    /** Offers the third-party simulator link in the settings. */
    public static boolean SHOW_SIMULATOR_MODE = false;

    // Developer switches.
    public static boolean isDebug = false;
    public static boolean debugMode = false;
    public static boolean testingMode = false;
    public static boolean noTesting = false;
    public static boolean disabled = false;
    public static boolean forceConnected = false;
    public static boolean calibrationBypassed = false;
    public static boolean acceptAllShots = false;
    public static boolean keepRejectedShots = false;
    public static boolean skipStopCommand = false;
    public static boolean eliteDisabled = false;
    public static boolean debugRecordOverride = false;
    public static boolean forceTargetTypes = false;

    // Device overrides.
    public static boolean v1Override = false;
    public static boolean x10Override = false;
    public static boolean dfmxOverride = false;
    public static boolean advancedFeatures = false;
    public static boolean extraFeatures = false;

    // Data pipe selection; with none set the device decides.
    public static boolean useV1Pipe = false;
    public static boolean useHPipe = false;
    public static boolean useV2Pipe = false;
    public static boolean useSimulatorPipe = false;

    // Replay of a recorded sensor log (Simulator) and its line formats.
    public static boolean simulatorEnabled = false;
    public static boolean useAngleIndex = false;
    public static boolean useAngleTick = false;
    public static boolean useRawSensors = false;

    // Runtime state.
    public static boolean isForeground = false;
    public static boolean admAvailable = false;
    public static String admRegistrationId;

    /**
     * Run once at launch: the replay needs its companions, since no device is there to connect,
     * calibrate and pick the pipe.
     */
    public static void init()
    {
        if (simulatorEnabled)
        {
            useSimulatorPipe = true;
            forceConnected = true;
            calibrationBypassed = true;
        }
    }

    public static boolean isShotgunApp()
    {
        return true;
    }

    public static boolean isArcheryApp()
    {
        return false;
    }

    public static boolean isHolsterEnabled()
    {
        return false;
    }

    public static boolean isFirearmsEnabled()
    {
        return false;
    }

    public static boolean isExtrasEnabled()
    {
        return false;
    }

    public static boolean isPlacementListEnabled()
    {
        return true;
    }

    public static boolean shouldAcceptAll()
    {
        return acceptAllShots;
    }

    public static boolean shouldResetBows()
    {
        return isArcheryApp();
    }
}
