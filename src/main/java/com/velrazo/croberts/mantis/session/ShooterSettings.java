/*
 * Holds user and device settings (hand, theme, gun and fire type, mount, audio, algorithm,
 * simulator) in fields that most setters mirror to `Prefs` keys, and `loadPreferences` reads those
 * keys back. `setGunType`, `setFireType`, `setMountLocation` and `setBackwardsMount` first restart
 * any running recording. The two mount setters also reset the `Calibrator` when the value changes
 * and the device supports advanced features. `getInstance` lazily creates one shared
 * `TimerSettings`, whose timestamped log collects setting changes. `toString` builds a
 * '#'-prefixed metadata header from settings, device, algorithm, history filters and account.
 */
package com.velrazo.croberts.mantis.session;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.jaredrummler.android.device.DeviceName;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.algorithm.DetectionAlgorithm;
import com.velrazo.croberts.mantis.bluetooth.Calibrator;
import com.velrazo.croberts.mantis.bluetooth.MantisDevice;
import com.velrazo.croberts.mantis.util.AppConfig;
import com.velrazo.croberts.mantis.util.Prefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Stores user settings for a single session.
 */
public abstract class ShooterSettings {
    private int chimeThreshold;
    private Firearm selectedGun;

    private boolean donnaDisabledOverride;

    private StringBuilder log = new StringBuilder();
    /**
     * Holds the one object made by `getInstance`; setters log through `getInstance().appendLog`,
     * so their entries land in that object's log even when called on another instance.
     */
    private static TimerSettings instance = null;

    protected boolean bullseye;

    /**
     * Whether cant mode is currently enabled by the user.
     */
    protected boolean cantMode;
    /**
     * 0 is pistol and 1 is rifle; `toString` reports any other value as Shotgun.
     */
    protected int gunType;

    protected int mountLocation;

    private boolean traceAutozoom;

    private String algorithm;
    private boolean backwards;
    private boolean lightTheme;
    private boolean rightHanded;
    private boolean simulatorMode;
    /**
     * 1 is live, 2 is dry and 3 is the special fire type, per `isLive`, `isDryFire` and
     * `isSpecialFireType`.
     */
    private int fireType;
    private boolean highSensitivity;

    /**
     * 1 turns the chime on and 2 makes feedback verbose; the default 0 matches neither.
     */
    private int audioFeedback;

    private String serialNumber;

    private String simulatorAppUuid;
    private String simulatorCode;
    private String simulatorEndpoint;

    public int minRounds = 1;
    public int maxRounds = 3;

    /**
     * Some defaults here differ from those `loadPreferences` uses for a missing key. Mount is
     * bottom here but `MOUNT_NONE` there, chime threshold is 75 here but 0 there, and simulator
     * code and endpoint become null there.
     */
    public ShooterSettings() {
        traceAutozoom = false;
        rightHanded = true;
        lightTheme = false;
        simulatorMode = false;
        simulatorCode = "CODE";
        simulatorEndpoint = "";
        fireType = 1;
        gunType = 0;
        chimeThreshold = 75;
        highSensitivity = false;
        audioFeedback = 0;

        backwards = false;
        mountLocation = AppConfig.MOUNT_LOCATION_BOTTOM;
        cantMode = false;

        donnaDisabledOverride = false;

        Prefs.getBoolean("combined_arms_enabled", false);

        bullseye = false;
    }

    public boolean isCantModeActive() {
        // Requires both the user's setting and a connected device that supports advanced features.
        return this.cantMode
                && MantisDevice.getInstance().supportsAdvancedFeatures();
    }

    public boolean isDonnaDisabledOverride() {
        return this.donnaDisabledOverride;
    }


    public boolean isSimulatorDisabled() {
        return false;
    }

    public boolean isDryFire() {
        return fireType == 2;
    }

    public boolean usesHighSensitivity() {
        // High sensitivity also turns on whenever `isNextLevelTraining` matches the selected gun.
        return highSensitivity || isNextLevelTraining();
    }

