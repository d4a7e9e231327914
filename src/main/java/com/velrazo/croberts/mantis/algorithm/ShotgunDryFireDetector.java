/*
 * Replaces the base shot and sequence checks. detectsShot runs the gangster window and then always
 * runs the fixed motion tests, and detectsSequence scores a 50-sample window. The event and
 * location steps stay inherited, and id 25 alone is default.
 */
package com.velrazo.croberts.mantis.algorithm;

import com.velrazo.croberts.mantis.NetPredictor;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.io.IOException;
import java.util.ArrayList;

public class ShotgunDryFireDetector extends BaseDryFireDetector {
    @Override
    public boolean detectsShot(ArrayList<Float> xpath, ArrayList<Float> ypath, int i) {
        if (gangsterLenient) {
            return false;
        }

        // Finding nothing in the gangster window does not return false; the tests below still run.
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

        // A rise in x of more than 45 between i-805 and i-5 returns true, for example 20 to 70;
        // both indices must be non-negative.
        if ((i - 5) >= 0 && (i - 5 - 800) >= 0 && (double) xpath.get(i - 5) - xpath.get(i - 5 - 800) > 45) {
            return true;
        }

        // Fixed band over max(i-25,0)..i-6: x must stay within -25..80 and |y| within 35.
        for (int j = Math.max(i - 25, 0); j < i - 5; j++) {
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
    public boolean detectsSequence(ArrayList<Float> yData, ArrayList<Integer> accelData, int index) {
        // Uses samples index-24 through index+25; above 0.5 matches, and an IOException is logged
        // and gives false.
        int max_delay = 50;
        float[] modelInput = new float[max_delay];

        for (int i = 0; i < max_delay; i++) {
            modelInput[i] = yData.get(index - 24 + i);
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
    public DetectionAlgorithm withAlgorithmId(int algorithmId) {
        isDefault = algorithmId == 25;
        gunType = 3;
        this.algorithmId = algorithmId;
        displayName = Utilities.getStringResource(R.string.dry_fire);
        shortName = Utilities.getStringResource(R.string.dry).toUpperCase();
        windowSize = 400;
        packetType = "H";
        fireType = 2;
        minScore  = -500000;
        detectionDelay = 0;

        threshold = 1.25f;
        requiredCount = 26;
        modelFile = "shotgun_dry_model.pb";

        super.loadSettings();

        return this;
    }
}
