/*
 * Configures a dry-fire variant with the inherited detection methods, never default so the
 * inherited peak filter passes everything, a lower rise threshold of 0.1 for detectsEvent,
 * minScore 50 and its own model file.
 */
package com.velrazo.croberts.mantis.algorithm;

import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Utilities;

public class DryHighSensitivityModel extends DryFireModel {

    @Override
    public DetectionAlgorithm withAlgorithmId(int algorithmId) {
        this.isDefault = false;

        // Ids 8 and 9 pick gun type 0 and 1; any other id leaves gunType unchanged.
        if (algorithmId == 8) {
            this.gunType = 0;
        } else if (algorithmId == 9) {
            this.gunType = 1;
        }
        this.algorithmId = algorithmId;
        this.displayName = Utilities.getStringResource(R.string.dry_fire_high_sensitivity);
        this.shortName = Utilities.getStringResource(R.string.high_sensitivity_short_name).toUpperCase();

        // Common
        windowSize = 100;
        packetType = "V1";
        fireType = 2;
        minScore = 50;
        detectionDelay = 0f;
        threshold = 0.1f;
        requiredCount = 16;
        modelFile = "dry_high_sensitivity_model.pb";

        super.loadSettings();

        return this;
    }
}
