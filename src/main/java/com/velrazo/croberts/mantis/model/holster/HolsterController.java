/*
 * Collects holster-draw timings for the current session and relays holster events to registered
 * listeners. A single instance is created lazily, and loading the class loads the native library
 * behind mantisData, HDdidDetectShot and beginHolsterDrawTimer; onSensorData scales raw samples
 * before handing them to mantisData. onHolsterDraw writes the five phase times and the total onto
 * the session's last shot, adds it to the running totals and notifies listeners, while loadSession
 * rebuilds the same totals from a stored session. onHolsterState and onMeter only log and forward
 * to listeners.
 */
package com.velrazo.croberts.mantis.model.holster;

import android.util.Log;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.bluetooth.SensorSample;
import com.velrazo.croberts.mantis.session.RecoilShot;
import com.velrazo.croberts.mantis.session.Session;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;
import java.util.Hashtable;

public class HolsterController {
    private static HolsterController instance;
    private Session session;
    private String TAG = "HolsterController";
    private ArrayList<HolsterListener> listeners = new ArrayList<>();
    /**
     * Every added shot with a nonzero total time.
     */
    private ArrayList<RecoilShot> shots = new ArrayList<>();
    /**
     * Only added shots whose hasTimings is true; these alone feed the per-phase totals and
     * getShotStats.
     */
    private ArrayList<RecoilShot> shooterShots = new ArrayList<>();
    private float gripTotal;
    private float pullTotal;
    private float horizontalTotal;
    private float targetTotal;
    private float shotTotal;
    private float overallTotal;

    static {
        // Runs once when the class loads, before any native method can be called.
        System.loadLibrary("native-lib");
    }

    public HolsterController() {
        new ArrayList<>();
    }

    public static HolsterController getInstance() {
        // Creates the shared instance on the first call and returns the same one afterwards.
        if (HolsterController.instance == null) {
            HolsterController.instance = new HolsterController();
        }
        return HolsterController.instance;
    }

    public ArrayList<RecoilShot> getShots() {
        return shots;
    }

    public float getGripTotal() {
        return gripTotal;
    }

    public float getHorizontalTotal() {
        return horizontalTotal;
    }

    public Hashtable<String, Float> getShotStats() {
        Hashtable<String, Float> data = new Hashtable();

        float maxShot = 0;
        float maxTarget = 0;
        float maxhorizontal = 0;
        float maxPull = 0;
        float maxGrip = 0;
        float maxTotal = 0;

        // Each value is the largest across shooterShots, so an empty list yields 0 for all six
        // keys.
        for (RecoilShot shot : shooterShots) {
            maxShot = Math.max(shot.horizontalToShotTime, maxShot);
            maxTarget = Math.max(shot.holsterTargetTime, maxTarget);
            maxhorizontal = Math.max(shot.horizontalTime, maxhorizontal);
            maxPull = Math.max(shot.holsterPullTime, maxPull);
            maxGrip = Math.max(shot.gripTime, maxGrip);
            maxTotal = Math.max(shot.holsterTotalTime, maxTotal);
        }
        data.put("shot", maxShot);
        data.put("target", maxTarget);
        data.put("horizontal", maxhorizontal);
        data.put("pull", maxPull);
        data.put("grip", maxGrip);
        data.put("total", maxTotal);

        return data;
    }

    public float getPullTotal() {
        return pullTotal;
    }

    public ArrayList<RecoilShot> getHolsterShots() {
        return shooterShots;
    }

    public Session getSession() {
        return session;
    }

    /**
     * Shared counter used by the log lines in both onHolsterState and onMeter.
     */
    private int eventCount = 0;

    public void addListener(HolsterListener listener) {
        listeners.add(listener);
    }

    public native void beginHolsterDrawTimer(int mark);

    public void onHolsterDraw(float grip, float pull, float horizontal, float target, float shot, float total) {
        DataController.getInstance().setMarkOpen(true);

        Log.i("HDA", "HC didDetectHolsterDraw");
        // Only a RecoilShot last shot receives the timings; otherwise only the mark is opened.
        Shot shotRaw = DataController.getInstance().session.getLastShot();
        if (shotRaw != null && shotRaw instanceof RecoilShot) {
            RecoilShot recoil = (RecoilShot) shotRaw;
            recoil.gripTime = grip;
            recoil.holsterPullTime = pull;
            recoil.horizontalTime = horizontal;
            recoil.holsterTargetTime = target;
            recoil.horizontalToShotTime = shot;
            recoil.holsterTotalTime = total;
            // split is set to the total draw time as well.
            recoil.split = total;

            // Stats refresh after the timings are written and before the shot enters the totals.
            DataController.getInstance().drill.refreshStats();


            // A shot whose total is 0 is skipped by addShot, yet listeners still get onShot for
            // it.
            addShot((RecoilShot) shotRaw);
            for (HolsterListener listener : listeners) {
                listener.onShot(recoil);
            }
        }
    }

