/*
 * Double-action dry-fire detector built on BaseDryFireDetector. It fills its own defaults and
 * names its own model file, and it accepts a sequence when the neural net's score passes 0.5.
 */
package com.velrazo.croberts.mantis.algorithm;

import com.velrazo.croberts.mantis.NetPredictor;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.io.IOException;
import java.util.ArrayList;

public class DryDoubleActionAlgorithm extends BaseDryFireDetector {

    @Override
    public boolean detectsSequence(ArrayList<Float> sensorBuffer, ArrayList<Integer> packetSequence, int bufferSize) 	{
        // Reads samples bufferSize-44 through bufferSize+25. bufferSize must be at least 44, and
        // sensorBuffer must hold at least bufferSize+26 entries.
        int windowBegin = 44;
        int samplesNeeded = 70;
        float input[] = new float[samplesNeeded];
        for (int i = 0; i < samplesNeeded; i++) {
            input[i] = sensorBuffer.get(bufferSize - windowBegin + i);
        }
        try {
            double result = NetPredictor.getInstance().predict(input);

            if (result > 0.5) {
                return true;
            }
        } catch (IOException e) {
            Logger.logInfo("DataPipe", "Neural net threw an exception!" + e);
        }

        return false;
    }

    @Override
    public DetectionAlgorithm withAlgorithmId(int algorithmId) {
        // Being non-default, this algorithm is recorded as last used when setCurrent selects it.
        this.isDefault = false;
        this.algorithmId = algorithmId;
        this.displayName = Utilities.getStringResource(R.string.dry_fire_da);
        this.shortName = Utilities.getStringResource(R.string.dry_fire_da_shortname);
        this.windowSize = 400;
        this.packetType = "H";
        this.fireType = 2;
        this.minScore = 0;
        this.detectionDelay = 0f;
        this.threshold = 0.75f;
        this.requiredCount = 26;
        this.gunType = 0;
        this.modelFile = "dry_double_action_model.pb";
        // Runs after every field is set, so storageKey and the saved overrides use these values.
        super.loadSettings();
        return this;
    }
}
