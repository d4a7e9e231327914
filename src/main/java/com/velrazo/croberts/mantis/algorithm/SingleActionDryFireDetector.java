/*
 * Adds a running total to the base detector and feeds it to the model as extra inputs. Each
 * isAboveMinimum call adds one magnitude from the shared HDataPipe, and releaseModel zeroes the
 * total and raises a reset flag. detectsSequence appends the scaled total and the flag to 80
 * samples before predicting, then clears the flag. detectsShot tests averaged paths instead of
 * single samples.
 */
package com.velrazo.croberts.mantis.algorithm;

import com.velrazo.croberts.mantis.NetPredictor;
import com.velrazo.croberts.mantis.bluetooth.HDataPipe;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.io.IOException;
import java.util.ArrayList;

public class SingleActionDryFireDetector extends BaseDryFireDetector {

    /**
     * Sum of the magnitudes added since the last releaseModel.
     */
    private float accumulatedValue;
    private boolean resetFlag;

    @Override
    public void releaseModel() {
        resetFlag = true;
        accumulatedValue = 0;
        super.releaseModel();
    }

    @Override
    public boolean isAboveMinimum(int i) {
        HDataPipe dp = HDataPipe.getHPipe();

        ArrayList<Float> mags = dp.getMagnitudes();

        // Reads the magnitude requiredCount+1 places from the end; with 500 magnitudes and
        // requiredCount 36, that is index 463.
        int last = mags.size() - requiredCount - 1;
        accumulatedValue += mags.get(last);

        return super.isAboveMinimum(i);
    }

    @Override
    public boolean detectsShot(ArrayList<Float> xpath, ArrayList<Float> ypath, int i) {
        if (gangsterLenient) {
            return false;
        }

        boolean rightHanded = ShooterSettings.getInstance().isRightHanded();

        int maxY = rightHanded ? 60 : 30;
        int minY = rightHanded ? -30 : -60;

        // Averages x and y over max(i-40,0)..i-10 and tests them against 45 and the same handed y
        // band the base uses.
        if (Utilities.averageRange(xpath, Math.max(i - 30 - 10, 0), i - 10) > 45) {
            return true;
        }

        float y = Utilities.averageRange(ypath, Math.max(i - 30 - 10, 0), i - 10);
        if (y > maxY || y < minY) {
            return true;
        }

        return false;
    }

    @Override
    public boolean detectsSequence(ArrayList<Float> yData, ArrayList<Integer> ignored, int index) {
        int max_delay = 80;
        float[] modelInput = new float[max_delay + 2];

        for (int i = 0; i < max_delay; i++) {
            modelInput[i] = yData.get(index - 44 + i);
        }

        // The total is divided by 200, so 50 becomes 0.25; the flag input is 1 only on the first
        // call after releaseModel.
        modelInput[max_delay] = accumulatedValue / 200.f;
        modelInput[max_delay + 1] = resetFlag ? 1 : 0;
        resetFlag = false;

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
    public DetectionAlgorithm withAlgorithmId(int algorithmId) {
        isDefault = false;
        this.algorithmId = algorithmId;
        displayName = Utilities.getStringResource(R.string.dry_fire_sa);
        shortName = Utilities.getStringResource(R.string.dry_fire_sa_shortname);
        windowSize = 400;
        packetType = "H";
        fireType = 2;
        minScore  = 0;
        detectionDelay = 0;
        threshold = .75f;
        requiredCount = 36;
        gunType = 0;
        modelFile = "dry_single_action_model.pb";

        super.loadSettings();
        return this;
    }
}
