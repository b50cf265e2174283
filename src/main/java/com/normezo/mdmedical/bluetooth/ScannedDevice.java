/*
 * Holds one discovered device with its advertisement bytes, its RSSI and a timestamp whose unit
 * depends on the caller.
 */
package com.normezo.mdmedical.bluetooth;

import android.bluetooth.BluetoothDevice;

public class ScannedDevice {
    /**
     * name and address are public and filled in by callers after construction; the constructor
     * leaves them null.
     */
    public String address;
    private BluetoothDevice device;
    public String name;
    private byte[] scanRecord;
    private int rssi;
    private long timestamp;

    public ScannedDevice(BluetoothDevice bluetoothDevice, byte[] scanRecord, int rssi, long timestamp) {
        this.device = bluetoothDevice;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
        this.timestamp = timestamp;
    }

    public int getRssi() {
        return rssi;
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }
}
