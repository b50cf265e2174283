/*
 * Turns a BluetoothProfile connection state into its constant's name for log lines.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothProfile;

/**
 * Maps connection states to names for logs.
 */
public final class ConnectionState {
    public static String stateName(int state) {
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothProfile.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
            default:
                // Values outside the four profile states keep their number, so 7 gives
                // "UNKNOWN_STATE(7)" and never null.
                return "UNKNOWN_STATE(" + state + ")";
        }
    }
}
