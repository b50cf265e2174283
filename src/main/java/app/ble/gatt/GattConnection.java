/*
 * Declares what one device connection offers. Reads return a ValueResponse carrying bytes, while
 * subscriptions, writes and service discovery return a plain Response whose isSuccess reports the
 * outcome.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

/**
 * One connection to a device: service discovery and lookup, subscriptions, reads, writes and close.
 */
public interface GattConnection {
    BluetoothDevice getDevice();
    boolean isReady();
    boolean close();

    BluetoothGattService findService(String uuid);
    BluetoothGattCharacteristic findCharacteristic(String serviceUuid, String characteristicUuid);

    boolean unsubscribe(BluetoothGattCharacteristic characteristic, ByteObserver callback);
    Response subscribe(BluetoothGattCharacteristic characteristic, final ByteObserver callback);

    ValueResponse readValue(BluetoothGattCharacteristic characteristic);
    Response writeValue(BluetoothGattCharacteristic characteristic, byte[] data);
    Response discoverServices();
}
