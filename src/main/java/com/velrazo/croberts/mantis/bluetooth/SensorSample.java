/*
 * Holds one decoded reading: accelerometer and gyro axes, a power value, two angles, a packet
 * index, a tick and a type label that defaults to A. Parsers fill it through the setters; scale
 * turns raw counts into physical units and rotate remaps axes for the sensor's mounting. Neither
 * touches the angles, index, tick or type.
 */
package com.velrazo.croberts.mantis.bluetooth;

import com.velrazo.croberts.mantis.session.ShooterSettings;
import com.velrazo.croberts.mantis.util.AppConfig;

public class SensorSample {
    private float accelX;
    private float accelY;
    private float accelZ;
    private float gyroX;
    private float gyroY;
    private float gyroZ;
    private float power;
    private int index;
    private String type = "A";
    private int tick;
    private float angleX;
    private float angleY;

    public SensorSample() {
    }

    public float getAngleX() {
        return angleX;
    }

    public float getAngleY() {
        return angleY;
    }

    public float getAccelX() {
        return accelX;
    }

    public float getAccelY() {
        return accelY;
    }

    public float getAccelZ() {
        return accelZ;
    }

    public int getTick() {
        return tick;
    }

    public float getGyroX() {
        return gyroX;
    }

    public float getGyroY() {
        return gyroY;
    }

    public float getGyroZ() {
        return gyroZ;
    }

    public float getPower() {
        return power;
    }

    public int getIndex() {
        return index;
    }

    public String getType() {
        return type;
    }

    /**
     * Multiplies raw counts by range / 32768, with power on the accelerometer scale: an accelRange
     * of 16 turns 16384 into 8, a gyroRange of 2000 turns 16384 into 1000. Each call scales again,
     * so it belongs once per reading, and it does nothing while AppConfig.disabled is set.
     */
    public void scale(float accelRange, float gyroRange) {

        if (AppConfig.disabled) return;

        float gScale = accelRange / 32768.0f;
        float degScale = gyroRange / 32768.0f;

        // apply scaling to shooting power
        power *= gScale;

        // apply scaling to the accelerometer and gyroscope axes
        accelX *= gScale;
        accelY *= gScale;
        accelZ *= gScale;
        gyroX *= degScale;
        gyroY *= degScale;
        gyroZ *= degScale;
    }


    public void setAngleX(float angleX) {
        this.angleX = angleX;
    }

    public void setAngleY(float angleY) {
        this.angleY = angleY;
    }

    public void setAccelX(float accelX) {
        this.accelX = accelX;
    }

    public void setAccelY(float accelY) {
        this.accelY = accelY;
    }

    public void setAccelZ(float accelZ) {
        this.accelZ = accelZ;
    }

    public void setTick(int tick) {
        this.tick = tick;
    }

    public void setGyroX(float gyroX) {
        this.gyroX = gyroX;
    }

    public void setGyroY(float gyroY) {
        this.gyroY = gyroY;
    }

    public void setGyroZ(float gyroZ) {
        this.gyroZ = gyroZ;
    }

    public void setPower(float power) {
        this.power = power;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Remaps axes from the mount settings. The backwards flip of gyroX comes first, so a backwards
     * bottom mount flips gyroX twice and keeps its sign. Bottom, left and right are checked in
     * that order and only the first match applies; left and right swap X with Z, and backwards
     * reverses which accel axis gets negated.
     */
    public void rotate() {

        ShooterSettings settings = ShooterSettings.getInstance();

        if(settings.isBackwards()) {
            gyroX = -gyroX;
        }

        if(settings.isBottomMount()){
            gyroZ = -gyroZ;
            gyroX = -gyroX;
            accelZ = -accelZ;
            accelX = -accelX;
        }else if(settings.isLeftMount()){
            float tempGyroX = gyroX;
            gyroX = -gyroZ;
            gyroZ = tempGyroX;

            float tempAccelX = accelX;
            if(settings.isBackwards()){
                accelX = accelZ;
                accelZ = -tempAccelX;
            }else {
                accelX = -accelZ;
                accelZ = tempAccelX;
            }
        }else if(settings.isRightMount()){
            float tempGyroX = gyroX;
            gyroX = gyroZ;
            gyroZ = -tempGyroX;

            float tempAccelX = accelX;
            if(settings.isBackwards()){
                accelX = -accelZ;
                accelZ = tempAccelX;
            }else {
                accelX = accelZ;
                accelZ = -tempAccelX;
            }
        }
    }
}