    public float getShotTotal() {
        return shotTotal;
    }

    public float getTargetTotal() {
        return targetTotal;
    }

    public float getOverallTotal() {
        return overallTotal;
    }

    private void addShot(RecoilShot shot) {
        // Shots with no total time stay out of every list and total.
        if (shot.holsterTotalTime == 0) {
            return;
        }

        // A shot with a total but no timings adds only to overallTotal and shots; totals 1.2 with
        // timings and 0.9 without give overallTotal 2.1 while gripTotal counts only the first.
        if (shot.hasTimings()) {
            gripTotal += shot.gripTime;
            pullTotal += shot.holsterPullTime;
            horizontalTotal += shot.horizontalTime;
            targetTotal += shot.holsterTargetTime;
            shotTotal += shot.horizontalToShotTime;

            shooterShots.add(shot);
        }
        overallTotal += shot.holsterTotalTime;

        shots.add(shot);
    }

    public void onHolsterShot(int sampleShot) {
        Logger.logDebug(TAG, "holster shot index: " + sampleShot);
        HDdidDetectShot(sampleShot);
    }

    public void onSensorData(SensorSample data, int color) {
        // Accelerometer axes share one fixed factor with Y negated, gyro axes share another, and
        // color goes in as the last argument.
        float ax = data.getAccelX() * 1.023969f;
        float ay = -1 * data.getAccelY() * 1.023969f;
        float az = data.getAccelZ() * 1.023969f;

        float gx = data.getGyroX() * 1.63835f;
        float gy = data.getGyroY() * 1.63835f;
        float gz = data.getGyroZ() * 1.63835f;

        mantisData(ax, ay, az, gx, gy, gz, color);
    }

    public void removeListener(HolsterListener listener) {
        listeners.remove(listener);
    }

    public void reset() {
        gripTotal = 0f;
        pullTotal = 0f;
        horizontalTotal = 0f;
        targetTotal = 0f;
        shotTotal = 0f;
        overallTotal = 0f;
        shots.clear();
        shooterShots.clear();
    }

    public void onHolsterState(int state) {
        // Only state 1 is logged and counted; every state reaches listeners.
        if (state == 1) {
            Logger.logDebug(TAG, eventCount + ": HOLSTER");
            eventCount++;
        }

        for (HolsterListener listener : listeners) {
            listener.onState(state);
        }
    }

    public void onMeter(int value) {
        // Odd values are dropped without notifying anyone.
        if (value % 2 != 0) {
            return;
        }

        // Even values map to a percentage counting down: 0 gives 100, logged as full, 40 gives 80,
        // and 200 gives 0.
        int p = 100 - value / 2;

        if (p == 100) {
            Logger.logDebug(TAG, eventCount + ": METER FULL");
            eventCount++;
        }

        for (HolsterListener listener : listeners) {
            listener.onMeter(p);
        }
    }

    public void loadSession(Session session) {
        // Totals are cleared first so loading twice does not double-count.
        reset();

        this.session = session;

        ArrayList<Shot> shots = session.getShots();
        for (Shot raw : shots) {
            if (raw instanceof RecoilShot) {
                RecoilShot recoil = (RecoilShot) raw;
                // Zero-total shots are skipped here as well as in addShot.
                if (recoil.holsterTotalTime == 0) {
                    continue;
                }

                addShot(recoil);
            }
        }

        // The count logged is all session shots, not only those added.
        Logger.logDebug(TAG, "Refreshing with " + shots.size() + " shots. " + listeners.size() + " listeners!");

        for (HolsterListener listener : listeners) {
            listener.onRefresh();
        }
    }

    public native void mantisData(float a, float b, float c, float d, float e, float f, int index);

    public native void HDdidDetectShot(int index);

    public interface HolsterListener {
        void onState(int state);

        void onRefresh();

        void onMeter(int index);

        void onShot(RecoilShot shot);
    }
}
