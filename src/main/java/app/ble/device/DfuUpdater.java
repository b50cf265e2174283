/*
 * Loads an image file into memory and runs DfuTransfer with it, reporting progress and the outcome
 * through DfuListener. Error code 4 means the transfer failed, 5 means firmware verification
 * failed, and 2 means an exception was thrown. Once the argument check passes, the connection is
 * closed on every path.
 */
package app.ble.device;

import android.content.Context;

import app.ble.gatt.GattConnection;
import app.device.model.ResourceType;
import app.util.Logger;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Runs the DFU procedure with an image read from a file.
 */
public final class DfuUpdater {

	public interface DfuListener {
		void onProgress(long total, long sent);

		void onFailure(int errorCode);

		void onSuccess();
	}

	/**
	 * Throws IllegalArgumentException for any null argument except type. A null type instead
	 * throws NullPointerException inside the try and is reported as failure 2.
	 */
	public static void performDfu(Context context, GattConnection connection, String filePath, ResourceType type, final DfuListener listener) {
		if (context == null || connection == null || filePath == null || listener == null) {
			throw new IllegalArgumentException();
		}

		try {
			InputStream is = new FileInputStream(filePath);
			byte[] data;
			try {
				data = new byte[is.available()];
				is.read(data);
			} finally {
				is.close();
			}

			if (!DfuTransfer.transferImage(connection, data, type.code, new ProgressCallback() {
				@Override
				public void onProgress(long total, long sent) {
					listener.onProgress(total, (int) sent);
				}
			})) {
				listener.onFailure(4);
			} else if (type == ResourceType.FIRMWARE && !DfuTransfer.verifyImage(connection)) {
				listener.onFailure(5);
			} else {
				listener.onSuccess();
				Logger.info("DFU COMPLETE SUCCESSFULLY");
			}
		} catch (Exception e) {
			e.printStackTrace();
			listener.onFailure(2);
		} finally {
			connection.close();
		}
	}
}
