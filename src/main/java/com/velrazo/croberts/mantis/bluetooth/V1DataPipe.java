/*
 * Rebuilds six-axis samples from 20-byte packets of eight 16-bit values each, so a run of packets
 * A, B and C carries four samples split across packet boundaries. pendingValues holds the values
 * one packet leaves for the next, and a split sample is emitted only when its predecessor's
 * leftovers are waiting; otherwise the values are skipped. addSample keeps raw accel, a movement
 * magnitude and integrated gyro paths, while advanceIndex cuts bullseye traces and trims the
 * buffer above 500 samples.
 */
package com.velrazo.croberts.mantis.bluetooth;

import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.algorithm.DetectionAlgorithm;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.util.AppConfig;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class V1DataPipe extends DataPipe
{

    public V1DataPipe() {}

    private static V1DataPipe instance = null;
    /**
     * Creates the shared instance and sets its window, range, gyro scale and V1 detector only on
     * the first call; later calls return it unchanged.
     */
    public static V1DataPipe getV1Pipe(){
        if(instance == null) {
            instance = new V1DataPipe();
            instance.windowSize = 100;
            instance.maxRange = 2000;
            instance.gyroScale = 0.01f;
            instance.detector = DetectionAlgorithm.getByType("V1");
        }

        return instance;
    }


    // V1 specific properties
    private ArrayList<Float> pendingValues = new ArrayList<>();
    private ArrayList<Float> pendingAccelValues = new ArrayList<>();

    // BLE does not guarantee we will get packets A, B, C in order or we will get them all.
    // Example: packets could come in the order A B B A C A C B C B A
    // In this case we accumulate and send when conditions are met.

//V1 specific

    private void updateRecoilMarks(){
        // In bullseye mode, a shot whose flags equal totalSamples - 100, one window after it
        // fired, gets the last 400 samples as its trace, provided more than 400 are buffered.
        if (this.settings.isBullseye()) {

            ArrayList<Shot> shots = controller.session.getShots();
            for (Shot shot : shots) {
                if (shot.flags == totalSamples - 100) {
                    if (sampleCount > 400) {
                        ArrayList<Float> pitchSublist = new ArrayList(this.xPath.subList(this.sampleCount - 400, this.sampleCount));
                        ArrayList<Float> yawSublist = new ArrayList(this.yPath.subList(this.sampleCount - 400, this.sampleCount));
                        shot.pitch = pitchSublist;
                        shot.yaw = yawSublist;
                        // The shot, 100 samples back, sits at index 300 of the 400-sample slice;
                        // with windowSize 100 the hold and pull points are 75 and 15 samples
                        // before it.
                        shot.shotIndex = 300;
                        shot.holdIndex = shot.shotIndex - ((int) (windowSize * .75));
                        shot.pullIndex = shot.shotIndex - ((int) (windowSize * .15));

                        Intent intent = new Intent("updateForRecoil");
                        LocalBroadcastManager.getInstance(DataController.getInstance().context).sendBroadcast(intent);
                    }

                }
            }
        }
    }

    //V1 specific
    @Override
    public void addSample(SensorSample sample) {
        // Raw accelerometer values are kept alongside the derived lists; advanceIndex trims all of
        // them together.
        rawX.add(sample.getAccelX());
        rawY.add(sample.getAccelY());
        rawZ.add(sample.getAccelZ());
        timestamps.add(System.currentTimeMillis());

        // The magnitude is the summed absolute change from the previous reading: (100, 0, -50)
        // then (103, -2, -50) gives 3 + 2 + 0 = 5.
        float diffX = sample.getAccelX() - lastX;
        float diffY = sample.getAccelY() - lastY;
        float diffZ= sample.getAccelZ() - lastZ;
        // An unchanged reading calls onStill; any change resets stillCount.
        if (diffX == 0 && diffY == 0 && diffZ == 0) {
            onStill();
        } else {
            stillCount = 0;
        }
        magnitudes.add(Math.abs(diffX) + Math.abs(diffY) + Math.abs(diffZ));
        lastX = sample.getAccelX();
        lastY = sample.getAccelY();
        lastZ = sample.getAccelZ();

        // Gyro rates integrate into three paths, X into xPath, Z into yPath and Y into zPath; the
        // first sample sets all three to zero.
        if (this.xPath.size() == 0) {
            this.xPath.add(0.0F);
            this.yPath.add(0.0F);
            this.zPath.add(0.0F);
        } else {
            float x1 = (float) this.xPath.get(this.xPath.size() - 1) + sample.getGyroX() * gyroScale;
            float y1 = (float) this.yPath.get(this.yPath.size() - 1) + sample.getGyroZ() * gyroScale;
            float z1 = (float) this.zPath.get(this.zPath.size() - 1) + sample.getGyroY() * gyroScale;
            this.xPath.add(x1);
            this.yPath.add(y1);
            this.zPath.add(z1);
        }

        sampleCount++;
    }


    @Override
    protected void advanceIndex() {
        updateRecoilMarks();

        this.delayCount++;
        this.totalSamples++;
        // Above 500 buffered samples, one oldest entry is removed from every list per call,
        // keeping indices aligned.
        if (this.sampleCount > 500) {
            this.xPath.remove(0);
            this.yPath.remove(0);
            this.zPath.remove(0);
            this.timestamps.remove(0);
            this.rawX.remove(0);
            this.rawY.remove(0);
            this.rawZ.remove(0);
            this.magnitudes.remove(0);
            this.sampleCount--;
        }
    }

    /**
     * Byte 0 is the packet type, byte 1 a version, bytes 2-17 eight little-endian shorts and, for
     * packets A, B and C, bytes 18-19 the status.
     */
    @Override
    public void parsePacket(byte[] byteStream) {
        if (AppConfig.disabled) return;
        // Packets of any other length are ignored.
        if (byteStream.length != 20) return;


        ByteBuffer wrapped = ByteBuffer.wrap(byteStream);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);
        byte byte0 = wrapped.get();
        byte packetVersion = 0;
        short status = 0 ;

        try {
            packetVersion = wrapped.get();
            // Packet A: the first six shorts form a complete sample, the last two start the next
            // one.
            if (byte0 == 65) {
                // this is packet A
                pendingValues = new ArrayList<>();

                // Each packet A sets gyroScale back to 0.01.
                gyroScale = 0.01F;

                SensorSample measurement = new SensorSample();
                measurement.setType("A");
                measurement.setAccelX(wrapped.getShort());
                measurement.setAccelY(wrapped.getShort());
                measurement.setAccelZ(wrapped.getShort());
                measurement.setGyroX(wrapped.getShort());
                measurement.setGyroY(wrapped.getShort());
                measurement.setGyroZ(wrapped.getShort());
                processSample(measurement);

                pendingValues.add((float) wrapped.getShort());
                pendingValues.add((float) wrapped.getShort());

            } else if (byte0 == 66) {
                // packet B
                if (packetVersion == 1) {
                    // Version 1 packets select a 2000 range, others 500.
                    this.maxRange = 2000.0F;
                } else {
                    this.maxRange = 500.0F;
                }

                // Two pending values mean packet A came just before, so its two plus the first
                // four here make a sample; after anything else the four are read only to move past
                // them.
                if(pendingValues.size() == 2) {
                    // we can send
                    SensorSample measurement = new SensorSample();
                    measurement.setType("B");
                    measurement.setAccelX(pendingValues.get(0));
                    measurement.setAccelY(pendingValues.get(1));
                    measurement.setAccelZ(wrapped.getShort());
                    measurement.setGyroX(wrapped.getShort());
                    measurement.setGyroY(wrapped.getShort());
                    measurement.setGyroZ(wrapped.getShort());
                    processSample(measurement);

                }else{
                    // we cant send yet unless we give an incomplete packet, so do nothing and add this one
                    wrapped.getShort(); //accelZ
                    wrapped.getShort(); //gyroX
                    wrapped.getShort(); //gyroY
                    wrapped.getShort(); //gyroZ
                }

                // The last four shorts replace whatever was pending, leaving accel and gyroX
                // values for packet C.
                pendingValues = new ArrayList<>();
                pendingValues.add((float) wrapped.getShort());
                pendingValues.add((float) wrapped.getShort());
                pendingValues.add((float) wrapped.getShort());
                pendingValues.add((float) wrapped.getShort());


            } else if (byte0 == 67) {
                // Four pending values mean packet B came just before; its four plus the first two
                // here complete a sample.
                if (pendingValues.size() == 4) {
                    // we have prev a and b
                    SensorSample measurement = new SensorSample();
                    measurement.setType("C");
                    measurement.setAccelX(pendingValues.get(0));
                    measurement.setAccelY(pendingValues.get(1));
                    measurement.setAccelZ(pendingValues.get(2));
                    measurement.setGyroX(pendingValues.get(3));
                    measurement.setGyroY(wrapped.getShort());
                    measurement.setGyroZ(wrapped.getShort());
                    processSample(measurement);
                }else {
                    // incomplete so do nothing - take c vals and add to list
                    wrapped.getShort(); //gyroY
                    wrapped.getShort(); //gyroZ
                }
                // Packet C leaves nothing pending; its last six shorts form a full sample, so a
                // complete A, B, C run yields four samples.
                pendingValues = new ArrayList<>();

                // packet C
                SensorSample measurement = new SensorSample();
                measurement.setType("C");
                measurement.setAccelX((float)wrapped.getShort());
                measurement.setAccelY((float)wrapped.getShort());
                measurement.setAccelZ((float)wrapped.getShort());
                measurement.setGyroX((float)wrapped.getShort());
                measurement.setGyroY((float)wrapped.getShort());
                measurement.setGyroZ((float)wrapped.getShort());
                processSample(measurement);

            } else if(byte0 == 68) {
                // serial number
                byte[] serial = new byte[14];
                // Header 68 carries a serial number in bytes 2-15, decoded as UTF-8.
                for (int i = 2; i < 16; i++) {
                    serial[i-2] = byteStream[i];
                }
                ShooterSettings.getInstance().setSerialNumber(new String(serial, Charset.forName("UTF-8")));
            }

            // For A, B and C all eight shorts have been read by now, so this reads bytes 18-19.
            status = wrapped.getShort();
            PacketDropMonitor.getInstance().recordPacket(status);
        } catch (BufferUnderflowException bue){
            // A short read is only logged; samples already processed from the packet stay.
            Log.i("morgan" , "DataPipeV1: Buffer Underflow");
        }

    }

    @Override
    public void resetState(){
        super.resetState();
        pendingAccelValues = new ArrayList<>();
    }
}
