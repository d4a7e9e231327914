/*
 * Base pipeline that turns each decoded sensor sample into buffered motion paths and runs shot
 * detection over them. A subclass decodes packets in parsePacket and calls processSample once per
 * sample. detectShot scales and calibrates the sample, feeds the display, appends the sample
 * through the subclass's addSample, and then passes it through a series of gates before building a
 * Shot and handing it to the DataController. The parallel lists share one index per sample, and
 * advanceIndex runs after each detectShot so the counters stay in step with the buffers.
 * setStopReason records why a sample stopped short of a detection, and resetState and reset clear
 * everything for a new session.
 */
package com.velrazo.croberts.mantis.bluetooth;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.algorithm.DetectionAlgorithm;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.session.TimerSettings;
import com.velrazo.croberts.mantis.model.shotgun.BoundingBox;
import com.velrazo.croberts.mantis.util.AppConfig;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;
import java.util.Date;

/**
 * Pipes sensor data to the UI and the detection algorithm
 */
public abstract class DataPipe {

  /**
   * Samples per window. buildShot also stores it as the shot's sample rate, and it sizes the crop,
   * the minimum sample count and the reset delay.
   */
  public int windowSize = 100;
  /**
   * maxRange and tolerance are passed to SensorSample.scale for each sample before calibration.
   */
  protected float maxRange = 500;
  protected float tolerance = 16;
  /**
   * Multiplier a subclass applies to gyro readings when it integrates them into the paths.
   */
  protected float gyroScale = .01f;

  /**
   * Number of samples currently held in the buffers, so it is one past the newest index; a
   * subclass may trim the buffers and lower it.
   */
  protected int sampleCount = 0;
  /**
   * Samples since the last detected shot; onShotDetected zeroes it and reset starts it at three
   * windows.
   */
  protected int delayCount = 0;

  /** Samples received since the last state reset */
  protected int totalSamples = 0;

  protected Calibrator calibrator = Calibrator.getInstance();

  /**
   * Previous accelerometer reading, which a subclass uses to compute the change from one sample to
   * the next.
   */
  protected float lastX = 0;
  protected float lastY = 0;
  protected float lastZ = 0;

  /**
   * Position paths, indexed like the other buffers; buildShot crops xPath as pitch and yPath as
   * yaw.
   */
  protected ArrayList<Float> xPath = new ArrayList<>();
  protected ArrayList<Float> yPath = new ArrayList<>();
  protected ArrayList<Float> zPath = new ArrayList<>();

  /**
   * Raw per-sample data kept index for index with the paths, for the detector's checks.
   */
  protected ArrayList<Integer> flags = new ArrayList<>();
  protected ArrayList<Float> rawX = new ArrayList<>();
  protected ArrayList<Float> rawY = new ArrayList<>();
  protected ArrayList<Float> rawZ = new ArrayList<>();

  /**
   * Magnitudes drive both detection paths; timestamps supply the shot time.
   */
  protected ArrayList<Float> magnitudes = new ArrayList<>();
  protected ArrayList<Float> gyroX = new ArrayList<>();
  protected ArrayList<Float> gyroY = new ArrayList<>();
  protected ArrayList<Long> timestamps = new ArrayList<>();

  // Helper singletons
  protected DataController controller = DataController.getInstance();
  protected ElapsedTimer elapsedTimer = ElapsedTimer.getInstance();
  protected TimerSettings settings = ShooterSettings.getInstance();
  protected PacketDropMonitor sensorMonitor = PacketDropMonitor.getInstance();
  protected SessionLog sessionLog = SessionLog.getInstance();

  /** Detects occurrence of a dead still device */
  protected int stillCount = 0;

  protected DetectionAlgorithm detector;
  public boolean active;
  /**
   * When set, the next sample with enough history builds a shot without the gates or the metric
   * check, and then the flag is cleared.
   */
  public boolean forceDetect = false;

  /**
   * Latest distinct failure reason; log keeps each change together with the sample count at that
   * moment.
   */
  private String stopReason = "";
  private StringBuilder log = new StringBuilder();

