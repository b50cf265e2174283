/*
 * Extends Response with the bytes an operation returned, such as a read.
 */
package app.ble.gatt;

public interface ValueResponse extends Response {
    byte[] getValue();
}
