/*
 * Scores candidates with a model that sees a 50-sample window of the given series plus 30
 * DataPipeV2 x-path samples spread since its reset index. detectsEvent needs a quiet recent
 * average, and locateShot walks back to the start of the rise. detectsShot and detectsTrigger
 * never fire, and id 20 alone is default.
 */
package com.velrazo.croberts.mantis.algorithm;

import com.velrazo.croberts.mantis.NetPredictor;
import com.velrazo.croberts.mantis.bluetooth.DataPipeV2;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.io.IOException;
import java.util.ArrayList;

public class UniversalDryFireDetector  extends DetectionAlgorithm {
    @Override
    public boolean detectsSequence(ArrayList<Float> dataList, ArrayList<Integer> ignored, int i) {

        DataPipeV2 dp2 = DataPipeV2.getSingleton();
        int j = dp2.getResetIndex();
        int numDiffs = 30;
        // skip spreads 30 samples over i-j. j=100 and i=400 give skip 10 and x at 400, 390 down to
        // 110, while a span under 30 gives skip 0 and 30 copies of x at i.
        int skip = (i - j) / numDiffs;
        int max_delay = 50;

        float[] modelInput = new float[max_delay + numDiffs];

        float xMin = dp2.getXPath().get(j);
        for (; j < i; j++) {
            xMin = Math.min(xMin, dp2.getXPath().get(j));
        }

        for (j = 0; j < max_delay; j++) {
            modelInput[j] = dataList.get(i - 14 + j);
        }

        for (j = 0; j < numDiffs; j++) {
            // Each input is x minus the minimum x over resetIndex..i-1, divided by 12.
            modelInput[j + max_delay] = (dp2.getXPath().get(i - j * skip) - xMin) / 12;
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
        double avg = Utilities.averageRange(accelerationData, i - 2, i);
        // The averageRange from i-2 to i must not exceed 1.5, and i+1 must reach threshold plus
        // that average; an average of 0.5 needs 0.75.
        return !(avg > 1.5) && !(accelerationData.get(i + 1) < threshold + avg);
    }

    @Override
    public boolean detectsTrigger(ArrayList<Float> xpath, ArrayList<Float> ypath, ArrayList<Float> mingap, int i) {
        return false;
    }

    @Override
    public int locateShot(ArrayList<Float> accelerationData, int index) {
        int shot = index;
        // Steps back while each sample is below the next, at most to index-3; values 0.4, 0.2,
        // 0.3, 0.5, 0.9 at index-3..index+1 give index-2.
        for (int i = index; i > index - 4 && accelerationData.get(i) < accelerationData.get(i + 1); i--) {
            shot = i;
        }
        return shot;
    }

    @Override
    public DetectionAlgorithm withAlgorithmId(int algorithmId) {
        isDefault = algorithmId == 20;
        gunType = 0;
        this.algorithmId = algorithmId;
        displayName = Utilities.getStringResource(R.string.dry_fire_universal);
        shortName = Utilities.getStringResource(R.string.dry).toUpperCase();
        windowSize = 200;
        packetType = "E";
        fireType = 2;
        minScore = -1000;
        detectionDelay = 0;
        threshold = 0.25f;
        requiredCount = 36;
        modelFile = "dry_e_3_model.pb";

        super.loadSettings();

        return this;
    }
}
