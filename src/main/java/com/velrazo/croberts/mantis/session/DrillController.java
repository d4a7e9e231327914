/*
 * Singleton holding the duration of a hold-analysis drill, the point count that duration implies
 * at 400 points per second, and a countdown before capture. setDrill must run before increaseTime
 * or decreaseTime, which save the duration under the drill's id. startCountdown deactivates the
 * DataPipe, opens the mark and ticks once a second on the Handler until zero.
 */
package com.velrazo.croberts.mantis.session;

import android.os.Handler;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.bluetooth.DataPipe;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Prefs;

public class DrillController {

    private static DrillController instance = null;
    private Drill drill;

    private int stepSeconds = 10;

    private String tag = "HeatMapController";

    public int countdown = 10;

    public int time = 10;
    public int pointsPerSecond = 400;
    public int numPoints = 0;

    /**
     * Binds to the Looper of the thread that first calls getInstance, and the ticks then run on
     * that thread.
     */
    private Handler handler = new Handler();

    public static DrillController getInstance(){
        if(instance==null) instance = new DrillController();
        return instance;
    }

    public void increaseTime(){
        time+=5;
        // Clamped to 60; the saved value lets the next setDrill for this drill restore it.
        if(time>60) time=60;
        updatePointCount();
        Prefs.putInt("drill_"+drill.id+"_default_time", time);
    }

    public void decreaseTime(){
        time-=5;
        if(time<5) time=5;
        updatePointCount();
        Prefs.putInt("drill_"+drill.id+"_default_time", time);
    }

    public void setDrill(Drill drill){
        pointsPerSecond = 400;
        if(drill.isHoldAnalysis()) {
            this.drill = drill;
            // Check preferences for custom time
            int customTime = Prefs.getInt("drill_" + drill.id + "_default_time", -1);
            // -1 means nothing was saved, so the drill's default_time is used; if that is missing
            // too, optInt gives 0 and the next check sets 10.
            if (customTime <= 0) {
                time = drill.extras.optInt("default_time");
                Logger.logDebug(tag, "Use default: " + time+" "+drill.extras.toString());
            } else {
                time = customTime;
                Logger.logDebug(tag, "Use preset: " + time);
            }
            if (time <= 0) {
                time = 10;
                Logger.logDebug(tag, "Error correct it: " + time);
            }
            updatePointCount();
        } else {
            Logger.logDebug(tag, "Is not hold analysis");
        }
    }

    public void updatePointCount(){
        // For example, 10 seconds at 400 per second gives 4000 points.
        numPoints = time*pointsPerSecond;
        Logger.logDebug(tag, "Number of points: "+numPoints);
    }

    public void startCountdown(){

        DataPipe.getInstance().active = false;

        DataController.getInstance().setMarkOpen(true);

        // Init countdown
        countdown = stepSeconds;
        tick();

    }

    private void tick(){
        Logger.logDebug(tag, countdown+"...");
        SessionStateNotifier.getInstance().notifyScore(countdown);
        // Starting from 10, notifyScore gets 10 down to 0, which is eleven calls over about ten
        // seconds, and notifyEnd follows the 0 tick.
        if(countdown<=0) {
            Logger.logDebug(tag, "GO!");
            DataController.getInstance().setMarkOpen(false);
            SessionStateNotifier.getInstance().notifyEnd();
        } else {
            // Next tick
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    countdown--;
                    tick();
                }
            }, 1000);
        }
    }
}
