/*
 * Sets up a DryFireModel with one fixed profile that is never marked default. It differs from the
 * air rifle and Anschutz profiles mainly in its 0.3 threshold and its own model file.
 */
package com.velrazo.croberts.mantis.algorithm;

public class Ar15DryFireDetector extends DryFireModel {
    @Override
    public DetectionAlgorithm withAlgorithmId(int algorithmId) {
        isDefault = false;
        gunType = 1;
        this.algorithmId = algorithmId;
        displayName = "M16 / AR15 Dry Fire";
        shortName = "AR15";
        windowSize = 100;
        packetType = "V1";
        fireType = 2;
        minScore  = 0;
        detectionDelay = 0;
        threshold = 0.3f;
        requiredCount = 16;
        modelFile = "ar15_dry_model.pb";

        super.loadSettings();

        return this;
    }
}
