/*
 * Inherits the base detector steps but never reports detectsShot, and takes its tuning from a
 * fixed comma-separated line.
 */
package com.velrazo.croberts.mantis.algorithm;

import java.util.ArrayList;

public class EstDetector extends BaseDryFireDetector {

    @Override
    public boolean detectsShot(ArrayList<Float> xpath, ArrayList<Float> ypath, int i) {
        return false;
    }

    @Override
    public DetectionAlgorithm withAlgorithmId(int algorithmId) {
        isDefault = false;
        gunType = 1;
        this.algorithmId = algorithmId;
        displayName = "EST";
        shortName = "EST";
        windowSize = 400;
        packetType = "H";
        fireType = 3;
        minScore  = 0;
        detectionDelay = 0;

        // The line is handed to parseValues before loadSettings runs; no threshold, required count
        // or model file is assigned directly here.
        String parseLine = "4, 49, 0.2, 0.47, 109, 83, 6.08, 83, 57, 3.17, 57, 51, 8.66, 38, 36, " +
                "16.07, 36, 19, 8.7, 19, 16, 6.26, 16, 11, 4.95, 11, 6, 2.72, 6, 2, 2.18, 2, 0";

        parseValues(parseLine);
        super.loadSettings();

        return this;
    }
}