  /**
   * Config flags take priority in the order shown. Without any of them, a V1 device gets the V1
   * pipe; otherwise the instance from setInstance is used, falling back to the V2 singleton.
   */
  public static DataPipe getInstance() {
    if (AppConfig.useV1Pipe) {
      return V1DataPipe.getV1Pipe();
    } else if (AppConfig.useHPipe || AppConfig.useSimulatorPipe) {
      return HDataPipe.getHPipe();
    } else if (AppConfig.useV2Pipe) {
      return DataPipeV2.getSingleton();
    }

    if (MantisDevice.getInstance().isV1()) {
      return V1DataPipe.getV1Pipe();
    }
    return instance == null ? DataPipeV2.getSingleton() : instance;
  }

  public static void setInstance(DataPipe dp) {
    instance = dp;
  }

  private static DataPipe instance;

  /**
   * Cancels the shot analysis while the session's time window is open
   */
  protected boolean checkTimeWindow() {
    // While a mark is open, detection is suppressed and the reason is recorded.
    if (controller.isMarkOpen()) {
      this.setStopReason("Time Window");
      return false;
    }
    return true;
  }

  /**
   * Advances the sample counters after a sample has been processed
   */
  protected abstract void advanceIndex();

  protected abstract void addSample(SensorSample sample);

  /** Runs shot detection for a sample, then advances the index */
  public void processSample(SensorSample sample) {
    // Detection reads sampleCount before advanceIndex moves the counters.
    detectShot(sample);
    advanceIndex();
  }

  /**
   * Processes detection logic for every sensor sample
   */
  public void detectShot(SensorSample sample) {
    // Scaling and calibration run even when not recording, so the calibrator sees every sample.
    sample.scale(this.tolerance, this.maxRange);

    calibrator.onSample(sample);

    if (MantisDevice.getInstance().isV1()) {
      sample.rotate();
    }

    // Runs before addSample, so the display gets the newest position already in the path, which is
    // one sample behind this one.
    this.feedDetector();

    // Outside recording, the sample is shown but not buffered, and no detection runs.
    if (!controller.recording) {
      this.setStopReason("Not Recording");
      return;
    } else {
      this.addSample(sample);
      if (controller.activity != null) {
        controller.activity.logSample(sample);
      }
      SessionLog.getInstance().logReading(sample);
    }

    // Candidate shot index, requiredCount samples behind the newest one; for example, sampleCount
    // 300 and requiredCount 40 give 260.
    int shotIndex = sampleCount - detector.requiredCount;

    if (forceDetect) {
      if (shotIndex < 0) {
        // Not enough samples yet; keep the forced detection pending until there are.
        return;
      }
      Logger.logDebug("DataPipeH", "Force shot detection");
      this.onShotDetected(this.buildShot(shotIndex), shotIndex);
      forceDetect = false;
      return;
    } else if (!this.hasEnoughSamples()) {
      return;
    } else if (!detector.isAboveMinimum(this.delayCount)) {
      this.setStopReason("Delay Okay");
      return;
    } else if (!this.checkTimeWindow()) {
      return;
    } else if (this.isGangster(shotIndex)) {
      this.setStopReason("Gangster Style");
      return;
    }

    // Run algorithm
    int newIndex;
    // A non-empty values spec selects model detection over the magnitudes; otherwise the spike
    // path runs its chain of checks, each with its own stop reason.
    if (detector.valuesSpec != null && !detector.valuesSpec.isEmpty()) {
      // Model based shot detection
      newIndex = detector.findShotIndex(this.magnitudes);
      if (newIndex < 0) {
        return;
      }
      // The model's index is refined against the pitch and yaw paths; the flag selects a variant
      // for windows above 150 samples.
      newIndex =
          detector.refineShotIndex(this.xPath, this.yPath, newIndex, this.windowSize > 150);
      Shot shot = this.buildShot(newIndex);
      if (shot == null) {
        this.setStopReason("Failed Score");
        return;
      }
      this.onShotDetected(shot, newIndex);

    } else {
      // Spike based shot detection
      if (!detector.detectsEvent(this.magnitudes, shotIndex)) {
        this.setStopReason("No Shot Spike");
        return;
      }
      // From here on, newIndex is the located shot rather than shotIndex.
      newIndex = detector.locateShot(this.magnitudes, shotIndex);

      if (!detector.passesPreFilter(this.gyroX, this.gyroY, newIndex)) {
        this.setStopReason("Gyro too Noisy");
        return;
      }

      if (!detector.detectsSequence(this.magnitudes, this.flags, newIndex)) {
        this.setStopReason("Failed Net");
        return;
      }

      newIndex = detector.refineShotIndex(this.xPath, this.yPath, newIndex, this.windowSize > 150);
      Shot shot = this.buildShot(newIndex);
      if (shot == null) {
        this.setStopReason("Failed Score");
        return;
      }

      // This filter runs after buildShot, so a shot that scored can still be rejected.
      if (!detector.passesFilter(this.magnitudes, newIndex)) {
        this.setStopReason("Failed Donna");
        return;
      }

      this.onShotDetected(shot, newIndex);
    }
  }

