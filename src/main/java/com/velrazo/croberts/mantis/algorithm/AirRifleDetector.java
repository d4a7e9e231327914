/*
 * Configures a DryFireModel with one fixed profile: withAlgorithmId stores the given id, sets
 * constant names, window, packet type, thresholds and model file, then calls loadSettings and
 * returns itself.
 */
package com.velrazo.croberts.mantis.algorithm;

public class AirRifleDetector extends DryFireModel {

    @Override
    public DetectionAlgorithm withAlgorithmId(int algorithmId) {
        isDefault = false;
        gunType = 1;
        this.algorithmId = algorithmId;
        displayName = "Air Rifle";
        shortName = "AIR RFL";
        windowSize = 100;
        packetType = "V1";
        fireType = 3;
        minScore  = 50;
        detectionDelay = 0;

        threshold = 0.1f;
        requiredCount = 16;
        modelFile = "air_rifle_model.pb";

        super.loadSettings();

        return this;
    }
}
