/*
 * Callback contract with one method taking an int status and one signalling completion.
 */
package app.ble.gatt;

public interface GattCallback {
    void onStatus(int status);
    void onComplete();
}