    /**
     * Whether or not we are running in holster troubleshooting mode.
     */
    public boolean isHolsterTroubleshooting() {
        // Any positive value of the HolsterTroubleshooting preference turns the mode on.
        return Prefs.getInt("HolsterTroubleshooting", 0) > 0;
    }

    public boolean isLeftMount() {return mountLocation == AppConfig.MOUNT_LOCATION_LEFT;}

    public boolean isLive() {
        return fireType == 1;
    }

    public boolean isPistol() { return this.gunType == 0; }
    public boolean isRifle() { return this.gunType == 1; }

    public boolean isLightTheme() {
        return this.lightTheme;
    }

    public boolean isRightHanded() { return this.rightHanded; }

    public boolean isRightMount() { return this.mountLocation == AppConfig.MOUNT_LOCATION_RIGHT; }

    public boolean isSimulatorActive() {
        return simulatorMode && AppConfig.SHOW_SIMULATOR_MODE;
    }

    /**
     * True if the selected firearm is a SIRT / Next Level Training gun.
     */
    public boolean isNextLevelTraining() {
        if (getSelectedGun() == null || getSelectedGun().model == null) {
            return false;
        }

        // Model, make and caliber are lowercased and joined with no separator, so a match can span
        // two fields. The last check compares the raw make, so only an all-lowercase "nlt" matches
        // there.
        String model = getSelectedGun().model.toLowerCase();
        if (getSelectedGun().make != null) {
            model += getSelectedGun().make.toLowerCase();
        }
        if (getSelectedGun().caliber != null) {
            model += getSelectedGun().caliber.toLowerCase();
        }

        return model.contains("sirt")
                || model.contains("next level training")
                || "nlt".equals(getSelectedGun().make);
    }

    public boolean isTopMount() { return this.mountLocation == AppConfig.MOUNT_LOCATION_TOP; }

    public void setBackwardsMount(boolean backwards) {
        // Any running recording is restarted even when the new value equals the current one.
        this.syncSessionState();

        if (this.backwards != backwards) {
            // The reset runs only when the direction really changes and the device supports
            // advanced features.
            if (MantisDevice.getInstance().supportsAdvancedFeatures()) {
                getInstance().appendLog("Set Backwards Mount");
                // The reset sends the mount byte, so the new direction must be set first
                this.backwards = backwards;
                Calibrator.getInstance().reset();
            }
        }
        // Assigned again so the field is updated on every path, including when no reset ran.
        this.backwards = backwards;
        Prefs.putBoolean("backwards", backwards);
    }

    /**
     * Resets gun type, fire type and mount to their defaults.
     */
    public void resetMount() {
        // `setGunType` and `setFireType` each restart a running recording. The mount is then set
        // without the sync or `Calibrator` reset that `setMountLocation` performs. Fire type
        // becomes 2 (dry), not the constructor's default of 1.
        setGunType(0);
        setFireType(2);
        backwards = false;
        Prefs.putBoolean("backwards", false);
        setMountLocationSilently(AppConfig.MOUNT_LOCATION_BOTTOM);
    }

    public void setDonnaDisabledOverride(boolean override) {
        this.donnaDisabledOverride = override;
        Prefs.putBoolean("donna_disabled_override", override);
    }

    /**
     * Saves the gun type setting and reloads the selected firearm for it.
     */
    public void setGunType(int type) {
        // The recording restart happens before the change, and `loadSelectedGun` then reads the
        // pistol or rifle key for the new type.
        this.syncSessionState();

        this.gunType = type;
        Prefs.putInt("GUN_TYPE", type);
        loadSelectedGun();
    }

    public void setLightTheme(boolean lit) {
        this.lightTheme = lit;
        Prefs.putBoolean("light_theme", lit);
    }

    public void setMountLocation(int location) {
        this.syncSessionState();

        // Same rule as `setBackwardsMount`: the `Calibrator` resets only on a real change with
        // advanced features, but the value is always saved.
        if (this.mountLocation != location) {
            if (MantisDevice.getInstance().supportsAdvancedFeatures()) {
                getInstance().appendLog("Set Mount Location");
                // Mount location change does need reset
                this.mountLocation = location;
                Calibrator.getInstance().reset();
            }
        }
        this.mountLocation = location;
        Prefs.putInt("MOUNT_LOCATION", location);
    }

