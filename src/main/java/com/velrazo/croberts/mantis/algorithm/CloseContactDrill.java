/*
 * Configures a close-contact drill on UniversalDryFireDetector by filling its naming, window,
 * packet, score, threshold and model-file fields before loadSettings runs.
 */
package com.velrazo.croberts.mantis.algorithm;

import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Utilities;

public class CloseContactDrill extends UniversalDryFireDetector {

    @Override
    public DetectionAlgorithm withAlgorithmId(int algorithmId) {
        // Only id 30 makes this the default; any other id leaves isDefault false.
        isDefault = algorithmId == 30;
        gunType = 0;
        this.algorithmId = algorithmId;
        displayName = Utilities.getStringResource(R.string.close_contact);
        shortName = "CLOSE".toUpperCase();
        windowSize = 200;
        packetType = "E";
        fireType = 2;
        minScore = -1000;
        detectionDelay = 0.000f;
        threshold = 0.250f;
        requiredCount = 36;
        modelFile = "close_contact_model.pb";
        super.loadSettings();
        return this;
    }
}
