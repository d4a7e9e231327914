/*
 * E-packet pipe: it decodes six gyro and accelerometer readings per packet, sends each one through
 * the base detection, and builds pitch and yaw paths by summing scaled gyro readings. Alongside
 * the trimmed rolling buffers it keeps shotX and shotY, which restart whenever detection cannot
 * run and are handed whole to each detected shot. hasEnoughSamples, resetIndex and takeSamples
 * share that state, so a shot's index is located within the samples gathered since the last
 * restart. Wrong-type packets trigger stream restarts and, when they keep coming, a disconnect.
 */
package com.velrazo.croberts.mantis.bluetooth;

import android.util.Log;

import com.velrazo.croberts.mantis.model.holster.HolsterController;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.util.Analytics;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Data pipe that parses E packets and integrates the gyro readings into pitch and yaw paths.
 */
public class DataPipeV2 extends DataPipe {

  private static DataPipeV2 instance;
  /**
   * Sample count at the last point where detection could not run.
   *
   * @see DataPipeV2#getResetIndex()
   */
  private int resetIndex;
  private int packetErrors = 0;

  /** Pitch and yaw collected for the next shot */
  private ArrayList<Float> shotX = new ArrayList<>();

  private ArrayList<Float> shotY = new ArrayList<>();

  /**
   * Replaces the cropped paths from buildShot with everything gathered since the last restart.
   * startPoint is how many samples ago the shot was; for example, 300 gathered samples,
   * totalSamples 1000 and flags 950 put the shot at 250. New lists are started so the shot keeps
   * the old ones.
   */
  private void takeSamples(Shot shot) {
    int startPoint = totalSamples - shot.flags;
    int shotIndex = shotX.size() - startPoint;
    shot.pitch = shotX;
    shot.yaw = shotY;
    shotX = new ArrayList<>();
    shotY = new ArrayList<>();
    shot.shotIndex = shotIndex;
  }

  public static DataPipeV2 getSingleton() {
    if (instance == null) {
      instance = new DataPipeV2();
    }

    // The settings are reapplied on every call, overriding any change made to the instance.
    DataPipeV2 pipe = instance;
    pipe.windowSize = 200;
    pipe.maxRange = 2000;
    pipe.gyroScale = .005f;
    return pipe;
  }

  public int getResetIndex() {
    return resetIndex;
  }

