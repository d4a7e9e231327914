/*
 * Adapts the base detector with a pre-filter, averaged path limits, a wider model window and a
 * shorter peak test. passesPreFilter fails when any recent path sample passes 50 in magnitude, and
 * detectsShot compares path averages against 50. detectsSequence scores 110 samples, and
 * detectsEvent checks only the three samples before the peak.
 */
package com.velrazo.croberts.mantis.algorithm;

import com.velrazo.croberts.mantis.NetPredictor;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.io.IOException;
import java.util.ArrayList;

public class P320DryFireDetector extends BaseDryFireDetector {

    @Override
    public boolean passesPreFilter(ArrayList<Float> xpath, ArrayList<Float> ypath, int i) {
        // Scans max(i-30,0) to i-6; a single |x| or |y| above 50 is enough to return false.
        for (int j = Math.max(i - 30, 0); j < i - 5; j++) {
            if (Math.abs(xpath.get(j)) > 50) {
                return false;
            }
            if (Math.abs(ypath.get(j)) > 50) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean detectsShot(ArrayList<Float> xpath, ArrayList<Float> ypath, int i) {
        if (gangsterLenient) {
            return false;
        }

        // A positive gangsterWindow replaces the averaged test and returns false when no sample in
        // the window crosses either threshold.
        if (gangsterWindow > 0) {
            for (int j = Math.max(i - gangsterWindow - 10, 0); j < i - 10; j++) {
                if (Math.abs(xpath.get(j)) > gangsterPitchThreshold) {
                    return true;
                }
                if (Math.abs(ypath.get(j)) > gangsterRollThreshold) {
                    return true;
                }
            }
            return false;
        }

        // The averages span i-50 to i-10, with bounds as averageRange defines them; a mean x of
        // -55 has magnitude 55 and returns true.
        int firstHalfUnit = i - 40 - 10;
        int secondHalfUnit = i - 10;

        if (Math.abs(Utilities.averageRange(xpath, firstHalfUnit, secondHalfUnit)) > 50) {
            return true;
        }

        if (Math.abs(Utilities.averageRange(ypath, firstHalfUnit, secondHalfUnit)) > 50) {
            return true;
        }

        return false;
    }

    @Override
    public boolean detectsSequence(ArrayList<Float> yData, ArrayList<Integer> accelData, int index) {
        // Scores samples index-64 through index+45, so yData needs 64 samples before index and 45
        // after.
        int max_delay = 110;
        float[] modelInput = new float[max_delay];

        for (int i = 0; i < max_delay; i++) {
            modelInput[i] = yData.get(index - 64 + i);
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
    public boolean detectsEvent(ArrayList<Float> accelerationData, int i) {
        // The threshold is 1.0 here, so i+1 must reach 1.0 and be no lower than samples i-2, i-1
        // and i.
        if (accelerationData.get(i + 1) < threshold) {
            return false;
        }

        // Check for a local maximum.
        for (int j = i - 2; j < i + 1; j++) {
            if (accelerationData.get(j) > accelerationData.get(i + 1)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public DetectionAlgorithm withAlgorithmId(int algorithmId) {
        isDefault = false;
        this.algorithmId = algorithmId;
        displayName = Utilities.getStringResource(R.string.sig_p320_dry_fire);
        shortName = "P320";
        windowSize = 400;
        packetType = "H";
        fireType = 2;
        minScore  = 0;
        detectionDelay = 0;

        threshold = 1.0f;
        requiredCount = 46;
        gunType = 0;
        modelFile = "p320_model.pb";

        super.loadSettings();

        return this;
    }
}
