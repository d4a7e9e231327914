/*
 * Implements the dry-fire detector, whose configured fields (threshold, model file, gun type)
 * drive several checks around a candidate shot index. detectsEvent looks for a sample rising above
 * a local mean, detectsSequence feeds a 30-sample window to the shared neural-net predictor,
 * detectsTrigger scans the samples just before the index, and passesFilter compares the peak with
 * a running history of earlier peaks. withAlgorithmId assigns the fields these checks read and
 * then calls loadSettings; subclasses override it with their own values.
 */
package com.velrazo.croberts.mantis.algorithm;

import com.velrazo.croberts.mantis.NetPredictor;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class DryFireModel extends DetectionAlgorithm {

    /**
     * Peaks kept by passesFilter across calls; each default gun-type-0 check adds one and nothing
     * here removes any.
     */
    public ArrayList<Float> history = new ArrayList<>();

    @Override
    public boolean detectsTrigger(ArrayList<Float> x, ArrayList<Float> y, ArrayList<Float> data, int shotIndex) {
        // When the current algorithm's gangsterLenient flag is set, no trigger is reported at all.
        if (DetectionAlgorithm.getCurrent().gangsterLenient) {
            return false;
        }

        // Scan the samples just before the apparent fire time.
        for (int i = Math.max(shotIndex - 11, 0); i < shotIndex - 1; i++) {
            // With shotIndex 20 the loop covers indices 9 through 18, and with shotIndex 2 or less
            // it never runs, so false is returned; any positive sample, or one smaller in
            // magnitude than x or y at the same index, ends the scan with true.
            if (data.get(i) > 0) {
                return true;
            } else if (Math.abs(data.get(i)) < Math.abs(x.get(i))
                || Math.abs(data.get(i)) < Math.abs(y.get(i))) {
             return true;
             }

        }

        return false;
    }

    @Override
    public boolean detectsSequence(ArrayList<Float> data, ArrayList<Integer> ignored, int shotIndex) {
        // The window spans shotIndex-14 to shotIndex+15, so shotIndex 50 reads indices 36 to 65; a
        // shotIndex below 14, or fewer than shotIndex+16 samples, makes get throw.
        float[] buffer = new float[30];
        for (int i = 0; i < 30; i++) {
            buffer[i] = data.get(shotIndex - 14 + i);
        }

        try {
            double big = NetPredictor.getInstance().predict(buffer);

            // Scores above 0.5 count as a detection; an IOException is only logged and falls
            // through to false.
            if (big > 0.5) {
                return true;
            }
        } catch (IOException exception) {
            Logger.logInfo("DataPipe", "Neural net threw an exception!" + exception);
        }
        return false;
    }

    @Override
    public boolean detectsEvent(ArrayList<Float> values, int shotIndex) {
        // The local mean comes from averageRange with bounds shotIndex-9 and shotIndex+1.
        float mean = Utilities.averageRange(values, shotIndex - 9, shotIndex + 1);

        // The sample after shotIndex must reach at least mean plus threshold: with threshold 0.25
        // and mean 0.1 it needs 0.35 or more, and exactly equal passes.
        if (values.get(shotIndex + 1) < threshold + mean) {
            return false;
        }

        // It must also be no smaller than each of the ten samples from shotIndex-9 to shotIndex,
        // so a peak already in progress is rejected.
        for (int i = shotIndex - 9; i < shotIndex + 1; i++) {
            if (values.get(i) > values.get(shotIndex + 1)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean detectsShot(ArrayList<Float> x, ArrayList<Float> y, int shotIndex) {
        // Always false, so this model never reports a shot from x and y.
        return false;
    }

    @Override
    public int locateShot(ArrayList<Float> y, int shotIndex) {
        // The candidate index is used as the shot position unchanged.
        return shotIndex;
    }

    @Override
    public DetectionAlgorithm withAlgorithmId(int algorithmId) {
        this.isDefault = true;
        // Only ids 4 and 7 make the model default, with gun type 0 and 1; any other id clears
        // isDefault and keeps the current gunType.
        if (algorithmId == 4) {
            this.gunType = 0;
        } else if (algorithmId == 7) {
            this.gunType = 1;
        } else {
            this.isDefault = false;
        }

        this.algorithmId = algorithmId;
        this.displayName = Utilities.getStringResource(R.string.dry_fire_universal);
        this.shortName = Utilities.getStringResource(R.string.dry).toUpperCase();

        // Common
        windowSize = 100;
        packetType = "V1";
        fireType = 2;
        minScore = 0;
        detectionDelay = 0f;
        threshold = 0.25f;
        requiredCount = 16;
        modelFile = "dry_model.pb";

        // Settings load after every default above has been assigned.
        super.loadSettings();

        return this;
    }

    /**
     * Rejects detections whose peak is small compared with the average of the strongest peaks recorded so far.
     *
     * @param data - Incoming waveform.
     * @return true if the detection is kept, false if it is filtered out.
     */
    @Override
    public boolean passesFilter(ArrayList<Float> data, int shotIndex) {
        // Only applies to universal algorithms
        if (!isDefault) {
            return true;
        }

        // Any of the four disable flags, or a gun type other than 0, skips the filter.
        if (DetectionAlgorithm.getCurrent().donnaDisabled || gunType != 0 || donnaDisabled
            || ShooterSettings.getInstance().isDonnaDisabledOverride()) {
            return true;
        }

        // Get relevant maximums
        float maximum = Math.max(Math.max(Math.max(data.get(shotIndex + 1), data.get(shotIndex + 2)), data.get(shotIndex + 3)), data.get(shotIndex + 4));

        // The peak is the largest of the four samples after shotIndex, and it joins the history
        // before the average, even if it is then rejected.
        history.add(maximum);

        // Sort in descending order
        Collections.sort(history, Collections.reverseOrder());

        // Average the top third of the recorded maximums
        int count = 1 + history.size() / 3;
        // count is 1 + size/3, which never exceeds size: 5 stored peaks average the top 2, and a
        // single non-negative peak averages itself and passes.
        float mean = 0;

        for (int i = 0; i < count; i++) {
            mean += history.get(i);
        }

        mean /= count;

        // Check for false positives
        if (maximum < mean * 0.25) {
            // Example: history 8, 6, 1 after adding 1 gives count 2, mean 7 and cutoff 1.75, so
            // the 1 is rejected.
            return false;
        }

        return true;
    }
}
