/*
 * Reads fixed characteristics of one service by short UUID. Two readers return the raw bytes and
 * the two revision readers return a String. Every reader returns null when the characteristic is
 * absent or the read fails.
 */
package app.ble.device;

import android.bluetooth.BluetoothGattCharacteristic;

import app.ble.gatt.GattConnection;
import app.ble.gatt.ValueResponse;

public final class DeviceInfo {

	public static byte[] readSystemId(GattConnection connection) {
		return readCharacteristic(connection, "2a23");
	}

	public static String readHardwareRevision(GattConnection connection) {
		byte[] hwVersion = readCharacteristic(connection, "2a27");
		// new String decodes with the platform default charset, which on Android is UTF-8.
		return hwVersion == null ? null : new String(hwVersion);
	}

	public static String readSoftwareRevision(GattConnection connection) {
		byte[] swVersion = readCharacteristic(connection, "2a28");
		return swVersion == null ? null : new String(swVersion);
	}

	public static byte[] readPnpId(GattConnection connection) {
		return readCharacteristic(connection, "2a50");
	}

	/**
	 * Looks up charUuid only within the "180a" service.
	 */
	private static byte[] readCharacteristic(GattConnection connection, String charUuid) {
		BluetoothGattCharacteristic characteristic = connection.findCharacteristic("180a", charUuid);
		if (characteristic == null) {
			return null;
		}
		ValueResponse response = connection.readValue(characteristic);
		return response.isSuccess() ? response.getValue() : null;
	}

}
