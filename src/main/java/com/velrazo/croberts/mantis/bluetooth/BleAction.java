/*
 * Holds one pending Bluetooth GATT operation: its kind, its characteristic or descriptor, a label
 * used in logs, and two subscribe flags that the queue reads for descriptor writes.
 */
package com.velrazo.croberts.mantis.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public class BleAction {

    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattDescriptor descriptor;
    /**
     * 1 is a descriptor write, 2 a characteristic write and 3 a read. Any other value makes all
     * three is-checks false.
     */
    private int type;
    private String label = "";
    /**
     * Kept separate from type, so a descriptor write can also be marked as a subscribe of either
     * kind.
     */
    private boolean v2Subscribe = false;
    private boolean subscribe = false;

    /**
     * Leaves the characteristic null. Descriptor writes need one for
     * setCharacteristicNotification, so it must be supplied through setCharacteristic before
     * processing.
     */
    public BleAction(int type, BluetoothGattDescriptor descriptor, String label) {
        this.type = type;
        this.descriptor = descriptor;
        this.label = label;
    }

    public BleAction(int type, BluetoothGattCharacteristic characteristic, String label) {
        this.type = type;
        this.characteristic = characteristic;
        this.label = label;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public BluetoothGattDescriptor getDescriptor() {
        return descriptor;
    }

    public String getLabel() {
        return label;
    }

    public boolean isRead() {
        return type == 3;
    }

    public boolean isSubscribe() {
        return subscribe;
    }

    public boolean isV2Subscribe() {
        return v2Subscribe;
    }

    public boolean isWrite() {
        return type == 2;
    }

    public boolean isDescriptorWrite() {
        return type == 1;
    }

    public void setCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public void setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;
    }

    public void setV2Subscribe(boolean v2Subscribe) {
        this.v2Subscribe = v2Subscribe;
    }
}
