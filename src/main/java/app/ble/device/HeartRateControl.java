/*
 * Writes heart-rate commands to one characteristic: opcode 22 on its own, or opcode 21 followed by
 * a mode byte and an on/off byte. Both methods return only whether the write succeeded; no reply
 * is read.
 */
package app.ble.device;

import android.bluetooth.BluetoothGattCharacteristic;

import app.ble.gatt.GattConnection;
import app.ble.gatt.Response;

/**
 * Controls the heart rate monitor.
 */
public final class HeartRateControl {

	public enum HeartRateMode {
		SLEEP,
		CONTINUOUS,
		MANUAL;


		/**
		 * The byte sent is the ordinal, so SLEEP, CONTINUOUS and MANUAL map to 0, 1 and 2.
		 * Reordering the constants changes what the device receives.
		 */
		private final byte value = (byte) ordinal();

		public final byte getValue() {
			return this.value;
		}
	}

	public enum ToggleState {
		CLOSE,
		OPEN;


		/**
		 * Also taken from the ordinal, so CLOSE is sent as 0 and OPEN as 1.
		 */
		private final byte value = (byte) ordinal();

		public final byte getValue() {
			return this.value;
		}
	}

	public static final HeartRateControl INSTANCE = new HeartRateControl();

	private HeartRateControl() {
	}


	public static final boolean feedWatchdog(GattConnection gatt) {
		BluetoothGattCharacteristic char2A39 = gatt.findCharacteristic("180D", "2A39");
		if (char2A39 != null) {
			Response response = gatt.writeValue(char2A39, new byte[]{22});
			return response.isSuccess();
		} else {
			return false;
		}
	}

	public static final boolean setHeartRateMode(GattConnection gatt, HeartRateMode hrMode, ToggleState operation) {
		BluetoothGattCharacteristic char2A39 = gatt.findCharacteristic("180D", "2A39");
		if (char2A39 != null) {
			// For example, CONTINUOUS with OPEN writes 21 1 1.
			Response response = gatt.writeValue(char2A39, new byte[]{21, hrMode.getValue(), operation.getValue()});
			return response.isSuccess();
		} else {
			return false;
		}
	}
}
