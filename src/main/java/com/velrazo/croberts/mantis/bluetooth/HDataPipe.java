/*
 * Turns 76-byte sensor packets into samples and keeps a rolling history of integrated gyro paths,
 * absolute angles, power and ticks, with every list index-aligned, from which it cuts per-shot
 * traces. parsePacket unpacks twelve samples per packet and hands each to processSample. addSample
 * appends one entry to every per-sample list. advanceIndex first fills the traces of shots whose
 * delay has elapsed, then counts the step and trims the oldest entry once the buffer passes its
 * cap. A shot is matched by comparing its flags with totalSamples, so its trace is cut when the
 * elapsed count equals a fixed delay.
 */
package com.velrazo.croberts.mantis.bluetooth;

import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.archery.ArcheryShotAnalyzer;
import com.velrazo.croberts.mantis.session.DeviceSerial;
import com.velrazo.croberts.mantis.session.Drill;
import com.velrazo.croberts.mantis.session.RecoilShot;
import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.session.Shot;
import com.velrazo.croberts.mantis.util.Analytics;
import com.velrazo.croberts.mantis.util.AppConfig;
import com.velrazo.croberts.mantis.util.Logger;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class HDataPipe extends DataPipe {

    private String tag = "DataPipeH";
    /**
     * One entry per sample, index-aligned with xPath, yPath and the other sample lists; it stores
     * each sample's angleX, which parsePacket sets from the value it computes as yaw.
     */
    protected ArrayList<Float> pitchHistory = new ArrayList<>();
    /**
     * Stores each sample's angleY, which parsePacket sets from the negated pitch value; aligned
     * like pitchHistory.
     */
    protected ArrayList<Float> yawHistory = new ArrayList<>();
    /**
     * Counts header-69 packets since the last valid packet or the last stream restart; unknown
     * headers leave it unchanged.
     */
    private int errorPacketCount = 0;

    private static HDataPipe instance = null;
    /**
     * Creates the shared instance on first use but resets windowSize, maxRange, tolerance and
     * gyroScale on every call, so any other value written to those fields lasts only until the
     * next call.
     */
    public static HDataPipe getHPipe(){
        if(instance==null) {
            instance = new HDataPipe();
        }
        instance.windowSize = 400;
        instance.maxRange = 2000;
        instance.tolerance = 16;
        instance.gyroScale = 0.0025f;
        return instance;
    }

    /**
     * Cuts the recoil-meter trace for a RecoilShot, runs its analysis, then broadcasts and saves
     * the shot; a null shot, a drill that is not a recoil meter, a device without one, or a shot
     * of another type ends the call with no effect.
     */
    private void updateRecoilMeter(Shot shot){
        if(shot == null) return;
        if(controller.drill == null || !controller.drill.isRecoilMeter()) return;
        if(!MantisDevice.getInstance().hasRecoilMeter()) return;
        if(shot instanceof RecoilShot) {
            RecoilShot recoilShot = (RecoilShot) shot;
            // A non-null recoilPitch ends the call, so a shot whose recoil data is already set is
            // not cut and analyzed again by onShotDetected, updateRecoilPositions or
            // stopRecording.
            if(recoilShot.recoilPitch != null) return;
            // Samples since the shot. The slice keeps 75% of a window before the shot plus
            // everything after it. With windowSize 400 and elapsed 1200, start = sampleCount -
            // 1500. With fewer samples buffered the first sample is repeated in front, so the shot
            // stays at the same index; analyzeRecoil reads 200 samples before it.
            int elapsed = totalSamples - recoilShot.flags;
            int start = sampleCount - (elapsed + (int) (windowSize * .75));
            ArrayList<Float> pitchSublist = new ArrayList<>();
            ArrayList<Float> yawSublist = new ArrayList<>();
            ArrayList<Float> anglePitchSublist = new ArrayList<>();
            for(; start < 0; start++) {
                pitchSublist.add(xPath.get(0));
                yawSublist.add(yPath.get(0));
                anglePitchSublist.add(pitchHistory.get(0));
            }
            pitchSublist.addAll(xPath.subList(start, sampleCount));
            yawSublist.addAll(yPath.subList(start, sampleCount));
            anglePitchSublist.addAll(pitchHistory.subList(start, sampleCount));
            recoilShot.analyzeRecoil(pitchSublist, yawSublist, anglePitchSublist, (int) (windowSize * .75));

            Intent intent = new Intent("updateForRecoilMeter");
            LocalBroadcastManager.getInstance(DataController.getInstance().context).sendBroadcast(intent);
            controller.updateShot(shot);
        }
    }

    /**
     * Fills traces for shots whose delay has just elapsed. advanceIndex calls it before
     * incrementing totalSamples, so the comparisons use the count from before the current step,
     * and a shot's flags must equal the target exactly.
     */
    private void updateRecoilPositions(){
        if(settings.isBullseye()) {
            int maxRounds = settings.getMaxRounds();
            int minRounds = settings.getMinRounds();
            int roundCount = maxRounds + minRounds;
            for(Shot shot : controller.session.getShots()) {
                // Bullseye shots are cut minRounds windows after they fire: with windowSize 400
                // and minRounds 1, a shot flagged at 5000 matches when totalSamples is 5400,
                // provided more than 400 samples are buffered.
                int shotSample = totalSamples - windowSize * minRounds;
                if(shot.flags == shotSample && sampleCount > windowSize * minRounds) {
                    Logger.logDebug(tag, "BULLSEYE START " + shot.flags + " == " + shotSample + " && " + sampleCount + " > " + windowSize * minRounds);
                    // The slice holds maxRounds windows before the shot and minRounds after it:
                    // with maxRounds 3 and 2000 samples buffered, start is 2000 - 1600 = 400 and
                    // the shot sits at index 1200.
                    int start = sampleCount - windowSize * roundCount;
                    int shotIndex = windowSize * maxRounds;
                    // With too few samples the slice starts at 0 and the shot keeps its place
                    // minRounds windows from the end: with 1000 buffered, shotIndex is 1000 - 400
                    // = 600.
                    if(start < 0) {
                        shotIndex = sampleCount - windowSize * minRounds;
                        start = 0;
                        Logger.logDebug(tag, "BULLSEYE 0 to " + sampleCount + " [CHANGED TO 0]  shot_index = " + shotIndex);
                    }else{
                        Logger.logDebug(tag, "BULLSEYE " + start + " to " + sampleCount);
                    }
                    ArrayList<Float> pitchSublist = new ArrayList<>(xPath.subList(start, sampleCount));
                    ArrayList<Float> yawSublist = new ArrayList<>(yPath.subList(start, sampleCount));
                    ArrayList<Float> anglePitchSublist = new ArrayList<>(pitchHistory.subList(start, sampleCount));
                    ArrayList<Float> angleYawSublist = new ArrayList<>(yawHistory.subList(start, sampleCount));
                    shot.pitch = pitchSublist;
                    shot.yaw = yawSublist;
                    shot.shotIndex = shotIndex;
                    // With windowSize 400 the hold point is 300 samples and the pull point 60
                    // samples before the shot.
                    shot.holdIndex = shotIndex - ((int) (windowSize * .75));
                    shot.pullIndex = shotIndex - ((int) (windowSize * .15));
                    // Archery shots get both angle traces and run their own analysis; otherwise,
                    // in cant mode, only an average roll near the shot is stored through addZList,
                    // whose -1 bounds make it append nothing.
                    if(AppConfig.isArcheryApp()) {
                        shot.absolutePitch = anglePitchSublist;
                        shot.absoluteRoll = angleYawSublist;
                        shot.analyze();
                    }else if(ShooterSettings.getInstance().isCantModeActive()) {
                        addZList(shot, angleYawSublist, -1, -1);
                    }

                    Intent intent = new Intent("updateForRecoil");
                    LocalBroadcastManager.getInstance(DataController.getInstance().context).sendBroadcast(intent);
                }
            }
        }else{
            for(Shot shot : controller.session.getShots()) {
                // Outside bullseye mode the trace is cut 20 samples after the shot.
                if(shot.flags == this.totalSamples - 20) {
                    // The slice covers 75% of a window before the shot plus the 20 samples since:
                    // with 2000 buffered and windowSize 400, start is 2000 - 300 - 20 = 1680.
                    int start = sampleCount - (int) (windowSize * .75) - 20;
                    ArrayList<Float> pitchSublist = new ArrayList<>();
                    ArrayList<Float> yawSublist = new ArrayList<>();
                    // Zero padding keeps the shot at shot.shotIndex, as buildShot does.
                    for(; start < 0; start++) {
                        pitchSublist.add(.0f);
                        yawSublist.add(.0f);
                    }
                    pitchSublist.addAll(xPath.subList(start, sampleCount));
                    yawSublist.addAll(yPath.subList(start, sampleCount));
                    shot.pitch = pitchSublist;
                    shot.yaw = yawSublist;

                    Intent intent = new Intent("updateForRecoil");
                    LocalBroadcastManager.getInstance(DataController.getInstance().context).sendBroadcast(intent);
                }
            }
        }
        Drill drill = controller.drill;
        if(drill != null && drill.isRecoilMeter()) {
            Shot lastShot = controller.lastShot;
            // The recoil meter gets its trace three windows after the shot, 1200 samples with
            // windowSize 400.
            if(lastShot != null && lastShot.flags == this.totalSamples - windowSize * 3) {
                updateRecoilMeter(lastShot);
            }
        }
    }

    /**
     * Appends one entry to each per-sample list and bumps sampleCount, so index i means the same
     * sample in every list; advanceIndex trims the same set of lists together.
     */
    @Override
    protected void addSample(SensorSample sample){
        // The paths start at zero, so the first sample's gyro rates are never integrated.
        if(this.xPath.size() == 0) {
            this.xPath.add(0.0F);
            this.yPath.add(0.0F);
        }else{
            // Each step adds rate times gyroScale: with gyroScale 0.0025, a gyroX of 40 moves the
            // x path by 0.1.
            float x1 = this.xPath.get(this.xPath.size() - 1) + sample.getGyroX() * gyroScale;
            float y1 = this.yPath.get(this.yPath.size() - 1) + sample.getGyroZ() * gyroScale;
            this.xPath.add(x1);
            this.yPath.add(y1);
        }
        flags.add(sample.getTick());
        magnitudes.add(sample.getPower());
        pitchHistory.add(sample.getAngleX());
        yawHistory.add(sample.getAngleY());
        gyroX.add(sample.getGyroX());
        // The gyroY list receives the Z rate, the axis that drives yPath.
        gyroY.add(sample.getGyroZ());
        timestamps.add(System.currentTimeMillis());
        sampleCount++;
    }

    /**
     * Besides the superclass reset, empties the two angle histories and the tick list.
     */
    @Override
    public void reset(){
        super.reset();
        pitchHistory.clear();
        yawHistory.clear();
        flags.clear();
    }

    @Override
    public void advanceIndex(){
        updateRecoilPositions();
        int roundCount = settings.getMaxRounds() + settings.getMinRounds();
        delayCount++;
        totalSamples++;

        // The cap allows two windows beyond all rounds: with 3 max and 1 min rounds and windowSize
        // 400, up to 6 * 400 = 2400 samples are kept.
        int max = (roundCount + 2) * windowSize;
        // Only one oldest entry is dropped per call, from every per-sample list together, so their
        // indices stay aligned.
        if(sampleCount > max) {
            timestamps.remove(0);
            magnitudes.remove(0);
            gyroX.remove(0);
            gyroY.remove(0);
            flags.remove(0);
            pitchHistory.remove(0);
            yawHistory.remove(0);
            xPath.remove(0);
            yPath.remove(0);
            sampleCount--;
        }
    }

    /**
     * For archery the click delay is measured first; then the recoil meter for the shot held in
     * controller.lastShot is processed before the superclass handles the new detection.
     */
    @Override
    protected void onShotDetected(Shot shot, int index){
        if(AppConfig.isArcheryApp()) {
            computeShotDelay((ArcheryShotAnalyzer) shot, index);
        }
        DataPipe.getInstance().logShotSize("didDetectShot");
        updateRecoilMeter(controller.lastShot);
        super.onShotDetected(shot, index);
    }

    /**
     * Detection uses the absolute angle histories rather than the integrated gyro paths.
     */
    @Override
    protected boolean isGangster(int index){
        return detector.detectsShot(pitchHistory, yawHistory, index);
    }

    /**
     * A valid packet is a header byte, a status byte, six 12-byte groups and a tick byte at offset
     * 74. Each group holds nine bytes with six 12-bit sample values and three bytes with two
     * 12-bit angles, giving two samples per group and twelve per packet.
     */
    @Override
    public void parsePacket(byte[] byteStream){
        if(AppConfig.disabled) return;
        // Packets of any other length are dropped without logging or counting.
        if(byteStream.length != 76) return;
        ByteBuffer wrapped = ByteBuffer.wrap(byteStream);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);
        byte byte0 = wrapped.get();
        try {
            if (byte0 == 72 || byte0 == 73) {

                // An absolute get leaves the read position at 1, so the sequential reads below are
                // unaffected.
                int tick = wrapped.get(74) & 0xFF;
                // The status byte is sign-extended, so values above 127 arrive negative.
                short status = (short) wrapped.get();
                if (controller.activity != null) {
                    controller.activity.sampleCount = status;
                }

                for(int k = 0; k < 6; k+=1) {
                    // each 3 bytes carry two 12-bit values
                    ByteBuffer measurementWrapped = ByteBuffer.allocate(50);
                    for(int i = 0; i < 3; i++) {
                        byte by1 = wrapped.get();
                        byte by2 = wrapped.get();
                        byte by3 = wrapped.get();
                        // The first value is by1 followed by the high nibble of by2, the second
                        // the low nibble of by2 followed by by3, each written as a big-endian
                        // short; bytes AB CD EF give 0x0ABC and 0x0DEF.
                        measurementWrapped.put((byte)((by1 >>> 4) & 0x0F));
                        measurementWrapped.put((byte)(by1 << 4 | (by2 >>> 4 & 0x0F)));
                        measurementWrapped.put((byte)(by2 & 0x0F));
                        measurementWrapped.put(by3);
                    }

                    // The three bytes after the nine carry the two angle values, split the same
                    // way.
                    ByteBuffer iperacketWrapped = ByteBuffer.allocate(20);
                    byte b1 = wrapped.get();
                    byte b2 = wrapped.get();
                    byte b3 = wrapped.get();
                    iperacketWrapped.put((byte)((b1 >>> 4) & 0x0F));
                    iperacketWrapped.put((byte)(b1 << 4 | (b2 >>> 4 & 0x0F)));
                    iperacketWrapped.put((byte)(b2 & 0x0F));
                    iperacketWrapped.put(b3);
                    ((Buffer) iperacketWrapped).flip();

                    // Firmware below 4 spreads the yaw value over 360 degrees, later firmware over
                    // 180.
                    int rawYaw = 180;
                    if(DeviceSerial.getInstance().getFirmwareVersion() < 4){
                        rawYaw = 360;
                    }
                    // The 12-bit values map to 0..rawYaw and 0..360 degrees: with rawYaw 180, a
                    // raw 3071 gives about 135, which the wrap turns into -45 and the negation
                    // into 45.
                    float yaw = (float) iperacketWrapped.getShort() / 4095.0F * (float) rawYaw;
                    float pitch = (float) iperacketWrapped.getShort() / 4095.0F * 360.0F;
                    float pitchValue;
                    // rawYaw/2 is integer division, 90 or 180; values above it drop by rawYaw,
                    // leaving yaw between -rawYaw/2 and rawYaw/2.
                    if (yaw > rawYaw/2) {
                        yaw -= (float) rawYaw;
                    }
                    yaw = -1*yaw;

                    if (pitch > 180.0F) {
                        pitch -= 360.0F;
                    }
                    pitchValue = -1*pitch;

                    boolean isTopMount = settings.isTopMount();
                    boolean isBackwards = settings.isBackwards();
                    boolean isBottomMount = settings.isBottomMount();
                    // Except on X2 and X8 devices, yaw is raised 15 degrees for a forward top
                    // mount or a backwards bottom mount, and lowered 15 for a forward bottom mount
                    // or a backwards top mount.
                    if(!MantisDevice.getInstance().isX2() && !MantisDevice.getInstance().isX8()) {
                        if ((isTopMount && !isBackwards) || (isBottomMount && isBackwards)) {
                            yaw += 15.0F;
                        } else if ((isBottomMount) || (isTopMount && isBackwards)) {
                            yaw -= 15.0F;
                        }
                    }

                    // The display gets one offset per group, six per packet, and only while it
                    // reports ready.
                    if(controller.displayListener != null && controller.displayListener.isReady()){
                        controller.displayListener.onOffset(yaw, pitchValue);
                    }


                    ((Buffer) measurementWrapped).flip();

                    // Both samples of a group carry the same angle pair, status and tick.
                    for (int i = 0; i < 2; i++) {
                        float power = decodeAngle(measurementWrapped.getShort());
                        float gyroX = decodeAngle(measurementWrapped.getShort());
                        float gyroZ = decodeAngle(measurementWrapped.getShort());

                        SensorSample measurement = new SensorSample();
                        measurement.setType("H");
                        measurement.setPower(Math.abs(power));
                        measurement.setGyroX(gyroX);
                        measurement.setGyroZ(gyroZ);
                        // angleX takes the yaw value and angleY the pitch value, which addSample
                        // stores in pitchHistory and yawHistory respectively.
                        measurement.setAngleX(yaw);
                        measurement.setAngleY(pitchValue);
                        measurement.setIndex(status); //This is really the packet index
                        measurement.setTick(tick);
                        processSample(measurement);

                    }
                }

                // Drop tracking, status and timer are reported once per packet, after all twelve
                // samples have gone through processSample.
                PacketDropMonitor.getInstance().recordPacket(status);
                if (controller.displayListener != null) {
                    controller.displayListener.onStatus(status);
                    if(MantisDevice.getInstance().isDfmx()) {
                         controller.displayListener.onTimer(tick);
                    }
                }
                // A valid packet clears the header-69 count, so recovery needs 20 of them with no
                // valid packet in between.
                errorPacketCount = 0;
            } else {
                // On the 20th such packet the stream is stopped and restarted and the count starts
                // again.
                if (byte0 == 69) {
                    errorPacketCount++;
                    if (errorPacketCount == 20) {
                        ShooterSettings.getInstance().appendLog("E packets in H Pipe");
                        Analytics.logEvent("E_PACKETS_IN_H_PIPE", MantisConnector.getInstance().operationQueue.buildDiagnostics());
                        MantisConnector.getInstance().stopStreaming("Wrong packet recovery");
                        MantisConnector.getInstance().startHPacketStream();
                        errorPacketCount = 0;
                    }
                } else {
                    Logger.logDebug(tag, "Unknown packet");
                }
            }
        }catch (BufferUnderflowException bue){
            // A short read ends the packet; samples already passed to processSample are kept.
            setStopReason("H Buffer Underflow");
            Log.i("morgan", "DataPipeV2: Buffer Underflow");
        }
    }

    /**
     * Averages roll values near the shot into a one-element absoluteRoll. Every second sample from
     * 32 before shotIndex up to it is checked; the first in-range value is a fixed reference,
     * later values within 3 of it are summed, and once one has matched, the first value 3 or more
     * away ends the scan. Values 10, 11, 12, 20 give (11 + 12) / 2 = 11.5. With no match,
     * absoluteRoll keeps its old value.
     */
    @Override
    protected void addZList(Shot shot, ArrayList<Float> yList, int start, int end){
        int windowStart = 32;
        if(start != -1 && end != -1) {
            // Valid bounds append that part of yawHistory to the caller's list, changing it; -1
            // for either skips this.
            yList.addAll(yawHistory.subList(start, end));
        }
        Float lastValue = null;
        float val = 0;
        float count = 0;

        // Indices outside the list, such as below 0 for an early shot, are skipped, so fewer
        // values may be checked.
        for(int i = shot.shotIndex - windowStart; i < shot.shotIndex; i += 2){
            if(i >= 0 && i < yList.size()) {
                float currentValue = yList.get(i);
                Log.i(tag, "CANT: " + currentValue);
                if (lastValue != null) {
                    if (Math.abs(lastValue - currentValue) < 3) {
                        val += yList.get(i);
                        count++;
                    }else if(count > 0){
                        break;
                    }
                }else {
                    lastValue = currentValue;
                }
            }
        }
        if(count == 0){
            return;
        }
        shot.absoluteRoll = new ArrayList<>();
        shot.absoluteRoll.add(val / count);
    }

    /**
     * After the superclass reset, asks the connector to restart this pipe's packet stream.
     */
    @Override
    public void resetState(){
        super.resetState();
        MantisConnector.getInstance().startHPacketStream();
    }

    /**
     * Decodes a 12-bit value: a 3-bit exponent above a 9-bit signed mantissa. A non-zero exponent
     * flips mantissa bit 8 and drops by one; the result is the mantissa shifted left by the
     * exponent plus a rounding term. Raw 0x405: exponent 2, mantissa 5 becomes 261 with exponent
     * 1, giving 522 + 0.5 = 522.5. Raw 0x1FF: exponent 0, mantissa -1, result -1.
     */
    float decodeAngle(short raw){
        float Mant1 = 0;

        byte exponent = (byte)(raw >>> 9);
        short mantissa = (short)(raw & 0x1FF);

        // Bit 8 is the sign, so 256..511 become -256..-1.
        if( (mantissa & 256) > 0){
            mantissa -= 512;
        }
        //a non-zero exponent carries an implicit leading bit
        if( exponent > 0 ){
            mantissa = (short)(mantissa ^ 256);
            exponent -= 1;
        }

        //create rounding factor
        if( (256 >>> (9 - exponent) )>0){
            // For a remaining exponent e of at least 1 the term is 2^(e-1) - 0.5, e.g. 1.5 for e =
            // 2; for e = 0 the shift gives 0 and no term is added.
            Mant1 = ( (256 >>> (9 - exponent) ) ) - 0.5f ;
        }else{
            Mant1 = 0 ;
        }
        //shift the mantissa by the exponent and add the rounding factor
        return (mantissa << exponent) + Mant1;
    }

    /**
     * For a recoil-meter drill whose last shot has no recoil data yet, stopping either analyzes
     * that shot or only adds it to the session.
     */
    @Override
    public void stopRecording(){
        if(controller.lastShot != null && controller.drill != null && controller.drill.isRecoilMeter()){
            RecoilShot recoilShot = (RecoilShot) controller.lastShot;
            if(recoilShot.recoilPitch == null) {

                // The shot is analyzed when its index lies in the last half window: with 2000
                // samples and windowSize 400, half is 1800, so shotIndex 1900 is analyzed and 1500
                // is only added.
                double half = sampleCount - (windowSize * .5);
                if(recoilShot.shotIndex > half){
                    updateRecoilMeter(recoilShot);
                }else{
                    controller.session.addShot(recoilShot);
                }
            }
        }

        super.stopRecording();
    }

    /**
     * Sets shot.clicker to index minus an onset position found in magnitudes. The peak is searched
     * over up to two windows before index, stopping 6 short of it; a strict comparison keeps the
     * first of equal peaks, and with no positive value clickIndex stays 0.
     */
    public void computeShotDelay(ArcheryShotAnalyzer shot, int index) {
        int maxIndex;
        float max = 0.0F;
        int startIndex = Math.max(index - (windowSize * 2), 0);
        int clickIndex = 0;
        for (int i = startIndex; i < index - 6; i++) {
            if (magnitudes.get(i) > max) {
                max = magnitudes.get(i);
                clickIndex = i - 1;
            }
        }

        maxIndex = clickIndex;
        // Steps back to the first sample above 0.2 within the 20 before the peak, or from the
        // start of the buffer when the peak is nearer to it.
        for (int i = Math.max(maxIndex - 20, 0); i < maxIndex; i++) {
            if (magnitudes.get(i) > 0.2d) {
                clickIndex = i - 1;
                break;
            }
        }

        // Index 1000 with a peak at 950 gives 949; if 940 is the first above 0.2 in 929..948,
        // clickIndex becomes 939 and clicker 61, otherwise clicker is 51.
        shot.clicker = index - clickIndex;
    }

}
