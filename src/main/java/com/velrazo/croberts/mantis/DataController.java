/*
 * Singleton hub between the shot-processing layer and the screens. Incoming shots are timed,
 * scored and stored in the current session, then optionally posted to a simulator endpoint,
 * sounded and passed to SessionListeners. startRecording picks a mode and data pipe from the
 * hardware and drill, builds a fresh session and notifies listeners. stopRecording finishes
 * hold-drill data, saves and syncs sessions that have shots, then notifies listeners. Callers set
 * drill before shots arrive or recording starts, and context before any sound, speech or model
 * loading.
 */
package com.velrazo.croberts.mantis;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.velrazo.croberts.mantis.activities.TroubleshootingActivity;
import com.velrazo.croberts.mantis.bluetooth.DataPipe;
import com.velrazo.croberts.mantis.bluetooth.DataPipeV2;
import com.velrazo.croberts.mantis.bluetooth.ElapsedTimer;
import com.velrazo.croberts.mantis.bluetooth.HDataPipe;
import com.velrazo.croberts.mantis.bluetooth.MantisConnector;
import com.velrazo.croberts.mantis.bluetooth.MantisDevice;
import com.velrazo.croberts.mantis.bluetooth.SessionLog;
import com.velrazo.croberts.mantis.bluetooth.V1DataPipe;
import com.velrazo.croberts.mantis.model.holster.HolsterController;
import com.velrazo.croberts.mantis.session.Account;
import com.velrazo.croberts.mantis.session.ChallengeManager;
import com.velrazo.croberts.mantis.session.CombinedArmsCourse;
import com.velrazo.croberts.mantis.session.DatabaseCore;
import com.velrazo.croberts.mantis.session.Drill;
import com.velrazo.croberts.mantis.session.DrillController;
import com.velrazo.croberts.mantis.session.HeatMapModel;
import com.velrazo.croberts.mantis.session.RecoilShot;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.session.Simulator;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Analytics;
import com.velrazo.croberts.mantis.util.ApiRequest;
import com.velrazo.croberts.mantis.util.AppConfig;
import com.velrazo.croberts.mantis.util.AppCustomizations;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;
import com.velrazo.croberts.mantis.util.ServerRequest;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coordinates Flow of Data From Processing Layer to UI and back
 */

public class DataController {

    /**
     * Created on the first getInstance call and reused afterwards; NetPredictor and
     * StabilizationPredictor read context from this instance.
     */
    private static DataController instance;

    public static DataController getInstance() {
        if (instance == null) {
            instance = new DataController();
        }
        return instance;
    }

    private String tag = "DataController";

    public interface ShotListener {
        void onShot(Shot shot);
    }

    private MediaPlayer chimePlayer;
    private MediaPlayer errorPlayer;

    public interface SessionListener {
        void onSessionStarted();
        void onSessionStopped();
        void onRefresh();
        void onSessionReset();
        void onShotUpdate(Shot shot);
    }

    public interface DisplayListener {
        void onStatus(int status);
        void onPosition(float x, float y, int angle);
        void onOffset(float x, float y);
        void onTimer(int secondsLeft);
        void onMessage(String message);
        boolean isReady();
    }

    public interface BackListener {
        void onBackPressed();
        void onExit();
        void showFirearmSelection();
    }

    /**
     * Listener slots are assigned directly by screens. Every use of displayListener and
     * shotListener checks for null, so either may be left unset.
     */
    public DisplayListener displayListener = null;
    private TextToSpeech tts;

    public ShotListener shotListener = null;
    public BackListener backListener = null;

    /**
     * Starts as an empty placeholder for gun type -1. startRecording and reset replace the object,
     * so code holding the old reference stops seeing new shots.
     */
    public Session session = Session.forGunType(-1);
    public TroubleshootingActivity activity;
    /**
     * Used by playShotSound and speak to create the media players and the speech engine, and by
     * the predictor classes to reach assets.
     */
    public Context context;

