/*
 * Estimates the gyroscope's resting bias from sensor samples and subtracts it from each sample in
 * place. Two running means run side by side. A tight one restarts whenever gyro X or Z strays more
 * than 0.4 from its mean and completes after 250 steady samples. A looser one uses 0.8 and 650
 * samples and only grows until calibration is done. Whichever completes first sets the offsets and
 * calls finishCalibration, which notifies the listener once, and progress goes to the listener as
 * a 0-100 value until then.
 */
package com.velrazo.croberts.mantis.bluetooth;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.util.AppConfig;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.Locale;

public class Calibrator {

    /**
     * Created lazily and never replaced; reset clears its state instead.
     */
    private static Calibrator instance;
    private String tag = "Calibrator";
    private float sampleCount = 0;
    private float sumX = 0;
    private float sumY = 0;
    private float sumZ = 0;
    /**
     * Second, looser window with its own sums and count, checked against a 0.8 tolerance.
     */
    private float archerySampleCount = 0;
    private float archerySumX = 0;
    private float archerySumY = 0;
    private float archerySumZ = 0;
    private float offsetX = 0;
    private float offsetY = 0;
    private float offsetZ = 0;
    private boolean done = false;
    private CalibratorListener listener;
    /**
     * When false, the tight window never completes, leaving only the looser one to set offsets.
     */
    public boolean enabled = true;
    /**
     * Text dump of every sample taken before completion, plus marker lines. It is read back with
     * getLog.
     */
    private StringBuilder log = new StringBuilder();

    public static Calibrator getInstance() {

        if (instance == null) {
            instance = new Calibrator();
        }
        return instance;
    }

    private void appendSample(SensorSample sample) {

        if (done) {
            return;
        }

        try {
            // H rows log power, gyro X and Z, two angles and the index. Other rows log all three
            // accelerometer and gyro axes plus the index.
            if (sample.getType().equals("H")) {
                String text = String.format(Locale.US, "%f, %f, %f, %f, %f, %d\n", sample.getPower(), sample.getGyroX(), sample.getGyroZ(), sample.getAngleX(), sample.getAngleY(), sample.getIndex());
                log.append(text);
            } else {
                String text = String.format(Locale.US, "%f, %f, %f, %f, %f, %f, %d\n", sample.getAccelX(), sample.getAccelY(), sample.getAccelZ(), sample.getGyroX(), sample.getGyroY(), sample.getGyroZ(), sample.getIndex());
                log.append(text);
            }
        } catch (OutOfMemoryError error) {
            // On running out of memory the log starts over instead of losing the sample's
            // processing.
            log = new StringBuilder();
            log.append("Starting Over Due to Out of Memory Error.\n");
        }
    }

    private void notifyProgress(int progress) {

        if (done) {
            return;
        }

        if (listener == null) {
            return;
        }

        listener.onProgress(progress);
    }

    public void finishCalibration() {

        // The listener and stream changes happen only on the first completion. Later completions
        // from the tight window just refresh the offsets.
        if (!done) {
            Logger.logDebug(tag, "App has calibrated");

            if (listener != null) {
                listener.onCalibrated();
            }

            ShooterSettings.getInstance().appendLog("Software Calibrated");

            if (MantisDevice.getInstance().supportsAdvancedFeatures()) {
                // On devices with advanced features, streaming stops after calibration unless a
                // started drill is being recorded. When recording but the drill has not started,
                // the stream is restarted as an H packet stream.
                if (!DataController.getInstance().recording) {
                    MantisConnector.getInstance().stopStreaming("Calibrated");
                } else if (!DataController.getInstance().drill.isStarted()) {
                    MantisConnector.getInstance().stopStreaming("Calibrated");
                    MantisConnector.getInstance().startHPacketStream();
                }
            }
        }

        done = true;
    }

