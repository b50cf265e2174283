/*
 * Writes the given date and time as one 11-byte packet to a time characteristic and returns
 * whether the write succeeded. It returns false without writing if the connection is not ready.
 */
package app.ble.device;

import android.bluetooth.BluetoothGattCharacteristic;

import app.ble.gatt.BleUtils;
import app.ble.gatt.GattConnection;
import app.ble.gatt.Response;

import java.util.Calendar;

/**
 * Synchronizes current date and time with the device.
 */
public final class TimeSync {

	public static final boolean syncTime(GattConnection gatt, Calendar date) {
		if (!gatt.isReady()) {
			return false;
		}
		BluetoothGattCharacteristic char2A2B = gatt.findCharacteristic("FEE0", "2A2B");
		short year = (short) date.get(Calendar.YEAR);
		byte month = (byte) (date.get(Calendar.MONTH) + 1);
		byte day = (byte) date.get(Calendar.DAY_OF_MONTH);
		byte hours = (byte) date.get(Calendar.HOUR_OF_DAY);
		byte minutes = (byte) date.get(Calendar.MINUTE);
		byte seconds = (byte) date.get(Calendar.SECOND);
		// The time zone is reduced to a single byte through TimezoneKey.
		byte timeZone = (byte) TimezoneKey.getTimezoneKey(date.getTimeZone());
		byte[] yearBytes = new byte[2];
		BleUtils.putShort(yearBytes, 0, year);
		byte weekDay = (byte)(date.get(Calendar.DAY_OF_WEEK) - 1);
		// Layout: two year bytes from BleUtils.putShort, then month 1–12, day, hour, minute,
		// second, weekday, two zero bytes and the time-zone byte. DAY_OF_WEEK runs from 1 (Sunday)
		// to 7, so weekday goes from 0 for Sunday to 6 for Saturday.
		byte[] dateCommand = new byte[]{yearBytes[0], yearBytes[1], month, day, hours, minutes, seconds, weekDay, 0, 0, timeZone};
		Response response = gatt.writeValue(char2A2B, dateCommand);
		return response.isSuccess();
	}
}