    /**
     * Sets the algorithm with logging.
     */
    public void setAlgorithm(String algorithm, String source) {
        if (algorithm != null) {
            // Logs only when replacing a different non-null value; the first assignment and a
            // change to null are not logged. The algorithm is kept in memory only and is not
            // written to `Prefs`.
            if (this.algorithm != null && !algorithm.equals(this.algorithm)) {
                getInstance().appendLog("Alg set to: " + algorithm + " [src:" + source + "]");
            }
        }
        this.algorithm = algorithm;
    }

    public void setRightHanded(boolean newValue) {
        this.rightHanded = newValue;
        Prefs.putBoolean("rightHanded", newValue);
    }

    /**
     * Saves the fire type setting.
     */
    public void setFireType(int newType) {
        this.syncSessionState();

        this.fireType = newType;
        Prefs.putInt("fire_type", newType);
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        Prefs.putString("serial_number", serialNumber);
    }

    public void setSimulatorCode(String simulatorCode) {
        this.simulatorCode = simulatorCode;
        Prefs.putString("simulator_code", simulatorCode);
    }

    /**
     * Saves the simulator endpoint; values shorter than 10 characters are stored as empty.
     */
    public void setSimulatorEndpoint(String simulatorEndpoint) {
        // A null argument throws here. Any endpoint saved through this method is therefore either
        // empty or at least 10 characters long.
        if (simulatorEndpoint.length() < 10) {
            simulatorEndpoint = "";
        }
        this.simulatorEndpoint = simulatorEndpoint;
        Prefs.putString("simulator_endpoint", simulatorEndpoint);
    }

    public void setSimulatorMode(boolean simulatorMode) {
        this.simulatorMode = simulatorMode;
        Log.i("devlog", "setsimmode " + simulatorMode);
        Prefs.putBoolean("simulator_mode", simulatorMode);
    }

    /**
     * True if simulator mode is active and an endpoint has been configured.
     */
    public boolean isSimulatorReady() {
        if (simulatorMode && AppConfig.SHOW_SIMULATOR_MODE) {
            // The null check covers an endpoint read by `loadPreferences` when no endpoint was
            // ever saved.
            if (simulatorEndpoint != null && simulatorEndpoint.length() > 7) {
                return true;
            }
        }
        return false;
    }

    private void loadSelectedGun() {
        // The key is chosen from the current `gunType`, so `gunType` must be set first; any
        // non-pistol type reads SELECTED_RIFLE. With no saved UUID, `selectedGun` becomes null.
        String uuid = isPistol() ? Prefs.getString("SELECTED_PISTOL", null)
                : Prefs.getString("SELECTED_RIFLE", null);

        selectedGun = uuid == null ? null : new Firearm(uuid);
    }

    public static TimerSettings getInstance() {
        // Created on the first call and reused by every later caller.
        if (instance == null) {
            instance = new TimerSettings();
        }
        return instance;
    }

    public void appendLog(String s) {
        Date currentLocalTime = new Date();
        // Each entry is the month/day and 12-hour time with no AM/PM marker, then " - ", the text
        // and a newline; the log only grows.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd hh:mm:ss", Locale.US);
        log.append(sdf.format(currentLocalTime) + " - ");
        log.append(s);
        log.append("\n");
    }

    public String getLog() {
        return log.toString();
    }


    public boolean isAudioChimeOn() {
        return this.audioFeedback == 1;
    }

    public boolean isAudioFeedbackVerbose() {
        return this.audioFeedback == 2;
    }

    public boolean isTraceAutozoom() { return this.traceAutozoom; }

    public boolean isBackwards() { return this.backwards; }

    public boolean isBottomMount() { return this.mountLocation == AppConfig.MOUNT_LOCATION_BOTTOM; }

    public boolean isBullseye() { return this.bullseye; }

    public boolean isSpecialFireType() {
        return this.fireType == 3;
    }

    public void setMountLocationSilently(int location) {
        this.mountLocation = location;
        Prefs.putInt("MOUNT_LOCATION", location);
    }

