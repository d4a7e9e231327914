/*
 * Supplies detection steps driven by a single series. detectsEvent is a plain threshold test,
 * detectsSequence scores a 50-sample window with the shared NetPredictor, and locateShot walks
 * back to where the rise starts. detectsShot and detectsTrigger never fire, and id 21 alone is
 * default.
 */
package com.velrazo.croberts.mantis.algorithm;

import com.velrazo.croberts.mantis.NetPredictor;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.io.IOException;
import java.util.ArrayList;

public class LiveFireUniversalDetector extends DetectionAlgorithm {
    @Override
    public boolean detectsSequence(ArrayList<Float> dataList, ArrayList<Integer> ignored, int i) {
        // The window runs from i-14 to i+35; the second list is not read.
        int max_delay = 50;
        float[] modelInput = new float[max_delay];

        for (int j = 0; j < max_delay; j++) {
            modelInput[j] = dataList.get(i - 14 + j);
        }

        double val;
        try {
            val = NetPredictor.getInstance().predict(modelInput);
            return val > .5;
        } catch (IOException ex) {
            Logger.logInfo("DataPipe", "Neural net threw an exception!" + ex);
        }
        return false;
    }

    @Override
    public boolean detectsShot(ArrayList<Float> xpath, ArrayList<Float> ypath, int i) {
        return false;
    }

    @Override
    public boolean detectsEvent(ArrayList<Float> accelerationData, int i) {
        // Written as a negated less-than, so a NaN sample also counts as an event.
        return !(accelerationData.get(i + 1) < threshold);
    }

    @Override
    public boolean detectsTrigger(ArrayList<Float> xpath, ArrayList<Float> ypath, ArrayList<Float> mingap, int i) {
        return false;
    }

    @Override
    public int locateShot(ArrayList<Float> accelerationData, int shot) {
        // First moves shot back, up to seven samples, to the nearest value below 2.
        for (int i = shot; i > shot - 8; i--) {
            if (accelerationData.get(i) < 2) {
                shot = i;
                break;
            }
        }

        // From that point, up to three more samples back, it stops at the first i whose next rise
        // exceeds three times its previous step; steps of 0.5 then 2.0 pick that i.
        for (int i = shot; i > shot - 4; i--) {
            float gap = accelerationData.get(i) - accelerationData.get(i - 1);
            if (accelerationData.get(i + 1) - accelerationData.get(i) > 3 * gap) {
                shot = i;
                break;
            }
        }
        return shot;
    }

    @Override
    public DetectionAlgorithm withAlgorithmId(int algorithmId) {
        isDefault = algorithmId == 21;
        gunType = 0;
        this.algorithmId = algorithmId;
        displayName = Utilities.getStringResource(R.string.live_fire_universal);
        shortName = Utilities.getStringResource(R.string.live).toUpperCase();
        windowSize = 200;
        packetType = "E";
        fireType = 1;
        minScore  = -1000;
        detectionDelay = 0;
        threshold = 10f;
        requiredCount = 36;
        modelFile = "live_e_model.pb";

        super.loadSettings();
        return this;
    }
}
