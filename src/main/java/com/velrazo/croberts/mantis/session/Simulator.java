/*
 * Replays sensor data from the raw resource "remington" into DataPipe, one text line at a time, as
 * if it came from the device. startSimulation loads every line into a queue and runs the first
 * tick. Each tick takes the next line, turns it into a SensorSample, hands it to DataPipe and
 * posts itself again on the Handler. The loop stops when the queue is empty or when DataController
 * stops recording.
 */
package com.velrazo.croberts.mantis.session;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.bluetooth.DataPipe;
import com.velrazo.croberts.mantis.bluetooth.SensorSample;
import com.velrazo.croberts.mantis.util.AppConfig;
import com.velrazo.croberts.mantis.util.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Simulator {

    private static Simulator instance;

    private String logTag = "Simulator";

    /**
     * Built with no Looper argument, so it binds to the Looper of the thread that first calls
     * getInstance, and every tick runs there.
     */
    private Handler handler = new Handler();

    /**
     * Queue of unread lines; isFinished checks it, and nextLine takes from its front.
     */
    private ArrayList<String> lines = new ArrayList<>();

    public static Simulator getInstance() {

        if (instance == null)
            instance = new Simulator();

        return instance;

    }

    private Runnable tick = new Runnable() {

        @Override
        public void run() {

            // Both exits simply stop posting. Once recording turns false, the lines still queued
            // remain and are not replayed.
            if (isFinished()) {
                Log.i("chase", "DONE SIMULATING");
                return;
            }

            if (!DataController.getInstance().recording) {
                Log.i("chase", "STOPPED SIMULATING");
                return;
            }

            String line = nextLine();

            // The marker line is broadcast before the comma check, so it triggers the event and is
            // then skipped like any other line that has no ", ".
            if (line.equals("Open Mark")) {

                Intent mIntent = new Intent("testingEBeepStarted");
                LocalBroadcastManager.getInstance(DataController.getInstance().context).sendBroadcast(mIntent);
            }

            String[] bits;
            if(!line.contains(", ")) {
                handler.post(tick);
                return;
            }

            // Swaps each ", " for a 'z' separator and then drops any other commas. For example,
            // "1.5, 2.0, 3.0, 42" becomes "1.5z2.0z3.0z42", which splits into four fields.
            line = line.replace(", ", "z");
            line = line.replace(",", "");
            bits = line.split("z");

            SensorSample sensorSample = new SensorSample();

            // Lines with fewer than five fields use the four-field layout, with the angles zeroed.
            // A field that is not a number throws out of run, and nothing here catches it.
            if(bits.length<5){
                sensorSample.setType("H");
                sensorSample.setPower(Float.parseFloat(bits[0]));
                sensorSample.setGyroX(Float.parseFloat(bits[1]));
                sensorSample.setGyroZ(Float.parseFloat(bits[2]));
                sensorSample.setAngleX(0);
                sensorSample.setAngleY(0);
                sensorSample.setIndex(Integer.parseInt(bits[3]));

            } else {

                // With five or more fields, the first AppConfig flag that is true picks the
                // layout. The angle layouts read six fields and the raw layout reads seven. The
                // fallback reads six and fixes the index at 0.
                if (AppConfig.useAngleIndex) {
                    sensorSample.setType("H");
                    sensorSample.setPower(Float.parseFloat(bits[0]));
                    sensorSample.setGyroX(Float.parseFloat(bits[1]));
                    sensorSample.setGyroZ(Float.parseFloat(bits[2]));
                    sensorSample.setAngleX(Float.parseFloat(bits[3]));
                    sensorSample.setAngleY(Float.parseFloat(bits[4]));
                    sensorSample.setIndex(Integer.parseInt(bits[5]));
                } else if (AppConfig.useAngleTick) {

                    sensorSample.setType("H");
                    sensorSample.setPower(Float.parseFloat(bits[0]));
                    sensorSample.setGyroX(Float.parseFloat(bits[1]));
                    sensorSample.setGyroZ(Float.parseFloat(bits[2]));
                    sensorSample.setAngleX(Float.parseFloat(bits[3]));
                    sensorSample.setAngleY(Float.parseFloat(bits[4]));
                    sensorSample.setTick(Integer.parseInt(bits[5]));

                } else if (AppConfig.useRawSensors) {
                    sensorSample.setType("E");
                    sensorSample.setAccelX(Float.parseFloat(bits[0]));
                    sensorSample.setAccelY(Float.parseFloat(bits[1]));
                    sensorSample.setAccelZ(Float.parseFloat(bits[2]));
                    sensorSample.setGyroX(Float.parseFloat(bits[3]));
                    sensorSample.setGyroY(Float.parseFloat(bits[4]));
                    sensorSample.setGyroZ(Float.parseFloat(bits[5]));
                    sensorSample.setIndex(Integer.parseInt(bits[6]));
                } else {
                    sensorSample.setType("TEST_SAMPLE");
                    sensorSample.setAccelX(Float.parseFloat(bits[0]));
                    sensorSample.setAccelY(Float.parseFloat(bits[1]));
                    sensorSample.setAccelZ(Float.parseFloat(bits[2]));
                    sensorSample.setGyroX(Float.parseFloat(bits[3]));
                    sensorSample.setGyroY(Float.parseFloat(bits[4]));
                    sensorSample.setGyroZ(Float.parseFloat(bits[5]));
                    sensorSample.setIndex(0);
                }


            }

            DataPipe.getInstance().processSample(sensorSample);

            // Waits 2 ms between samples for the hold analysis drills, which run against
            // DrillController's countdown in real time. Otherwise the next line is posted at once.
            if (DataController.getInstance().drill.isHoldAnalysis())
                handler.postDelayed(tick, 2);
            else
                handler.post(tick);

        }


    };

    /**
     * Logs progress whenever the remaining count is a multiple of 500. Removing from the front
     * shifts the whole list each time, and an empty queue throws.
     */
    public String nextLine() {

        if (lines.size() % 500 == 0) {
            Log.i("chase", "Sim Running " + lines.size());
        }
        String line = lines.get(0);
        lines.remove(0);
        return line;

    }

    public boolean isFinished() {
        return lines.size() == 0;
    }

    /**
     * Lines are appended to the queue, and a second call while a run is active starts another tick
     * chain. If the resource is missing, the error is logged, and the queue stays as it was.
     */
    public void startSimulation() {

        Context context = DataController.getInstance().context;

        Logger.logDebug(logTag, "starting simulate");

        try {

            InputStream inputStream = context.getResources().openRawResource(
                    context.getResources().getIdentifier("remington", "raw",
                            context.getPackageName()));

            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(inputStream))) {

                String line = br.readLine();

                while (line != null) {
                    lines.add(line);
                    line = br.readLine();
                }
            }

        } catch (Exception e) { Logger.logError(logTag, "" + e, e); }

        // Runs the first tick on the calling thread; with an empty queue it returns at once.
        tick.run();

    }

}