    public void onSample(SensorSample sample) {

        // With the bypass on, calibration is reported once and samples are left uncorrected.
        if (AppConfig.calibrationBypassed) {

            if (!done) {
                Logger.logDebug(tag, "App has calibrated");

                if (listener != null) {
                    listener.onCalibrated();
                }
            }

            done = true;

            return;
        }

        // H and E samples are only used once the hardware is calibrated
        if (sample.getType().equals("H") || sample.getType().equals("E")) {
            if (!MantisConnector.getInstance().isHardwareCalibrated()) {
                return;
            }
        }

        appendSample(sample);

        float gyroX = sample.getGyroX();
        float gyroY = sample.getGyroY();
        float gyroZ = sample.getGyroZ();

        // Avoids division by zero on the first sample. The mean is then 0, so a first sample
        // within 0.4 of zero is added, while any other sample becomes the new start.
        if (sampleCount == 0) {
            sampleCount = 1;
        }

        float avgX = sumX / sampleCount;
        float avgZ = sumZ / sampleCount;

        // Only X and Z decide whether the device is steady; Y is summed but never tested. Example:
        // with mean X at 1.0, a sample with X 1.5 is out of range, so the window restarts with
        // that sample as its only member.
        if (gyroX > avgX + 0.4f || gyroX < avgX - 0.4f || gyroZ > avgZ + 0.4f || gyroZ < avgZ - 0.4f) {
            sumX = gyroX;
            sumY = gyroY;
            sumZ = gyroZ;
            sampleCount = 1;
            logMessage("# Resetting");
        } else {
            sumX += gyroX;
            sumY += gyroY;
            sumZ += gyroZ;
            sampleCount ++;

            // Progress is reported every 4 samples as count/2.5, which reaches 100 at 250, and
            // only while this window is ahead of the looser one. For example, 100 steady samples
            // report 40 only if the looser count is under 260.
            if (sampleCount % 4 == 0) {
                if (sampleCount/ 2.5f > archerySampleCount / 6.5f) {
                    notifyProgress((int)(sampleCount/ 2.5));
                }
            }
        }

        if (archerySampleCount == 0) {
            archerySampleCount = 1;
        }

        float archeryAvgX = archerySumX / archerySampleCount;
        float archeryAvgZ = archerySumZ / archerySampleCount;

        if (!done) {
            if (gyroX > archeryAvgX + 0.8f || gyroX < archeryAvgX - 0.8f || gyroZ > archeryAvgZ + 0.8f || gyroZ < archeryAvgZ - 0.8f) {
                archerySumX = gyroX;
                archerySumY = gyroY;
                archerySumZ = gyroZ;
                archerySampleCount = 1;
                logMessage("# Resetting");
                // A break in the looser window resets the displayed progress to 0 even when the
                // tight window is further along.
                notifyProgress(0);
            } else {
                archerySumX += gyroX;
                archerySumY += gyroY;
                archerySumZ += gyroZ;
                archerySampleCount ++;

                if (archerySampleCount % 4 == 0) {
                    // The looser window divides by 6.5, so its 650 samples also map to 100.
                    if (archerySampleCount/ 6.5f > sampleCount/ 2.5f) {
                        notifyProgress((int)(archerySampleCount / 6.5));
                    }
                }
            }
        }

        if (sampleCount >= 250 && enabled) {
            // The offsets become the window means. Dividing the sums by 10 and setting the count
            // to 25 keeps the same mean, since sum/250 equals (sum/10)/25, while letting new
            // samples move it faster. After 225 more steady samples the offsets are recomputed.
            offsetX = sumX/sampleCount;
            offsetY = sumY/sampleCount;
            offsetZ = sumZ/sampleCount;

            sampleCount = 25;
            sumX /= 10;
            sumY /= 10;
            sumZ /= 10;
            logMessage("# Calibrated!");
            DataController.getInstance().showMessage("Software Calibrated");
            finishCalibration();
        }

        // Reachable only before completion, because this count stops growing once done. Afterwards
        // the window restarts from the current sample.
        if (archerySampleCount >= 650) {
            offsetX = archerySumX/archerySampleCount;
            offsetY = archerySumY/archerySampleCount;
            offsetZ = archerySumZ/archerySampleCount;

            archerySampleCount = 1;
            archerySumX = gyroX;
            archerySumY = gyroY;
            archerySumZ = gyroZ;
            logMessage("# Archery Calibrated!");
            finishCalibration();
        }

        // Every sample that gets this far is corrected, including ones before the first
        // completion, when the offsets are still 0.
        sample.setGyroX(sample.getGyroX() - offsetX);
        sample.setGyroY(sample.getGyroY() - offsetY);
        sample.setGyroZ(sample.getGyroZ() - offsetZ);
    }

    public String getLog() {
        return log.toString();
    }

    public boolean isCalibrated() {

        if (AppConfig.calibrationBypassed) {
            return true;
        }

        return done;
    }

    public void logMessage(String message) {
        log.append(message + "\n");
    }

    public void reset() {
        // Also asks the connector to reset the device-side calibration, whereas resetState clears
        // only local state.
        MantisConnector.getInstance().resetCalibration();
        resetState();
    }

    public void resetState() {
        sampleCount = 0;
        sumX = 0;
        sumY = 0;
        sumZ = 0;
        archerySampleCount = 0;
        archerySumX = 0;
        archerySumY = 0;
        archerySumZ = 0;
        offsetX = 0;
        offsetY = 0;
        offsetZ = 0;

        // The enabled flag is left unchanged by a reset.
        log = new StringBuilder();
        logMessage("# Reset Calibrator");
        ShooterSettings.getInstance().appendLog("Reset Software calibrator");

        done = false;

        if (listener != null) {
            listener.onReset();
        }
    }

    public void setListener(CalibratorListener listener) {
        this.listener = listener;
    }

    public interface CalibratorListener {
        void onCalibrated();
        void onReset();
        void onProgress(int progress);
    }
}
