/*
 * Scan callbacks; all but onScanFailed arrive on BleScanHelper's handler thread.
 */
package com.normezo.mdmedical.bluetooth;

import java.util.List;

public interface BleScanListener {
    void onDevicesUpdated(List<ScannedDevice> devices);
    void onDeviceFound(ScannedDevice device);
    void onScanFailed();
}
