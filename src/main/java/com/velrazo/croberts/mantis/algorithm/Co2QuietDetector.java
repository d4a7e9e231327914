/*
 * Keeps the inherited base steps but swaps in a rule-based sequence check and its own profile,
 * with threshold 3 and required count 26.
 */
package com.velrazo.croberts.mantis.algorithm;

import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Utilities;

import java.util.ArrayList;

public class Co2QuietDetector extends BaseDryFireDetector {

    @Override
    public boolean detectsSequence(ArrayList<Float> xpath, ArrayList<Integer> ypath, int i) {
        // There is no model call here: any first-list sample from i-40 to i-6 above 0.75 returns
        // false, the second list is ignored, and i must be at least 40.
        for (int j = i - 40; j < i - 5; j++) {
            if (xpath.get(j) > .75) {
                return false;
            }
        }
        return true;
    }

    @Override
    public DetectionAlgorithm withAlgorithmId(int algorithmId) {
        isDefault = false;
        gunType = 0;
        this.algorithmId = algorithmId;
        displayName = Utilities.getStringResource(R.string.co2_blowback);
        shortName = Utilities.getStringResource(R.string.co2).toUpperCase();
        windowSize = 400;
        packetType = "H";
        fireType = 3;
        minScore  = 0;
        detectionDelay = 0;

        threshold = 3;
        requiredCount = 26;

        super.loadSettings();

        return this;
    }
}
