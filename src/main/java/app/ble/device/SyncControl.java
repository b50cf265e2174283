/*
 * Starts, stops and configures a sync session using a control characteristic and a data
 * characteristic. startSync subscribes to both, writes a start command and waits for the control
 * reply. On success it writes a second command and leaves both subscriptions active, so data
 * notifications keep reaching the DataListener until a control notification with second byte 2
 * removes them. stopSync only writes a stop byte, and setMeasureMode is a separate request that
 * waits for two acknowledgements.
 */
package app.ble.device;

import android.bluetooth.BluetoothGattCharacteristic;

import app.ble.gatt.ByteObserver;
import app.ble.gatt.GattConnection;
import app.device.model.ResultType;
import app.util.Logger;

/**
 * Encapsulates management of the special sync mode on the device.
 */
public final class SyncControl {

	/**
	 * Returns Error if either characteristic is missing or any step fails, and removes every
	 * subscription made so far. Otherwise the subscriptions stay, and the result reports how the
	 * device answered.
	 */
	public static final ResultType startSync(final GattConnection gatt, final DataListener dataListener, byte type,  byte alarm) {
		BluetoothGattCharacteristic control = gatt.findCharacteristic("fee0", "00000001-0000-3512-2118-0009af100700");
		BluetoothGattCharacteristic data = gatt.findCharacteristic("fee0", "00000002-0000-3512-2118-0009af100700");
		if (control != null && data != null) {
			final BluetoothGattCharacteristic finalData = data;
			final BluetoothGattCharacteristic finalControl = control;
			final ByteObserver dataObserver = new ByteObserver() {
				public void onBytes(byte[] update) {
					if (dataListener != null) {
						dataListener.onData(update);
					}
				}
			};
			final ResponseQueue<byte[]> responses = new ResponseQueue<>();
			final ByteObserver controlObserver = new ByteObserver() {
				public void onBytes(byte[] update) {
					Logger.logValues(update);
					// A control notification whose second byte is 2 ends the session. The
					// subscriptions stay active after a successful startSync returns and are removed only here.
					if (update != null && update.length > 1 && update[1] == 2) {
						gatt.unsubscribe(finalControl, this);
						gatt.unsubscribe(finalData, dataObserver);
					} else {
						responses.addResponse(update);
					}

				}
			};
			// Each failure branch undoes exactly the subscriptions already made, so an Error
			// return leaves no observer registered.
			if (!gatt.subscribe(control, controlObserver).isSuccess()) {
				return ResultType.Error;
			} else if (!gatt.subscribe(finalData, dataObserver).isSuccess()) {
				gatt.unsubscribe(finalControl, controlObserver);
				return ResultType.Error;
			} else if (!gatt.writeValue(finalControl, new byte[]{1, type, 50}).isSuccess()) {
				gatt.unsubscribe(finalControl, controlObserver);
				gatt.unsubscribe(finalData, dataObserver);
				return ResultType.Error;
			} else {
				byte[] rsp = responses.pollResponse();
				Logger.debug("rsp: " + Logger.bytesToString(rsp));
				ResultType result;
				// A reply of 16 1 1 starts the session, and opcode 2 is then written. The result
				// is Normal for a 3-byte reply and WithDate when more bytes follow, while a failed
				// write of 2 gives Error.
				if (rsp != null && rsp.length >= 3 && rsp[0] == 16 && rsp[1] == 1 && rsp[2] == 1) {
					result = !gatt.writeValue(finalControl, new byte[]{2}).isSuccess() ? ResultType.Error : (rsp.length == 3 ? ResultType.Normal : ResultType.WithDate);
				} else {
					// A reply of 16 1 8 is reported as OfflineMeasure and, like Normal, keeps both
					// subscriptions. Anything else, including a timeout, gives Error.
					result = rsp != null && rsp.length >= 3 && rsp[0] == 16 && rsp[1] == 1 && rsp[2] == 8 ? ResultType.OfflineMeasure : ResultType.Error;
				}
				if (result == ResultType.Error) {
					gatt.unsubscribe(finalControl, controlObserver);
					gatt.unsubscribe(finalData, dataObserver);
				}
				return result;
			}
		} else {
			return ResultType.Error;
		}
	}

	/**
	 * Writes 0 to the control characteristic without unsubscribing anything. The startSync
	 * observers are removed only when the ending notification arrives.
	 */
	public static final boolean stopSync(GattConnection gatt) {
		BluetoothGattCharacteristic characteristic = gatt.findCharacteristic("fee0", "00000001-0000-3512-2118-0009af100700");
		return characteristic != null && gatt.writeValue(characteristic, new byte[]{0}).isSuccess();
	}

	/**
	 * The labeled block lets each failed step set result and break out, while the finally block
	 * still unsubscribes.
	 */
	public static final boolean setMeasureMode(GattConnection gatt, boolean mode) {
		boolean result;
		done:
		{
			// The flag is inverted: mode true sends 3 0 and mode false sends 3 1.
			int flag = !mode ? 1 : 0;

			BluetoothGattCharacteristic characteristic = gatt.findCharacteristic("fee0", "00000001-0000-3512-2118-0009af100700");
			if (characteristic == null) {
				result = false;
			} else {
				final ResponseQueue<byte[]> responseQueue = new ResponseQueue<>();

				final ByteObserver updatesObserver = new ByteObserver() {
					@Override
					public void onBytes(byte[] update) {
						Logger.logValues(update);
						responseQueue.addResponse(update);
					}
				};

				try {

					if (!gatt.subscribe(characteristic, updatesObserver).isSuccess()) {
						result = false;
						break done;
					}

					if (!gatt.writeValue(characteristic, new byte[]{3, (byte) flag}).isSuccess()) {
						result = false;
						break done;
					}
					// Two replies are expected in order, first 0x10 2 1 and then 0x10 3 1, each
					// with its own 30-second wait. Both must match exactly for the method to
					// return true.
					byte[] rsp = responseQueue.pollResponse();
					Logger.debug("rsp: " + Logger.bytesToString(rsp));
					if (rsp == null || !(rsp.length == 3 && rsp[0] == 0x10 && rsp[1] == 2 && rsp[2] == 1)) {
						result = false;
						break done;
					}

					rsp = responseQueue.pollResponse();
					Logger.debug("rsp: " + Logger.bytesToString(rsp));
					if (rsp == null ||  !(rsp.length == 3 && rsp[0] == 0x10 && rsp[1] == 3 && rsp[2] == 1)) {
						result = false;
						break done;
					}

					result = true;
				} finally {
					gatt.unsubscribe(characteristic, updatesObserver);
				}
			}
		}

		return result;
	}
}