  /** Whether enough samples have been collected to run the detection */
  protected boolean hasEnoughSamples() {
    // Needs a quarter window of samples, for example 25 when windowSize is 100.
    if ((double) this.sampleCount < windowSize * .25) {
      this.setStopReason("Index too Low");
      return false;
    } else {
      return true;
    }
  }

  /**
   * Resets parameters and notifies UI
   *
   * @param shot Shot details and metrics from the detection algorithm
   */
  protected void onShotDetected(Shot shot, int shotIndex) {
    // Zeroing the delay holds off the next detection until the detector's minimum delay has passed
    // again.
    delayCount = 0;
    this.setStopReason("DETECTED SHOT");
    this.controller.onShotReceived(shot);
  }

  /**
   * Feed logic for renderer
   */
  protected void feedDetector() {
    // At least three path entries are needed before a position is reported.
    int currentIndex = xPath.size() - 1;

    if (controller.displayListener != null
        && controller.displayListener.isReady()
        && currentIndex > 1) {
      float y = yPath.get(currentIndex);
      float x = xPath.get(currentIndex);
      controller.displayListener.onPosition(x, y, this.windowSize);
    }
  }

  protected boolean isGangster(int index) {
    return false;
  }

  /**
   * Does nothing here; in cant mode it receives the zero-padded z list so a subclass can fill it.
   */
  protected void addZList(Shot shot, ArrayList<Float> zList, int start, int end) {}

  public abstract void parsePacket(byte[] packet);

  public ArrayList<Float> getMagnitudes() {
    return magnitudes;
  }

  public int getTotalSamples() {
    return totalSamples;
  }

  public ArrayList<Float> getXPath() {
    return xPath;
  }

  public String getLog() {
    return log.toString();
  }

  /**
   * Counts consecutive still samples, and a subclass resets stillCount on motion. At 200 in a row
   * the device is disconnected and a local all0s broadcast is sent.
   */
  protected void onStill() {
    stillCount += 1;
    if (stillCount == 200) {
      MantisConnector.getInstance().disconnect();
      stillCount = 0;
      Intent i = new Intent("all0s");
      LocalBroadcastManager.getInstance(DataController.getInstance().context).sendBroadcast(i);
    }
  }

  /**
   * Capture shot user pointed at
   *
   * @param shotIndex The index at which the program detects there was a shot
   * @return a capture object. NULL is returned if the program failed to build a feasible capture
   */
  protected Shot buildShot(int shotIndex) {
    Shot shot = Shot.create(ShooterSettings.getInstance().getGunType());

    // Take 3/4 samples before index and 5 samples after index.
    int startIndex = shotIndex - windowSize * 3 / 4;
    // Example with windowSize 200 and shotIndex 400: samples 250 to 404 are cropped, 155 in all,
    // with the shot at position 150, which is the value shotIndex records below.
    int endIndex = shotIndex + 5;

    if (forceDetect) {
      // A forced shot takes maxRounds whole windows, ending just before the index.
      startIndex = shotIndex - ShooterSettings.getInstance().maxRounds * windowSize;
      endIndex = shotIndex;
    }

    boolean isCantMode = ShooterSettings.getInstance().isCantModeActive();

    ArrayList<Float> xCrop = new ArrayList<>();
    ArrayList<Float> yCrop = new ArrayList<>();
    ArrayList<Float> zCrop = new ArrayList<>();

    // Leading zeros stand in for samples before the buffer start, so the shot stays at position
    // windowSize*3/4; for example, startIndex -30 adds 30 zeros and the crop starts at 0.
    while (startIndex < 0) {
      // Shift start up if out of bounds
      startIndex++;
      xCrop.add(.0f);
      yCrop.add(.0f);
      if (isCantMode) {
        zCrop.add(.0f);
      }
    }

    xCrop.addAll(xPath.subList(startIndex, endIndex));
    yCrop.addAll(yPath.subList(startIndex, endIndex));

    shot.sampleRate = windowSize;
    shot.pitch = xCrop;
    shot.yaw = yCrop;
    shot.shotIndex = windowSize * 3 / 4;

    if (isCantMode) {
      this.addZList(shot, zCrop, startIndex, endIndex);
    }

    // A forced shot skips the metric check; otherwise a failed check returns null, which
    // detectShot reports as Failed Score.
    if (forceDetect || shot.computeMetrics(settings.getGunType(), settings.isRightHanded())) {
      shot.timeStamp = new Date(timestamps.get(shotIndex));
      shot.bullseye = settings.isBullseye();
      // Converts the buffer index into a count since the last state reset, so it survives buffer
      // trimming; for example, totalSamples 1000, sampleCount 600 and shotIndex 550 give 950.
      shot.flags = totalSamples - (sampleCount - shotIndex);
      return shot;
    } else {
      return null;
    }
  }