    public Drill drill;

    /**
     * Removes the shot from source in every case, and from the drill too when fromDrill is true and a
     * drill is set. Listeners are refreshed either way.
     */
    public void removeShot(Shot target, Session source, boolean fromDrill) {
        source.removeShot(target);
        if (fromDrill) {
            if (drill != null) {
                drill.removeShot(target);
            }
        }
        for (SessionListener listener : listeners) {
            listener.onRefresh();
        }
    }

    public boolean isHoldFlag() {
        return holdFlag;
    }

    /**
     * Reference point for the next shot's split time. It is null until the first shot, and neither
     * reset nor startRecording clears it.
     */
    public Shot lastShot;

    public void onShotReceived(Shot s) {
        // ElapsedTimer receives both shots to compute the split; for the very first shot, lastShot
        // is null.
        s.split = ElapsedTimer.getInstance().elapsedSeconds(s, lastShot);
        this.lastShot = s;
        // drill must be set here. For recoil-meter drills the shot must be a RecoilShot, otherwise
        // the cast throws ClassCastException.
        if (drill.isRecoilMeter()) {
            ((RecoilShot) s).computeRapidFireScore();
        }
        session.addShot(s);
        // While a troubleshooting activity is attached, the shot is stored and reported only to
        // that activity: no posting, sound or listener updates.
        if (activity != null) {
            activity.onShotDetected();
            return;
        }
        // The shot is posted unless the drill reports that it is sending; postShot itself returns
        // early when the simulator is not ready.
        if (!drill.isSending()) {
            postShot(s);
        }
        // Holster drills keep and post the shot but skip the sound and onShotUpdate.
        if (drill.isHolster()) {
            return;
        }
        // Adding 0.05 before truncation lifts scores just below a whole number. For example, 8.96
        // becomes 9.01 and plays as 9, while 8.94 becomes 8.99 and plays as 8.
        playShotSound((int) (s.score+0.05));
        for (int o = 0; o < listeners.size(); o++) {
            listeners.get(o).onShotUpdate(s);
        }
    }

