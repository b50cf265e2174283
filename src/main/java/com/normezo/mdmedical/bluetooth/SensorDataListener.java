/*
 * Receives one list of decoded live samples per packet: ECG with a continuous flag, PPG values, or
 * accelerometer readings.
 */
package com.normezo.mdmedical.bluetooth;

import app.ble.data.AccelerometerData;
import app.ble.data.EcgData;
import app.ble.data.PpgData;

import java.util.List;

public interface SensorDataListener {

    void onSampleData(List<EcgData> eEcgList, boolean isContinuous);

    void onValueData(List<PpgData> ePpgList);

    void onAccelerometerData(List<AccelerometerData> eAccList);
}
