/*
 * Keeps the LiveFireHDetector event, sequence and location steps and replaces detectsShot with
 * three motion tests on the two path series. Its profile is marked default for id 26.
 */
package com.velrazo.croberts.mantis.algorithm;

import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

public class LiveFireRifleDetector extends LiveFireHDetector {

    @Override
    public boolean detectsShot(ArrayList<Float> xpath, ArrayList<Float> ypath, int i) {
        if (gangsterLenient) {
            return false;
        }

        // Unlike the base check, a quiet gangster window does not return false here; the fixed
        // tests below still run.
        if (gangsterWindow > 0) {
            for (int j = Math.max(i - gangsterWindow - 10, 0); j < i - 10; j++) {
                if (Math.abs(xpath.get(j)) > gangsterPitchThreshold) {
                    return true;
                }
                if (Math.abs(ypath.get(j)) > gangsterRollThreshold) {
                    return true;
                }
            }
        }

        // Compares x five samples before i with x 800 samples further back. A rise from 10 to 60
        // is 50 and returns true; both indices must be non-negative.
        int backHalfSecond = i - 5 - 10 * 80;
        if ((backHalfSecond >= 0 && i - 5 - 800 >= 0) &&
                (double) xpath.get(i - 5) - xpath.get(backHalfSecond) > 45) {
            return true;
        }

        int front = i - 5;
        // Over max(i-25,0)..i-6, an x below -25 or above 80, or a |y| above 35, returns true.
        for (int j = Math.max(i - 25, 0); j < front; j++) {
            if (xpath.get(j) < -25 || xpath.get(j) > 80) {
                return true;
            }
            if (Math.abs(ypath.get(j)) > 35) {
                return true;
            }
        }

        return false;
    }

    @Override
    public DetectionAlgorithm withAlgorithmId(int algorithmId) {
        isDefault = algorithmId == 26;
        gunType = 3;
        this.algorithmId = algorithmId;
        displayName = Utilities.getStringResource(R.string.live_fire);
        shortName = Utilities.getStringResource(R.string.live).toUpperCase();
        windowSize = 400;
        packetType = "H";
        fireType = 1;
        minScore  = -500000;

        detectionDelay = 0.0f;

        threshold = 4f;
        requiredCount = 26;
        modelFile = "live_h_2_model.pb";

        super.loadSettings();

        return this;
    }
}
