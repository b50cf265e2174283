package app.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

/**
 * One connection to a device: service lookup, subscriptions, reads, writes and disconnect.
 */
public interface GattConnection {
    BluetoothDevice getDevice();
    boolean isReady();
    boolean isConnected();

    BluetoothGattService findService(String uuid);
    BluetoothGattCharacteristic findCharacteristic(String serviceUuid, String characteristicUuid);

    boolean unsubscribe(BluetoothGattCharacteristic characteristic, ByteObserver callback);
    Response subscribe(BluetoothGattCharacteristic characteristic, final ByteObserver callback);

    ValueResponse readValue(BluetoothGattCharacteristic characteristic);
    Response writeValue(BluetoothGattCharacteristic characteristic, byte[] data);
    Response disconnect();
}