    public int getChimeThreshold() {
        return this.chimeThreshold;
    }

    public Firearm getSelectedGun() { return this.selectedGun; }

    public int  getFireType() {
        return this.fireType;
    }

    /**
     * Get saved serial number.
     */
    public String getSerialNumber() {
        // Falls back to the stored preference, or an empty string, when this field was never set,
        // because `loadPreferences` does not fill it.
        if (this.serialNumber != null) {
            return this.serialNumber;
        }
        return Prefs.getString("serial_number", "");
    }

    public int getGunType() {
        return this.gunType;
    }

    public int getMountLocation() {
        return this.mountLocation;
    }

    public String getSimulatorEndpoint() {
        return this.simulatorEndpoint;
    }

    public String getSimulatorCode() {
        return this.simulatorCode;
    }

    public String getSimulatorAppUuid() {
        // Generated once and persisted, so later `loadPreferences` calls read back the same value.
        if (this.simulatorAppUuid == null) {
            UUID uuid = UUID.randomUUID();
            this.simulatorAppUuid = uuid.toString();

            Prefs.putString("simulator_app_uuid", this.simulatorAppUuid);
        }

        return this.simulatorAppUuid;
    }

    public int getMinRounds() {
        return this.minRounds;
    }

    public int getMaxRounds() {
        return this.maxRounds;
    }


    /**
     * Reads back every persisted field except the serial number and algorithm, overwriting the
     * constructor defaults.
     */
    public void loadPreferences() {
        SharedPreferences prefs = Prefs.getPreferences();
        rightHanded = prefs.getBoolean("rightHanded", true);
        fireType = prefs.getInt("fire_type", 1);
        backwards = prefs.getBoolean("backwards", false);
        mountLocation = prefs.getInt("MOUNT_LOCATION", AppConfig.MOUNT_NONE);
        gunType = prefs.getInt("GUN_TYPE", 0);
        bullseye = prefs.getBoolean("BULLSEYE", false);
        cantMode = prefs.getBoolean("CANT_MODE", false);
        highSensitivity = prefs.getBoolean("HIGH_SENSITIVITY", false);

        lightTheme = prefs.getBoolean("light_theme", false);
        traceAutozoom = prefs.getBoolean("trace_autozoom", false);
        audioFeedback = prefs.getInt("AUDIO_FEEDBACK", 0);
        chimeThreshold = prefs.getInt("CHIME_THRESHOLD", 0);
        donnaDisabledOverride = prefs.getBoolean("donna_disabled_override", false);

        simulatorMode = prefs.getBoolean("simulator_mode", false);
        simulatorAppUuid = prefs.getString("simulator_app_uuid", null);
        simulatorEndpoint = prefs.getString("simulator_endpoint", null);
        simulatorCode = prefs.getString("simulator_code", null);

        prefs.getInt("beep_delay", 2);
        prefs.getInt("reload_beep_delay", 8);

        // Must come after the `gunType` read, because `loadSelectedGun` picks its preference key
        // from `gunType`.
        loadSelectedGun();
    }

