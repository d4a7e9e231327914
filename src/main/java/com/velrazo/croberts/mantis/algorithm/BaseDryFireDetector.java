/*
 * Supplies the detection steps that the other detectors in this package extend. detectsEvent flags
 * a candidate peak in the acceleration series, and detectsShot reports whether the two path series
 * left fixed bounds. detectsSequence asks the shared NetPredictor to score an 80-sample window,
 * and locateShot moves the index back to the last quiet sample. detectsTrigger never fires.
 */
package com.velrazo.croberts.mantis.algorithm;

import com.velrazo.croberts.mantis.NetPredictor;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.io.IOException;
import java.util.ArrayList;

public class BaseDryFireDetector extends DetectionAlgorithm {

    @Override
    public DetectionAlgorithm withAlgorithmId(int algorithmId) {
        isDefault = true;
        // Only ids 10 and 11 stay default, with gunType 0 and 1; any other id clears isDefault and
        // leaves gunType as it was.
        if (algorithmId == 10) {
            gunType = 0;
        } else if (algorithmId == 11) {
            gunType = 1;
        } else {
            isDefault = false;
        }

        this.algorithmId = algorithmId;
        displayName = Utilities.getStringResource(R.string.dry_fire_universal);
        shortName = Utilities.getStringResource(R.string.dry).toUpperCase();
        windowSize = 400;
        packetType = "H";
        fireType = 2;
        minScore  = 0;
        detectionDelay = 0;
        threshold = .75f;
        requiredCount = 36;
        modelFile = "dry_h_3_model.pb";

        super.loadSettings();
        return this;
    }

    @Override
    public boolean detectsTrigger(ArrayList<Float> xpath, ArrayList<Float> ypath, ArrayList<Float> mingap, int i) {
        return false;
    }

    @Override
    public boolean detectsShot(ArrayList<Float> xpath, ArrayList<Float> ypath, int i) {
        if (gangsterLenient) {
            return false;
        }

        boolean rightHanded = ShooterSettings.getInstance().isRightHanded();

        // A positive gangsterWindow replaces the fixed limits: it scans up to 11 samples before i,
        // clamped at 0, and returns false if neither threshold is crossed.
        if (gangsterWindow > 0) {
            for (int j = Math.max(i - gangsterWindow - 10, 0); j < i - 10; j++) {
                if (Math.abs(xpath.get(j)) > gangsterPitchThreshold) {
                    return true;
                }
                if (Math.abs(ypath.get(j)) > gangsterRollThreshold) {
                    return true;
                }
            }
            return false;
        }

        // Handedness shifts the allowed y band: right-handed accepts -30 to 60 and left-handed -60
        // to 30, so y=45 returns true only for a left-handed shooter.
        int maxY = rightHanded ? 60 : 30;
        int minY = rightHanded ? -30 : -60;

        for (int j = Math.max(i - 30 - 10, 0); j < i - 10; j++) {
            if (Math.abs(xpath.get(j)) > 45) {
                return true;
            }
            if (ypath.get(j) > maxY || ypath.get(j) < minY) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean detectsSequence(ArrayList<Float> yData, ArrayList<Integer> accelData, int index) {
        // Feeds samples index-44 through index+35, so yData needs 44 samples before index and 35
        // after; a score above 0.5 matches.
        int max_delay = 80;
        float[] modelInput = new float[max_delay];

        for (int i = 0; i < max_delay; i++) {
            modelInput[i] = yData.get(index - 44 + i);
        }

        double val;
        try {
            val = NetPredictor.getInstance().predict(modelInput);
            return val > .5;
        } catch (IOException ex) {
            Logger.logInfo("DataPipe", "Neural net threw an exception!" + ex);
        }
        return false;
    }

    @Override
    public boolean detectsEvent(ArrayList<Float> accelerationData, int i) {
        // Sample i+1 must reach threshold and beat the ten samples i-9 to i; with threshold .75, a
        // value of 1.2 after values up to 1.1 passes.
        if (accelerationData.get(i + 1) < threshold) {
            return false;
        }
        for (int j = i + 1 - 10; j < i + 1; j++) {
            if (accelerationData.get(j) > accelerationData.get(i + 1)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int locateShot(ArrayList<Float> accelerationData, int index) {
        // Keeps the latest sample below 0.2 in index-5..index; values .1, .1, .3, .15, .5, .9 give
        // index-2, and with none below 0.2 index is returned.
        int shot = index;
        for (int i = index - 5; i < index + 1; i++) {
            if (accelerationData.get(i) < .2) {
                shot = i;
            }
        }
        return shot;
    }
}
