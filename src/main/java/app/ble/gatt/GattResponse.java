/*
 * Immutable result holding a status code and an optional value, serving as both Response and
 * ValueResponse.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;

import app.util.Logger;

public final class GattResponse implements Response, ValueResponse {
    private final int status;
    private final byte[] value;

    /**
     * Status-only results carry a null value.
     */
    public GattResponse(int status) {
        this(null, status);
    }

    public GattResponse(byte[] value, int status) {
        this.value = value;
        this.status = status;
    }

    @Override
    public byte[] getValue() {
        return value;
    }

    @Override
    public boolean isSuccess() {
        // Success means exactly BluetoothGatt.GATT_SUCCESS; every other code counts as failure.
        return status == BluetoothGatt.GATT_SUCCESS;
    }

    @Override
    public String toString() {
        return "GattResponse{" +
               "response=" + Logger.log(value) +
               ", status=" + GattStatus.statusName(status) +
               '}';
    }
}