    @Override
    public String toString() {
        String metadata = "# Platform: Android";
        // Gun type is reported from gunType; types other than pistol and rifle are reported as Shotgun.
        metadata += "\n# Gun Type: " + (isPistol() ? "Pistol" : isRifle() ? "Rifle" : "Shotgun");

        metadata += "\n# Fire Type: ";
        // Any fire type other than 2 is reported as Live, including 3.
        if (isDryFire()) {
            metadata += "Dry";
        } else {
            metadata += "Live";
        }

        metadata += isBackwards() ? "\n# Mount Position: Backward" : "\n# Mount Position: Forward";

        // A mount location matching none of the four values leaves this line empty after the
        // label.
        metadata += "\n# Mount Location: ";
        if (isBottomMount()) {
            metadata += "Bottom";
        } else if (isTopMount()) {
            metadata += "Top";
        } else if (isRightMount()) {
            metadata += "Right";
        } else if (isLeftMount()) {
            metadata += "Left";
        }

        DetectionAlgorithm current = DetectionAlgorithm.getCurrent();
        metadata += "\n# Min Score: " + current.minScore;
        metadata += "\n# Shot Delay: " + current.detectionDelay + " seconds";
        metadata += "\n# Hand: " + (isRightHanded() ? "right" : "left");


        metadata += "\n# Alg: " + current.displayName;
        metadata += "\n# AlgCode: " + current.algorithmId;

        if (current.valuesSpec != null) {
            metadata += "\n# Alg Params: " + current.valuesSpec;
        }

        metadata += "\n# Device Name: " + DeviceName.getDeviceName();
        metadata += "\n# App Version: 1.0.1";
        metadata += "\n# OS Version: " + Build.VERSION.SDK_INT + " (Android " + Build.VERSION.RELEASE + ")";

        metadata += "\n# Model: " + MantisDevice.getInstance().getModel();
        // V1 devices report "V1"; other devices report `DataController`'s current mode.
        metadata += "\n# Packet Type: " + (MantisDevice.getInstance().isV1() ? "V1" : DataController.getInstance().getMode());

        // -1 means no battery reading has been saved.
        int batteryPercent = Prefs.getInt("battery_percentage", -1);
        metadata += "\n# Last Known Battery: " + batteryPercent;
        metadata += "\n# Firmware Rev: " + DeviceSerial.getInstance().getFirmwareVersion();
        metadata += "\n# Hardware: " + getSerialNumber();


        // Filter fields at their default values are left out: negative drill id, null scope, gun
        // type 2, fire type 99, handedness 3 and empty notes. Every included entry except Note
        // ends with ", ".
        SessionFilter filter = SessionFilter.createDefault();
        String fs = "";
        if (filter.getDrillId() >= 0) {
            fs += "DrillNum " + filter.getDrillId() + ", ";
        }
        if (filter.getScope() != null) {
            fs += "Firearm " + filter.getScope().make + " " + filter.getScope().model + ", ";
        }
        if (filter.getGunType() != 2) {
            fs += "GunType " + filter.getGunType() + ", ";
        }
        if (filter.getFireType() != 99) {
            fs += "FireType " + filter.getFireType() + ", ";
        }
        if (filter.getHandedness() != 3) {
            fs += "Handedness " + filter.getHandedness() + ", ";
        }
        if (filter.getNotes() != null && filter.getNotes().length() > 0) {
            fs += "Note " + filter.getNotes();
        }

        metadata += "\n# History Filters: " + fs;

        metadata += "\n# Course Number: " + ChallengeManager.currentCourse().getKey();
        metadata += "\n# Challenge Number: " + ChallengeManager.getStage();


        // The three window and threshold lines appear only when the current algorithm's
        // `gangsterWindow` is positive.
        if (DetectionAlgorithm.getCurrent().gangsterWindow > 0) {
            metadata += "\n# GangsterWindow: " + DetectionAlgorithm.getCurrent().gangsterWindow;
            metadata += "\n# PitchThresh: " + DetectionAlgorithm.getCurrent().gangsterPitchThreshold;
            metadata += "\n# RollThresh: " + DetectionAlgorithm.getCurrent().gangsterRollThreshold;
        }

        // Guest accounts add no user lines.
        if (!Account.current().isGuest()) {
            metadata += "\n# User PK: " + Account.current().getUserPk();
            metadata += "\n# https://train.acme.example/admin/acmex/user/" + Account.current().getUserPk() + "/";
        }



        return metadata;
    }

    /**
     * Syncs the state of any active session with current settings.
     */
    private void syncSessionState() {
        // Does nothing unless a recording is running.
        if (DataController.getInstance().recording) {
            // Restart the recording session, keeping the drill of the old one.
            DataController controller = DataController.getInstance();
            controller.stopRecording();
            // Taken before reset, because the lines after reset read the drill from this reference
            // rather than from controller.session.
            Session oldSession = controller.session;
            // After reset, `controller.session` is treated as the new session and receives the old
            // drill id and name.
            controller.reset();

            controller.session.drillId = oldSession.drillId;
            controller.session.drillName = oldSession.drillName;
        }
    }

}
