/*
 * Runs the device side of an image update over a control characteristic and a data characteristic.
 * transferImage subscribes to control and announces the image length, then waits for an
 * acknowledgement. It streams the image in 20-byte writes to the data characteristic, with a 0
 * written to control every 2000 bytes, and finally sends a CRC16 and waits for its
 * acknowledgement. verifyImage is a separate request-and-reply on the same control characteristic.
 * Every reply is matched as 0x10, the opcode being answered and status 1, and each method
 * unsubscribes its observer in finally.
 */
package app.ble.device;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import app.ble.gatt.ByteObserver;
import app.ble.gatt.GattConnection;
import app.util.Logger;

import java.util.Arrays;

/**
 * Implements the core communication part of the DFU procedure.
 */
public final class DfuTransfer {

	/**
	 * Computes CRC16 of the DFU image.
	 */
	private static int crc16(byte[] data) {
		// Starts at 0xFFFF and, for each byte, swaps the two bytes of crc and mixes in the data
		// byte with shifts by 4, 12 and 5. The & 0xffff masks keep the value 16 bits wide inside a
		// 32-bit int. An empty image yields 0xFFFF.
		int crc = 0xFFFF;
		for (byte aData : data) {
			final int byte_ = aData & 0xFF;
			crc = (crc >>> 8 | crc << 8) & 0xffff;
			crc ^= (byte_);
			crc ^= (crc & 0xff) >> 4;
			crc ^= (crc << 12) & 0xffff;
			crc ^= ((crc & 0xFF) << 5) & 0xffff;
		}
		crc &= 0xffff;
		return crc;

	}

	/**
	 * After the image is transferred, checks device for its success.
	 */
	public static boolean verifyImage(GattConnection connection) {
		// Returns false when the control characteristic is missing, subscribing or writing fails,
		// or no reply of exactly 0x10 5 1 arrives before the queue times out.
		BluetoothGattCharacteristic controlCharacteristic = connection.findCharacteristic("00001530-0000-3512-2118-0009af100700", "00001531-0000-3512-2118-0009af100700");
		if (controlCharacteristic==null) {
			return false;
		}

		final ResponseQueue<byte[]> responseQueue = new ResponseQueue<>();
		ByteObserver updateObserver = new ByteObserver() {
			@Override
			public void onBytes(byte[] update) {
				Logger.logValues(update);
				responseQueue.addResponse(update);
			}
		};

		try {
			// subscribing to updates
			if (!connection.subscribe(controlCharacteristic, updateObserver).isSuccess()) {
				return false;
			}

			// requesting the verification
			if (!connection.writeValue(controlCharacteristic, new byte[] { 5 }).isSuccess()) {
				return false;
			}

			byte[] rsp = responseQueue.pollResponse();
			Logger.debug("rsp: " + Logger.bytesToString(rsp));
			return rsp != null && rsp.length == 3 && rsp[0] == 0x10 && rsp[1] == 5 && rsp[2] == 1;

		} finally {
			connection.unsubscribe(controlCharacteristic, updateObserver);
		}
	}