    public void postShot(final Shot target) {
        final ShooterSettings settings = ShooterSettings.getInstance();
        // Without a ready simulator, nothing is sent and no message is shown.
        if (!settings.isSimulatorReady()) {
            return;
        }

        JSONObject message = new JSONObject();
        try {
            message.put("shot", target.toJson());
            message.put("app_uuid", settings.getSimulatorAppUuid());
            message.put("simulator_code", settings.getSimulatorCode());
        } catch (Exception e) {
            Logger.logError("DataController", "" + e, e);
            if (displayListener != null) {
                displayListener.onMessage("Error compiling JSON");
            }
        }
        if (displayListener != null) {
            displayListener.onMessage("Posting");
        }
        ApiRequest request = new ApiRequest();
        // The reply is only logged and shown as text through displayListener when one is set.
        request.listener = new ServerRequest.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.logDebug("DataController", "Returning from API: "+response.toString());
                if (displayListener != null) {
                    displayListener.onMessage(response.toString());
                }
            }
        };
        request.post(settings.getSimulatorEndpoint(), message);

    }

    public boolean isConnected() {
        return DataPipeV2.getSingleton().isHolsterStill();
    }

    public void showMessage(String s) {
        if (displayListener != null) {
            displayListener.onMessage(s);
        }
    }

    public String getMode() {
        return mode;
    }

    public void playShotSound(final int score) {
        // Runs on a new thread set one priority level above the caller, so player setup and
        // playback happen off the shot path.
        Thread audio = new Thread(new Runnable() {
            @Override
            public void run() {
                ShooterSettings settings = ShooterSettings.getInstance();
                if (settings.isAudioChimeOn()) {
                    // Locking on the controller stops two sound threads from both creating
                    // players. Both players are created together, so errorPlayer is set whenever
                    // chimePlayer is.
                    synchronized (DataController.this) {
                        if (chimePlayer == null) {
                            chimePlayer = MediaPlayer.create(context, R.raw.chime);
                            errorPlayer = MediaPlayer.create(context, R.raw.error);
                        }
                        // A score at or above the threshold plays the chime. With a threshold of
                        // 8, a score of 8 chimes and a 7 plays the error sound.
                        if (score >= settings.getChimeThreshold()) {
                            chimePlayer.start();
                        } else {
                            errorPlayer.start();
                        }
                    }
                } else if (settings.isAudioFeedbackVerbose()) {
                    // The score is spoken only when the chime is off and verbose feedback is on.
                    DataController.this.speak(Integer.toString(score));
                }
            }
        });
        audio.setPriority(Thread.currentThread().getPriority()+1);
        audio.start();
    }

    /**
     * Tells the listeners that a shot already in the session has changed, as when its recoil data
     * is filled in after it was received.
     */
    public void updateShot(Shot target) {
        for (SessionListener listener : listeners) {
            listener.onShotUpdate(target);
        }
    }

    public void refreshListeners() {
        for (SessionListener listener : listeners) {
            listener.onRefresh();
        }
    }

    public String getSessionType() {
        // Checks run in order. V1 hardware wins over any drill; then holster drills and drill id
        // 40 give "E"; anything else, including no drill, gives "H". The mode field is not
        // consulted.
        if (MantisDevice.getInstance().isV1()) {
            return "V1";
        }
        if (drill != null && drill.isHolster()) {
            return "E";
        }
        if (drill != null && drill.id == 40) {
            return "E";
        }
        return "H";
    }

    /**
     * Set by startRecording to "E", "H" or "V1" from the hardware and drill, and overwritable
     * through setMode.
     */
    private String mode = "H";

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setMarkOpen(boolean markOpen) {
        this.markOpen = markOpen;
        SessionLog.getInstance().logText(markOpen?"\nClose Mark":"\nOpen Mark");
    }

    /**
     * Unlike onShotReceived, this only hands the shot to shotListener; the session, sound and
     * SessionListeners are left untouched.
     */
    public void dispatchShot(Shot shot) {
        if (shotListener != null) {
            Logger.logDebug(tag, "Going to listener!");
            shotListener.onShot(shot);
        } else {
            Logger.logDebug(tag, "IS NULL");
        }
    }

    public void speak(String s) {
        // The engine is built lazily, and the first text is spoken from onInit once initialization
        // succeeds. Later calls queue behind earlier speech with QUEUE_ADD.
        if (tts == null) {
            final String first = s;
            tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS && tts != null) {
                        tts.speak(first, TextToSpeech.QUEUE_ADD, null);
                    }
                }
            });
            return;
        }
        // Calls made after construction go straight to speak. Any exception is logged and reported
        // as a TEXT_TO_SPEECH_FAILED analytics event instead of being thrown.
        try {
            tts.speak(s, TextToSpeech.QUEUE_ADD, null);
        } catch (Exception e) {
            Logger.logError(tag, "" + e, e);
            Bundle bundle = new Bundle();
            bundle.putString("error", e.toString());
            Analytics.logEvent("TEXT_TO_SPEECH_FAILED", bundle);
        }
    }

    /**
     * Reset to false by startRecording and otherwise changed only through setMarkOpen.
     */
    private boolean markOpen = false;

    /**
     * Makes repeated startRecording or stopRecording calls do nothing; it is public, so other code
     * may also change it.
     */
    public boolean recording = false;
    /**
     * Copied from drill.isHoldAnalysis at start only when holster support is on and a drill is
     * set; otherwise it keeps its previous value.
     */
    private boolean holdFlag = false;

    /**
     * Does nothing while already recording. Order matters: the data pipe and mode are reset first,
     * then a new session is built, then listeners get onSessionStarted, and the simulator starts
     * last. drill must be non-null on modern hardware and when the session is built.
     */
    public void startRecording() {
        if (recording) {
            return;
        }
        Logger.logDebug(tag, "start recording");
        recording = true;
        // Once send-data is enabled, debugRecord is switched on; nothing here switches it off
        // again.
        if (!AppCustomizations.debugRecord) {
            if (Utilities.isSendDataEnabled()) {
                Log.i(tag, "is secret debug");
                AppCustomizations.debugRecord = true;
            } else {
                Log.i(tag, "Not secret debug");
            }
        } else {
            Log.i(tag, "already is debug");
        }

        // Round limits depend on the drill. Hold analysis uses DrillController's time as the
        // maximum with a minimum of 0, so a time of 30 gives 0 to 30; any other drill gets 1 to 3.
        if (AppConfig.isHolsterEnabled() && drill != null) {
            holdFlag = drill.isHoldAnalysis();
            if (drill.isHoldAnalysis()) {
                ShooterSettings.getInstance().maxRounds = DrillController.getInstance().time;
                ShooterSettings.getInstance().minRounds = 0;
            } else {
                ShooterSettings.getInstance().maxRounds = 3;
                ShooterSettings.getInstance().minRounds = 1;
            }
        }

        MantisConnector.getInstance().operationQueue.appendLog("Start");
        ShooterSettings.getInstance().appendLog("DC: Start Pressed");
        markOpen = false;


        // Modern devices use "E" with DataPipeV2 for holster drills or when elite is disabled, and
        // "H" with HDataPipe otherwise. Older devices use "H" if they support advanced features
        // and "V1" with V1DataPipe if not. Only the chosen pipe is reset.
        if (MantisDevice.getInstance().isModernHardware()) {
            if (drill.isHolster() || AppConfig.eliteDisabled) {
                mode = "E";

                DataPipeV2.getSingleton().resetState();
            } else {
                mode = "H";

                HDataPipe.getHPipe().resetState();
            }
        } else {
            if (MantisDevice.getInstance().supportsAdvancedFeatures()) {
                mode = "H";
                HDataPipe.getHPipe().resetState();
            } else {
                mode = "V1";
                V1DataPipe.getV1Pipe().resetState();
            }
        }

        ShooterSettings settings = ShooterSettings.getInstance();
        // Replaces the previous session object. Listeners get onSessionStarted to pick up the new
        // one.
        session = Session.forGunType(settings.getGunType());
        // Gun type, fire type and handedness are copied at start, so later settings changes do not
        // alter this session.
        session.gunType = settings.getGunType();
        session.fireType = settings.getFireType();
        session.rightHanded = settings.isRightHanded();
        session.drillId = drill.id;
        // The holster controller gets the new session before listeners hear of it.
        HolsterController.getInstance().loadSession(session);

        // Null entries in the list are skipped here.
        for (SessionListener listener : listeners) {
            if (listener != null) {
                listener.onSessionStarted();
            }
        } //To signal that we have started...

        if (AppConfig.simulatorEnabled) {
            Simulator.getInstance().startSimulation();
        }
    }

    private void saveSession() {
        // Called only from stopRecording for sessions that have shots. A session already marked
        // synced is left untouched. Otherwise the handicap and average are applied before the
        // local save, so both are stored.
        if (session.synced) {
            Logger.logDebug(tag, "Just debug do not save!");
            return;
        }

        Logger.logDebug(tag, "Saving " + session.getShots().size() + " shots for this session");

        ShooterSettings.getInstance().applyHandicap(session);

        // user_pk falls back to 0 when no user is stored.
        session.userPk = Prefs.getInt("user_pk", 0);
        session.computeAverage();
        session.timeStamp = new Date();
        session.pk = 0;
        if (drill != null) {
            // Only daily drills (dailyId above 0) copy their daily id and apply their own data;
            // every drill sets the drill id and name.
            if (drill.dailyId > 0) {
                session.dailyId = drill.dailyId;
                drill.applyTo(session);
            }
            session.drillId = drill.id;
            session.drillName = drill.getName();
            // Hold-analysis sessions take DrillController's time as their length; other drills use
            // the drill's par time.
            if (drill.isHoldAnalysis()) {
                session.setTimeFromSeconds(DrillController.getInstance().time);
            } else {
                session.setTimeFromSeconds(drill.parTime);
            }
        } else {
            Log.i("jordan", "How did we get here!? NULL DRILL!?");
        }
        // Combined-arms challenge sessions are tagged only when qualifies returns more than 0.5.
        // The tag goes into a new extras object that is assigned to session.extras.
        if (ChallengeManager.isActive()) {
            if (ChallengeManager.currentCourse().isCombinedArms()) {
                if (CombinedArmsCourse.getInstance().qualifies(session) > .5d) {
                    JSONObject extras = new JSONObject();
                    try {
                        extras.put("combined_arms", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    session.extras = extras;
                }
            }

        }
        // After the local save, challenge progress is updated and the session KPI is sent; fire
        // type 1 also records SHOT_LIVE.
        session.saveLocal(DatabaseCore.getInstance().getWritableDatabase());
        ChallengeManager.updateProgress(session);
        if (session.fireType == 1) {
            Analytics.recordKpi("SHOT_LIVE");
        }
        Analytics.sendKpi("SHOT_SESSION");
    }

    public void stopRecording() {
        // Does nothing unless recording. The data pipe is stopped and the stop is logged in every
        // case.
        if (!recording) {
            return;
        }
        recording = false;
        ShooterSettings.getInstance().appendLog("DC: Stop Recording");
        DataPipe.getInstance().stopRecording();
        MantisConnector.getInstance().operationQueue.appendLog("Stop");
        // With a troubleshooting activity attached, recording stops but nothing is saved and
        // listeners are not told.
        if (activity != null) {
            return;
        }

        // If previous session was Hold:
        if (drill != null && drill.isHoldAnalysis()) {
            Logger.logDebug(tag, "Drill is hold");

            // For hold drills, the heat map is built from the last shot only and its box size is
            // stored under "moa" in session.extras. A failure there is logged and the stop
            // continues.
            HeatMapModel heatMap = new HeatMapModel();
            Shot lastShot = session.getLastShot();
            if (lastShot != null) {
                heatMap.load(lastShot);
                heatMap.updateBoxSize();
                try {
                    session.extras.put("moa", heatMap.boxSize);
                    Logger.logDebug(tag, "Saving: " + heatMap.boxSize);
                } catch (Exception e) {
                    Logger.logError(tag, "" + e, e);
                }
            }
        } else {
            Logger.logDebug(tag, "Drill is not hold");
        }

        // Sessions with no shots are neither saved nor synced, but listeners still get
        // onSessionStopped.
        if (session.getShotCount() > 0) {
            saveSession();
            Account.sync();
        }

        Logger.logDebug(tag, "Stopping...");

        for (SessionListener listener : listeners) {
            if (listener != null) {
                listener.onSessionStopped();
            }
        }
    }

    public boolean isMarkOpen() {
        return markOpen;
    }

    public void reset() {
        // Swaps in an empty session without saving the old one, resets the drill and notifies
        // listeners; the recording flag is left as it is.
        session = Session.forGunType(-1);
        if (drill != null) {
            drill.reset();
        }
        for (SessionListener listener : listeners) {
            listener.onSessionReset();
        }
        if (AppConfig.isHolsterEnabled()) {
            HolsterController.getInstance().loadSession(session);
        }
    }

    public void sendShot(Shot target) {
        // Public entry to postShot, so the same simulator-ready check applies.
        postShot(target);
    }

    /**
     * Registration list for session events. The for-each loops throw
     * ConcurrentModificationException if a listener adds or removes entries during a callback.
     */
    public ArrayList<SessionListener> listeners = new ArrayList<>();
}
