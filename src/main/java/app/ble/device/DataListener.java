/*
 * Callback for raw byte payloads, such as the data notifications that SyncControl forwards.
 */
package app.ble.device;

public interface DataListener {
    void onData(byte[] update);
}
