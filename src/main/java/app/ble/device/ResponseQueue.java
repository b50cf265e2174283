/*
 * Unbounded blocking queue that passes notification payloads from observer callbacks to a waiting
 * caller. It logs a warning whenever more than one reply is pending.
 */
package app.ble.device;

import app.util.Logger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class ResponseQueue<T> extends LinkedBlockingQueue<T>{

	public T pollResponse() {
		try {
			// Waits up to 30 seconds and returns null on timeout. On interrupt it restores the
			// thread's interrupt flag and also returns null.
			T response = poll(30L, TimeUnit.SECONDS);
			if (!isEmpty()) {
				Logger.log(Logger.TAG, "QUEUE SIZE: " + size(), 0, 'w');
			}
			return response;
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
			return null;
		}
	}

	public void addResponse(T response) {
		if (!isEmpty()) {
			Logger.log(Logger.TAG, "QUEUE SIZE: " + size(), 0, 'w');
		}
		// offer always succeeds on an unbounded LinkedBlockingQueue, but it throws
		// NullPointerException for a null element.
		offer(response);
	}
}
