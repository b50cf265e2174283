/*
 * Requests a pair of calibration values from the device. checkCalibration subscribes a one-shot
 * observer to a characteristic and writes the single request byte 0x0e to it. The notification
 * that follows is parsed into two integers and passed to the listener. The method returns only
 * whether the write succeeded, and the values arrive later from the notification callback.
 */
package app.ble.device;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import app.ble.gatt.BleUtils;
import app.ble.gatt.ByteObserver;
import app.ble.gatt.GattConnection;
import app.ble.gatt.Response;
import app.util.Logger;

public class AbProfile {

	public interface CalibrationListener {
		void onCalibrated(int a, int b);
	}

	public static boolean checkCalibration(final GattConnection gatt, final CalibrationListener listener){
		final BluetoothGattCharacteristic calibrationCharacteristic = gatt.findCharacteristic("FEE0", "00000003-0000-3512-2118-0009af100700");
		if (calibrationCharacteristic==null) {
			Logger.debug("ECF Characteristic is null");
			return false;
		}

		ByteObserver observer = new ByteObserver() {
			@Override
			public void onBytes(byte[] update) {
				// The observer removes itself on the first notification, so the listener is called
				// at most once per request and any later notification is not seen.
				gatt.unsubscribe(calibrationCharacteristic, this);
				Log.i("ABProfile", "update: "+BleUtils.toHexString(update));
				// A reply is accepted only if it has at least 11 bytes and starts with 0x10 0x0e
				// 0x01. Bytes 3–6 and 7–10 are two little-endian 32-bit values; for example, bytes
				// 3..6 = 01 02 00 00 give a = 0x0201 = 513.
				if (update != null && update.length >= 11 && update[0]==0x10&&update[1]==0x0e&&(update[2]==0x01)){
					int a=(update[3]&0xFF)|((update[4]&0xFF)<<8)|((update[5]&0xFF)<<16)|((update[6]&0xFF)<<24);
					int b=(update[7]&0xFF)|((update[8]&0xFF)<<8)|((update[9]&0xFF)<<16)|((update[10]&0xFF)<<24);
					Log.i("ABProfile", "校验值: "+"A:"+a+", B:"+b);
					listener.onCalibrated(a, b);
				} else {
					// A missing or non-matching reply still calls the listener, with this fixed
					// pair of values.
					listener.onCalibrated(0x06f0, 0x2027);
				}
			}
		};
		Response response = gatt.subscribe(calibrationCharacteristic, observer);
		if (!response.isSuccess()) {
			Log.i("ABProfile", "getABValue: registerNotification failed");
		}
		// If subscribing failed, that is only logged and the write is attempted anyway. If the
		// write fails, the observer is removed so it does not stay registered with nothing to
		// answer.
		boolean res = gatt.writeValue(calibrationCharacteristic, new byte[]{0x0e}).isSuccess();
		if(!res) {
			gatt.unsubscribe(calibrationCharacteristic, observer);
		}
		Log.i("ABProfile", "res: "+res);
		return res;
	}
}
