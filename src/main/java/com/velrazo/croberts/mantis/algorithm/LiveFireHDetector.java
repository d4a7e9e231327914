/*
 * Overrides the base event, sequence and location steps with variants that look further back and
 * use a noise-scaled floor. It keeps the base detectsShot and a profile marked default for ids 12
 * and 13.
 */
package com.velrazo.croberts.mantis.algorithm;

import com.velrazo.croberts.mantis.NetPredictor;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.io.IOException;
import java.util.ArrayList;

public class LiveFireHDetector extends BaseDryFireDetector {
    @Override
    public boolean detectsSequence(ArrayList<Float> yData, ArrayList<Integer> accelData, int index) {
        // Scores the 50 samples index-24 through index+25; above 0.5 is a match, and an
        // IOException is logged and read as no match.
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
        return false;    }

    @Override
    public boolean detectsEvent(ArrayList<Float> accelerationData, int i) {
        if (accelerationData.get(i + 1) < threshold) {
            return false;
        }
        // Sample i+1 must beat the ten samples i-15 to i-6; samples i-5 through i are never
        // compared.
        for (int j = i - 15; j < i - 5; j++) {
            if (accelerationData.get(j) > accelerationData.get(i + 1)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int locateShot(ArrayList<Float> accelerationData, int i) {
        int shot = i;
        // The floor is twice the averageRange over i-10..i-5, plus 0.5. An average of 1.0 gives
        // 2.5, and the latest sample in i-5..i below that becomes the shot; otherwise i stays.
        float noiseLevel = 2 * Utilities.averageRange(accelerationData, i - 10, i - 5) + .5f;

        for (int j = i - 5; j < i + 1; j++) {
            if (accelerationData.get(j) < noiseLevel) {
                shot = j;
            }
        }
        return shot;
    }

    @Override
    public DetectionAlgorithm withAlgorithmId(int algorithmId) {
        isDefault = true;
        // Ids 12 and 13 stay default with gunType 0 and 1; any other id clears isDefault and keeps
        // the prior gunType.
        if (algorithmId == 12) {
            gunType = 0;
        } else if (algorithmId == 13) {
            gunType = 1;
        } else {
            isDefault = false;
        }

        this.algorithmId = algorithmId;
        displayName = Utilities.getStringResource(R.string.live_fire_universal);
        shortName = Utilities.getStringResource(R.string.live).toUpperCase();
        windowSize = 400;
        packetType = "H";
        fireType = 1;
        minScore  = 0;
        detectionDelay = 0;

        threshold = 4;
        requiredCount = 26;
        modelFile = "live_h_2_model.pb";

        super.loadSettings();

        return this;
    }
}