  public boolean isHolsterStill() {
    // True when the last 20 raw Y readings, or all of them if there are fewer, are at least .5;
    // also true when the buffer is empty.
    int startIndex = Math.max(this.sampleCount - 20, 0);
    for (int i = startIndex; i < sampleCount; i++) {
      if (this.rawY.get(i) < .5) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void addSample(SensorSample sample) {
    if (calibrator.isCalibrated() && this.controller.drill.isHolster()) {
      HolsterController.getInstance().onSensorData(sample, totalSamples);
    }
    flags.add(sample.getTick());
    rawX.add(sample.getAccelX());
    rawY.add(sample.getAccelY());
    rawZ.add(sample.getAccelZ());
    timestamps.add(System.currentTimeMillis());

    float sX = sample.getAccelX() - lastX;
    float sY = sample.getAccelY() - lastY;
    float sZ = sample.getAccelZ() - lastZ;

    if (sX == 0 && sY == 0 && sZ == 0) {
      this.onStill();
    } else {
      stillCount = 0;
    }

    // Magnitude is the summed absolute change on each axis; for example, going from (10,20,30) to
    // (12,18,30) gives 4. Zero change on all axes counts as still.
    magnitudes.add(Math.abs(sX) + Math.abs(sY) + Math.abs(sZ));
    lastX = sample.getAccelX();
    lastY = sample.getAccelY();
    lastZ = sample.getAccelZ();

    // The first path point is 0. Later points add gyroX times gyroScale to pitch and gyroZ times
    // gyroScale to yaw; for example, gyroX 200 at .005 adds 1.
    if (this.xPath.size() == 0) {
      this.xPath.add(0f);
      this.yPath.add(0f);
      this.shotX.add(0f);
      this.shotY.add(0f);
    } else {
      float omF = this.xPath.get(this.xPath.size() - 1) + sample.getGyroX() * gyroScale;
      float omF2 = this.yPath.get(this.yPath.size() - 1) + sample.getGyroZ() * gyroScale;
      this.xPath.add(omF);
      this.yPath.add(omF2);
      shotX.add(omF);
      shotY.add(omF2);
    }
    sampleCount++;
  }

  @Override
  public void reset() {
    super.reset();
    shotX.clear();
    shotY.clear();
  }

  @Override
  protected void advanceIndex() {
    delayCount++;
    totalSamples++;

    // Caps the buffers at six windows, 1200 samples with windowSize 200, by dropping the oldest
    // entry from each and shifting resetIndex with it, clamped at 0. shotX and shotY are not
    // trimmed here.
    int limit = 6 * windowSize;
    if (sampleCount > limit) {
      xPath.remove(0);
      yPath.remove(0);
      if (zPath.size() > 0) {
        zPath.remove(0);
      }
      timestamps.remove(0);
      rawX.remove(0);
      rawY.remove(0);
      rawZ.remove(0);
      magnitudes.remove(0);
      flags.remove(0);
      sampleCount--;
      resetIndex--;
      resetIndex = Math.max(resetIndex, 0);
    }
  }

  /**
   * @return false if detection cannot run at the current sample
   */
  @Override
  public boolean hasEnoughSamples() {
    // Detection needs a closed mark, 100 buffered samples, 20 samples since the last shot and 36
    // since the last restart; for example, resetIndex 500 with sampleCount 530 fails.
    if (!this.controller.isMarkOpen() && sampleCount >= 100 && delayCount >= 20) {
      if (sampleCount - resetIndex < 36) {
        this.setStopReason("Extended Time Window");
        return false;
      }
    } else {
      // Restart the shot buffers from the current sample
      this.shotX.clear();
      this.shotY.clear();
      this.resetIndex = sampleCount;
      this.setStopReason("Index too Low");
      return false;
    }

    return true;
  }

  @Override
  protected void onShotDetected(Shot shot, int shotIndex) {
    // Needs pipeFlags, which buildShot sets, and must run before the base call hands the shot to
    // the controller.
    this.takeSamples(shot);
    super.onShotDetected(shot, shotIndex);
    // After the session holds the shot: the draw times are copied onto its last shot.
    if (this.controller.drill.isHolster()) {
      HolsterController.getInstance().onHolsterShot(shot.flags);
    }
  }

  /**
   * Checks the raw accelerometer readings for the gangster posture
   */
  @Override
  protected boolean isGangster(int shotIndex) {
    return detector.detectsTrigger(this.rawX, this.rawY, this.rawZ, shotIndex);
  }

  /**
   * @param packet raw sensor packet
   */
  @Override
  public void parsePacket(byte[] packet) {
    // Packets are little-endian: a type byte, an index byte, then six samples of six shorts (gyro
    // Y, X, Z, then accel Y, X, Z), with the tick at byte 74 read absolutely so the position does
    // not move.
    ByteBuffer converter = ByteBuffer.wrap(packet);
    converter.order(ByteOrder.LITTLE_ENDIAN);

    byte packetType = converter.get();
    try {
      if (packetType == 'H' || packetType == 'I') {
        // Every 20th wrong packet restarts the E stream; once the count has passed 20, it also
        // disconnects and the counter starts over.
        if (++packetErrors % 20 == 0) {
          ShooterSettings.getInstance().appendLog("H packets in E Pipe");
          MantisConnector.getInstance().stopStreaming("Wrong packet recovery");
          MantisConnector.getInstance().startEPacketStream();
          if (packetErrors > 20) {
            Analytics.logEvent(
                "H_PACKETS_IN_E_PIPE_FAILED_RECOVERY",
                MantisConnector.getInstance().operationQueue.buildDiagnostics());
            packetErrors = 0;
            MantisConnector.getInstance().disconnect();
          } else {
            Analytics.logEvent(
                "E_PACKETS_IN_H_PIPE", MantisConnector.getInstance().operationQueue.buildDiagnostics());
          }
        }
      } else if (packetType == 'E') {
        packetErrors = 0;

        int tick = converter.get(74) & 0xFF;
        int index = converter.get() & 0xFF;
        PacketDropMonitor.getInstance().recordPacket(index);

        for (int i = 0; i < 6; i++) {
          SensorSample sample = new SensorSample();
          sample.setType("E");
          sample.setGyroY(converter.getShort());
          sample.setGyroX(converter.getShort());
          sample.setGyroZ(converter.getShort());
          sample.setAccelY(converter.getShort());
          sample.setAccelX(converter.getShort());
          sample.setAccelZ(converter.getShort());
          sample.setTick(tick);
          sample.setIndex(index);
          // Each reading goes through detection before the next one is read.
          this.processSample(sample);
        }
        packetErrors = 0;
      } else {
        Log.i("jordan", "Not getting E or H what's the deal?");
      }
    } catch (BufferUnderflowException e) {
      Log.i("jordan", "DataPipeV2: Buffer Underflow");
    }
  }

  @Override
  public void resetState() {
    super.resetState();
    // The base reset runs first, then the E stream is requested again.
    MantisConnector.getInstance().startEPacketStream();
  }
}
