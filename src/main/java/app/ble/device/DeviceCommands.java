/*
 * Sends one-shot commands over a single characteristic and checks the device's reply. Each public
 * method builds a short command array and hands it to sendCommand. sendCommand subscribes a
 * temporary observer, writes the command, waits for the first notification and unsubscribes again,
 * and the caller then matches the reply's leading bytes. The set commands expect 0x10, an echo of
 * the command's first three bytes and a status of 1, while readStatus parses a flag byte into
 * optional values.
 */
package app.ble.device;

import android.bluetooth.BluetoothGattCharacteristic;

import app.ble.gatt.ByteObserver;
import app.ble.gatt.GattConnection;
import app.device.model.VersionInfo;
import app.util.Logger;

/**
 * Sends various generic commands to the device.
 */
public final class DeviceCommands {

	/**
	 * Sends 6 4 0 units and succeeds only if the reply starts 16 6 4 0 1. Extra trailing bytes are
	 * accepted, since only length >= 5 is checked.
	 */
	public static final boolean setUnit(GattConnection gatt, byte units) {
		byte[] response = sendCommand(gatt, new byte[] { 6, 4, 0, units });
		return response != null && response.length >= 5 && response[0] == 16 && response[1] == 6 && response[2] == 4 && response[3] == 0 && response[4] == 1;
	}

	public static final boolean setEnabled(GattConnection gatt, boolean enabled) {
		byte[] response = sendCommand(gatt, new byte[] { 6, 5, 0, (byte) (enabled ? 1 : 0) });
		return response != null && response.length >= 5 && response[0] == 16 && response[1] == 6 && response[2] == 5 && response[3] == 0 && response[4] == 1;
	}

	public static final boolean setPowerMode(GattConnection gatt, byte mode) {
		byte[] response = sendCommand(gatt, new byte[] { 6, 2, 0, mode });
		return response != null && response.length >= 5 && response[0] == 16 && response[1] == 6 && response[2] == 2 && response[3] == 0 && response[4] == 1;
	}

	public static final boolean setVibration(GattConnection gatt, byte mode) {
		byte[] response = sendCommand(gatt, new byte[] { 6, 3, 0, mode });
		return response != null && response.length >= 5 && response[0] == 16 && response[1] == 6 && response[2] == 3 && response[3] == 0 && response[4] == 1;
	}

	/**
	 * The command is always 8 bytes: 3 header bytes plus the raw bytes at offset 3. A raw array
	 * shorter than 5 leaves the tail zero, one longer than 5 makes arraycopy throw
	 * IndexOutOfBoundsException, and a null raw throws NullPointerException.
	 */
	public static final boolean setConfig(GattConnection gatt, byte[] raw) {
		byte[] command = new byte[8];
		command[0] = 6;
		command[1] = 23;
		command[2] = 0;
		System.arraycopy(raw, 0, command, 3, raw.length);
		byte[] response = sendCommand(gatt, command);
		return response != null && response.length >= 5 && response[0] == 16 && response[1] == 6 && response[2] == 23 && response[3] == 0 && response[4] == 1;
	}

	public static final boolean setDisplayOption(GattConnection gatt, byte flags) {
		byte[] response = sendCommand(gatt, new byte[] { 6, 10, 0, flags });
		return response != null && response.length >= 5 && response[0] == 16 && response[1] == 6 && response[2] == 10 && response[3] == 0 && response[4] == 1;
	}

	/**
	 * Prefixes the given bytes with 0x0f, so {1, 2} becomes {0x0f, 1, 2}. Unlike the set commands,
	 * the reply must be exactly the 3 bytes 0x10 8 1.
	 */
	public static final boolean sendExtended(GattConnection gatt, byte[] command) {

		byte[] extended = new byte[command.length + 1];
		extended[0] = 0x0f;
		System.arraycopy(command, 0, extended, 1, command.length);
		byte[] response = sendCommand(gatt, extended);
		return response != null && response.length == 3 && response[0] == 0x10 && response[1] == 8 && response[2] == 1;
	}

	/**
	 * Sends 0x0c up to three times, retrying while the reply is missing or not exactly 6 bytes
	 * starting 0x10 0x0c 0x01. After three misses it returns a VersionInfo of all -1, and any
	 * value the flag byte does not announce also stays -1.
	 */
	public static final VersionInfo readStatus(GattConnection gatt) {
		for (int i = 0; i <3; i++) {
			byte[] response = sendCommand(gatt, new byte[] { 0x0c });

			if (response == null
				|| response.length != 6
				|| response[0] != 0x10
				|| response[1] != 0x0c
				|| response[2] != 0x01) {
				continue;
			}

			int fontCode = -1;
			int fontCodeCurrent = -1;
			int fontCodeTotal = -1;
			// Byte 3 holds the flags and the values start at byte 4. Because the reply is exactly
			// 6 bytes there is room for two values. For example, flags 0x03 with bytes 4 and 5
			// equal to 7 and 9 give fontCode 7 and fontCodeCurrent 9, and fontCodeTotal stays -1
			// because offset 6 equals the length.
			int offset = 4;

			// flag bit 0: one value byte follows
			if ((response[3] & 0x01) == 0x01) {
				fontCode = response[offset++] & 0xFF;
			}
			// flag bit 1: current value, then the total if the response still has a byte for it
			if (((response[3] >> 1) & 0x01) == 0x01) {
				fontCodeCurrent = response[offset++] & 0xff;
				if (response.length > offset) {
					fontCodeTotal = response[offset] & 0xff;
				}
			}
			// The constructor receives current, then total, then fontCode, which is not the order
			// in which they were parsed.
			return new VersionInfo(fontCodeCurrent, fontCodeTotal, fontCode);
		}
		return new VersionInfo(-1, -1, -1);
	}

	/**
	 * Returns the first notification received after the write. It returns null when the
	 * characteristic is missing, subscribing or writing fails, or no reply arrives before
	 * ResponseQueue's timeout.
	 */
	private static final byte[] sendCommand(GattConnection gatt, byte[] command) {

		BluetoothGattCharacteristic characteristic = gatt.findCharacteristic("fee0", "00000003-0000-3512-2118-0009af100700");
		if (characteristic == null) {
			return null;
		}


		// A fresh queue per call means only notifications received while this call is subscribed
		// can be taken as its reply.
		final ResponseQueue<byte[]> responseQueue = new ResponseQueue<>();

		final ByteObserver updatesObserver = new ByteObserver() {
			@Override
			public void onBytes(byte[] update) {
				Logger.logValues(update);
				responseQueue.addResponse(update);
			}
		};

		try {

			// Subscribing before the write ensures that a reply arriving right after the write is
			// not missed. The finally block unsubscribes on every path, including these early
			// returns.
			if (!gatt.subscribe(characteristic, updatesObserver).isSuccess()) {
				return null;
			}
			if (!gatt.writeValue(characteristic, command).isSuccess()) {
				return null;
			}
			byte[] rsp = responseQueue.pollResponse();
			Logger.debug("rsp: " + Logger.bytesToString(rsp));
			return rsp;
		} finally {
			gatt.unsubscribe(characteristic, updatesObserver);
		}
	}
}
