/*
 * Inherits the base detector steps with a fixed profile whose tuning comes from a comma-separated
 * line. That line is passed to parseValues before loadSettings, and the profile also sets a 0.7
 * detectionDelay.
 */
package com.velrazo.croberts.mantis.algorithm;

public class SirtDfmDetector extends BaseDryFireDetector {

    @Override
    public DetectionAlgorithm withAlgorithmId(int algorithmId) {
        isDefault = false;
        gunType = 0;
        this.algorithmId = algorithmId;
        displayName = "SIRT / DFM";
        shortName = "SIRT";
        windowSize = 400;
        packetType = "H";
        fireType = 2;
        minScore  = 0;
        detectionDelay = 0.7f;

        String parseLine = "0.3, 49, 0.1, 0.14, 147, 54, 0.42, 38, 33, 0.27, 33, 27, 0.22, 27, 0";

        parseValues(parseLine);
        super.loadSettings();

        return this;
    }
}
