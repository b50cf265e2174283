/*
 * Holds a mode number and two Bluetooth flags, all given to the constructor; no method changes
 * them afterwards. The three state tests each compare the stored mode to one fixed value, and the
 * constructor accepts any int without a range check.
 */
package com.normezo.mdmedical.model;

/**
 * Holds one mode number: 0 lost, 1 connecting, 2 connected; any other value makes all three
 * tests false.
 */
public class ModeState {
    private int mode;
    private boolean bluetoothOn;
    private boolean bluetoothSwitched;

    public ModeState(int mode, boolean bluetoothOn, boolean bluetoothSwitched) {
        this.mode = mode;
        this.bluetoothOn = bluetoothOn;
        this.bluetoothSwitched = bluetoothSwitched;
    }

    public int getMode() {
        return mode;
    }

    public boolean isConnected() {
        return mode == 2;
    }

    public boolean isConnecting() {
        return mode == 1;
    }

    public boolean isLost() {
        return mode == 0;
    }

    public boolean isBluetoothOn() {
        return bluetoothOn;
    }

    public boolean isBluetoothSwitched() {
        return bluetoothSwitched;
    }
}
