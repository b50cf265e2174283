/*
 * Reads and subscribes to one characteristic whose values are wrapped as Battery objects, and
 * writes user settings to a second characteristic. readHistory does a single read.
 * subscribeHistory delivers every later notification to a listener and returns the observer, which
 * the caller must keep in order to unsubscribe. writeSettings and setTrackingMode only write and
 * report whether the writes succeeded; no reply is awaited.
 */
package app.ble.device;

import android.bluetooth.BluetoothGattCharacteristic;

import app.ble.gatt.ByteObserver;
import app.ble.gatt.GattConnection;
import app.ble.gatt.ValueResponse;
import app.device.model.Battery;
import app.device.model.UserData;
import app.util.Logger;

import java.util.Calendar;

/**
 * Encapsulates retrieval of device's historic data.
 */
public final class DeviceHistory {

	public interface HistoryListener {
		void onHistory(Battery battery);
	}

	/**
	 * Returns null when the characteristic is missing, the read fails, or the value is null or
	 * shorter than 2 bytes.
	 */
	public static final Battery readHistory(GattConnection gatt) {

		BluetoothGattCharacteristic characteristic= gatt.findCharacteristic("fee0", "00000006-0000-3512-2118-0009af100700");
		if (characteristic == null) {
			return null;
		} else {
			ValueResponse response = gatt.readValue(characteristic);
			if (!response.isSuccess()) {
				return null;
			} else {
				Logger.debug(Logger.stringOf(response));
				return response.getValue() != null && response.getValue().length > 1 ? new Battery(response.getValue()) : null;
			}
		}
	}

	/**
	 * Returns null if the characteristic is missing or subscribing fails. Otherwise the returned
	 * observer stays subscribed until the caller passes it to unsubscribe. Each notification is
	 * wrapped in a Battery with no length check.
	 */
	public static final ByteObserver subscribeHistory(GattConnection gatt, final HistoryListener listener) {

		BluetoothGattCharacteristic characteristic = gatt.findCharacteristic("fee0", "00000006-0000-3512-2118-0009af100700");
		if (characteristic == null) {
			return null;
		} else {
			ByteObserver observer = new ByteObserver() {
				public void onBytes(byte[] bytes) {
					Logger.logValues(bytes);
					listener.onHistory(new Battery(bytes));
				}
			};
			return !gatt.subscribe(characteristic, observer).isSuccess() ? null : observer;
		}
	}

	/**
	 * Writes two packets in order: a 16-byte profile starting 31 0 0, then a 7-byte packet
	 * starting 64 0 0 that carries uid as 4 little-endian bytes. The second packet is sent only if
	 * the first write succeeds. Multi-byte fields are little-endian and truncated to their width;
	 * for example, height 175 gives bytes 175, 0 and year 1990 (0x07C6) gives 0xC6, 0x07.
	 */
	public static final boolean writeSettings(GattConnection gatt, UserData userData) {
		BluetoothGattCharacteristic characteristic = gatt.findCharacteristic("fee0", "00000008-0000-3512-2118-0009af100700");
		byte[] data = new byte[16];
		data[0] = (byte) 31;
		data[1] = (byte) 0;
		data[2] = (byte) 0;
		data[3] = (byte) userData.birthday.get(Calendar.YEAR);
		data[4] = (byte) (userData.birthday.get(Calendar.YEAR) >> 8);
		// Calendar months count from 0, so adding 1 stores January as 1.
		data[5] = (byte) (userData.birthday.get(Calendar.MONTH) + 1);
		data[6] = (byte) userData.birthday.get(Calendar.DAY_OF_MONTH);
		data[7] = userData.gender.code;
		data[8] = (byte) userData.height;
		data[9] = (byte) (userData.height >> 8);
		data[10] = (byte) userData.weight;
		data[11] = (byte) (userData.weight >> 8);
		data[12] = (byte) userData.goal;
		data[13] = (byte) (userData.goal >> 8);
		data[14] = (byte) (userData.goal >> 16);
		data[15] = (byte) (userData.goal >> 24);
		byte[] data2 = new byte[]{64, 0, 0, (byte) userData.uid, (byte) (userData.uid >> 8), (byte) (userData.uid >> 16), (byte) (userData.uid >> 24)};
		// If the characteristic is missing, nothing is written and false is returned. Both arrays
		// are built before this check, so a null birthday or gender throws first.
		boolean write1 = characteristic != null && gatt.writeValue(characteristic, data).isSuccess() && gatt.writeValue(characteristic, data2).isSuccess();
		return write1;
	}

	public static final boolean setTrackingMode(GattConnection gatt, boolean enabled) {
		BluetoothGattCharacteristic characteristic = gatt.findCharacteristic("fee0", "00000008-0000-3512-2118-0009af100700");
		// Enabled is sent as 1 and disabled as 2, not 0.
		byte[] data1 = new byte[]{32, 0, 0, (byte) (enabled ? 1 : 2)};
		return characteristic != null && gatt.writeValue(characteristic, data1).isSuccess();
	}
}