	/**
	 * Transfers the DFU image.
	 */
	public static boolean transferImage(GattConnection connection, byte[] img, byte type, ProgressCallback callback) {
		// Both characteristics must exist; otherwise nothing is sent.
		BluetoothGattCharacteristic controlCharacteristic = connection.findCharacteristic("00001530-0000-3512-2118-0009af100700", "00001531-0000-3512-2118-0009af100700");
		BluetoothGattCharacteristic dataCharacteristic = connection.findCharacteristic("00001530-0000-3512-2118-0009af100700", "00001532-0000-3512-2118-0009af100700");

		if (controlCharacteristic == null || dataCharacteristic == null) {
			return false;
		}

		final ResponseQueue<byte[]> responseQueue = new ResponseQueue<>();
		ByteObserver updateObserver = new ByteObserver() {
			@Override
			public void onBytes(byte[] update) {
				Logger.logValues(update);
				Log.e("madroid", "data=" + Logger.bytesToString(update));
				responseQueue.addResponse(update);
			}
		};

		try {
			// subscribing to updates
			if (!connection.subscribe(controlCharacteristic, updateObserver).isSuccess()) {
				return false;
			}

			// requesting the file transmission
			int len = img.length;

			// The length is sent as 3 little-endian bytes, so 70000 (0x011170) goes out as 0x70
			// 0x11 0x01. A non-zero type is appended as a fifth byte, while type 0 uses the 4-byte
			// form.
			if (type == 0x00) {
				if (!connection.writeValue(controlCharacteristic, new byte[]{1, (byte) len, (byte) (len >> 8), (byte) (len >> 16)}).isSuccess()) {
					return false;
				}
			} else {
				if (!connection.writeValue(controlCharacteristic, new byte[]{1, (byte) len, (byte) (len >> 8), (byte) (len >> 16), type}).isSuccess()) {
					return false;
				}
			}

			// waiting for the confirmation
			byte[] rsp = responseQueue.pollResponse();
			if (rsp == null || !(rsp.length == 3 && rsp[0] == 0x10 && rsp[1] == 1 && rsp[2] == 1)) {
				return false;
			}

			// preparing data transmission
			boolean res = connection.writeValue(controlCharacteristic, new byte[]{3}).isSuccess();
			if (!res) {
				return false;
			}

			// writing the data
			int count = 0;
			while (count < len) {
				// Chunks are 20 bytes except possibly the last one; for len 45 the bounds are 20,
				// 40 and 45. The callback receives the total and the number of bytes sent so far.
				int right_bound = !((count + 20) < len) ? len : (count + 20);
				res = connection.writeValue(dataCharacteristic, Arrays.copyOfRange(img, count, right_bound)).isSuccess();
				if (!res) {
					return false;
				} else if (callback != null) {
					callback.onProgress(len, right_bound);
				}

				// After each chunk that ends on a multiple of 2000 bytes, a single 0 is written to
				// control. Since 2000 is a multiple of 20, this happens every 100th chunk.
				if (right_bound % 2000 == 0) {
					if (!connection.writeValue(controlCharacteristic, new byte[]{0}).isSuccess()) {
						return false;
					}
				}
				count = right_bound;
			}
			// A final 0 is written only if the image did not end on a 2000-byte boundary, so
			// exactly one such write follows the last chunk. A zero-length image skips both the
			// loop and this write.
			if (count % 2000 > 0) {
				if (!connection.writeValue(controlCharacteristic, new byte[]{0}).isSuccess()) {
					return false;
				}
			}

			// All steps share one queue, so each poll takes the oldest unread notification.
			rsp = responseQueue.pollResponse();
			Logger.debug("rsp: " + Logger.bytesToString(rsp));
			Log.e("madroid", "rsp=" + Logger.bytesToString(rsp));
			if (rsp == null || !(rsp.length == 3 && rsp[0] == 0x10 && rsp[1] == 3 && rsp[2] == 1)) {
				return false;
			}

			// checking the image CRC
			int crc = crc16(img);
			// The CRC is sent low byte first, so 0xABCD goes out as 4, 0xCD, 0xAB.
			res = connection.writeValue(controlCharacteristic, new byte[] { 4, (byte) crc, (byte) (crc >> 8) }).isSuccess();
			if (!res) {
				return false;
			}

			rsp = responseQueue.pollResponse();
			Logger.debug("rsp: " + Logger.bytesToString(rsp));
			Log.e("madroid", "rsp=" + Logger.bytesToString(rsp));
			return rsp != null && rsp.length == 3 && rsp[0] == 0x10 && rsp[1] == 4 && rsp[2] == 1;
		} finally {
			connection.unsubscribe(controlCharacteristic, updateObserver);
		}
	}

}
