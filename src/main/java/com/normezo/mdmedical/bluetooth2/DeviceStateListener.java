/*
 * Receives adapter, connection, disconnect and authentication events from DeviceManager.
 */
package com.normezo.mdmedical.bluetooth2;

public interface DeviceStateListener {

    void onConnectionChanged(boolean bluetoothSwitchedOn);

    void onDiscoveryResult(boolean bluetoothOff);

    void onAuthenticated();
}
