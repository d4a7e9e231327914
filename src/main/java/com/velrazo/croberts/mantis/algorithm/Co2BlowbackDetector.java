/*
 * Reuses the LiveFireUniversalDetector steps under a different fixed profile: an E packet type,
 * window 200, threshold 10, required count 36 and its own model file. It is marked default only
 * when given id 29.
 */
package com.velrazo.croberts.mantis.algorithm;

import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Utilities;

public class Co2BlowbackDetector extends LiveFireUniversalDetector {

    @Override
    public DetectionAlgorithm withAlgorithmId(int algorithmId) {
        isDefault = algorithmId == 29;
        gunType = 0;
        this.algorithmId = algorithmId;
        displayName = Utilities.getStringResource(R.string.co2_blowback);
        shortName = Utilities.getStringResource(R.string.co2).toUpperCase();
        windowSize = 200;
        packetType = "E";
        fireType = 3;
        minScore  = -1000;
        detectionDelay = 0;
        threshold = 10.0f;
        requiredCount = 36;
        modelFile = "co2_e_model.pb";

        super.loadSettings();

        return this;
    }
}