  /**
   * Logs the width and height of the bounds of the whole buffered path, with yaw as the first
   * coordinate.
   */
  public void logShotSize(String tag) {
    BoundingBox box = new BoundingBox();
    for (int i = 0; i < xPath.size(); i++) {
      box.addSample(yPath.get(i), xPath.get(i));
    }
    if (!box.isEmpty()) {
      Logger.logDebug(
          "DataPipe", tag + ": Shot size: " + box.getWidth() + " x " + box.getHeight());
    }
  }

  /**
   * This method is used to log the cause of a shot detection failure and debug values. Failure
   * codes are displayed in the troubleshooting activity
   *
   * @param reason String failure reason also used in getter
   */
  public void setStopReason(String reason) {
    // A repeated reason is ignored entirely. An empty reason leaves the stored reason and the log
    // unchanged but still updates the failure code.
    if (stopReason.equals(reason)) {
      return;
    } else if (!reason.equals("")) {
      stopReason = reason;
      log.append("# " + reason + " " + totalSamples + "\n");
      Logger.logDebug("DataPipe", "stop_reason: " + reason + " " + totalSamples);
    }

    if (controller.activity != null) {
      // Codes rank the spike-path stages in order, and keeping the maximum shows the furthest
      // stage reached; for example, No Shot Spike followed by Failed Net leaves 3. Other reasons
      // give 0 and never lower the code.
      int fc = 0;
      if (stopReason.contains("Failed Donna")) {
        fc = 5;
      } else if (stopReason.contains("Failed Score")) {
        fc = 4;
      } else if (stopReason.contains("Failed Net")) {
        fc = 3;
      } else if (stopReason.contains("No Shot Spike")) {
        fc = 2;
      } else if (stopReason.contains("Gangster Style")) {
        fc = 1;
      }
      controller.activity.failureCode = Math.max(fc, controller.activity.failureCode);
    }
  }

  /**
   * Starts a new session by clearing the counters, log, monitors and buffers, then reloads the
   * detector for the current session type.
   */
  public void resetState() {
    this.totalSamples = 0;
    this.stopReason = "";
    this.log = new StringBuilder();
    this.sensorMonitor.reset();
    this.sessionLog.clear();
    this.reset();
    this.elapsedTimer.resetStart();

    // Reload the detection algorithm for the current session type
    detector = DetectionAlgorithm.getByType(DataController.getInstance().getSessionType());
    this.detector.releaseModel();
  }

  public void reset() {
    sampleCount = 0;
    // Unlike a detected shot, a reset starts the delay at three windows, for example 600 with
    // windowSize 200.
    delayCount = windowSize * 3;
    rawX.clear();
    rawY.clear();
    rawZ.clear();
    magnitudes.clear();
    gyroX.clear();
    gyroY.clear();
    xPath.clear();
    yPath.clear();
    zPath.clear();
    timestamps.clear();
    flags.clear();
  }

  /**
   * The last shot is always cleared. The stop command goes out only for devices with advanced
   * features, when config does not skip it, and not when the app lacks calibration while the
   * hardware has it.
   */
  public void stopRecording() {
    controller.lastShot = null;

    if (!MantisDevice.getInstance().supportsAdvancedFeatures() || AppConfig.skipStopCommand) {
      return;
    }

    MantisConnector connector = MantisConnector.getInstance();

    if (!Calibrator.getInstance().isCalibrated() && connector.isHardwareCalibrated()) {
      return;
    }

    connector.stopStreaming("DPV2 stopRecording");
  }
}
