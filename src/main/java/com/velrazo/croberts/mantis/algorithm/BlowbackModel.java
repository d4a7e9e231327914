/*
 * Configures a DryFireModel variant that keeps every inherited detection method but is never
 * default, so the inherited peak filter passes everything, and uses its own fire type, rise
 * threshold of 1 and model file.
 */
package com.velrazo.croberts.mantis.algorithm;

import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Utilities;

public class BlowbackModel extends DryFireModel {

    @Override
    public DetectionAlgorithm withAlgorithmId(int algorithmId) {
        this.isDefault = false;
        this.gunType = 0;
        this.algorithmId = algorithmId;
        this.displayName = Utilities.getStringResource(R.string.co2_blowback);
        this.shortName = Utilities.getStringResource(R.string.co2).toUpperCase();

        // Common
        windowSize = 100;
        packetType = "V1";
        fireType = 3;
        minScore = 0;
        detectionDelay = 0f;
        threshold = 1f;
        requiredCount = 16;
        modelFile = "blowback_model.pb";

        // loadSettings runs only after every default above has been assigned.
        super.loadSettings();

        return this;
    }
}
