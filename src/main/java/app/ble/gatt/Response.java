/*
 * Minimal result contract: whether an operation succeeded, with no further detail.
 */
package app.ble.gatt;

public interface Response {
    boolean isSuccess();
}
