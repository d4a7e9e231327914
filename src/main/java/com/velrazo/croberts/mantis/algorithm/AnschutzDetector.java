/*
 * Gives the DryFireModel behavior a fixed profile: withAlgorithmId stores the passed id, sets
 * constant names, window, packet type, threshold, required count and model file, then calls
 * loadSettings last and returns this.
 */
package com.velrazo.croberts.mantis.algorithm;

/*
    Anschutz Rifle Detector
 */
public class AnschutzDetector extends DryFireModel {

    @Override
    public DetectionAlgorithm withAlgorithmId(int algorithmId) {
        isDefault = false;
        gunType = 1;
        this.algorithmId = algorithmId;
        displayName = "Anschutz Rifle";
        shortName = "Anschutz";
        windowSize = 100;
        packetType = "V1";
        fireType = 2;
        minScore  = 0;
        detectionDelay = 0;
        threshold = 0.1f;
        requiredCount = 16;

        modelFile = "anschutz_model.pb";

        super.loadSettings();

        return this;
    }
}
