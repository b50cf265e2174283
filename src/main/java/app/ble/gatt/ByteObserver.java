/*
 * Adapts java.util.Observer so subclasses receive published byte arrays through onBytes.
 */
package app.ble.gatt;

import java.util.Observable;
import java.util.Observer;

public abstract class ByteObserver implements java.util.Observer {
    public abstract void onBytes(byte[] data);

    @Override
    public void update(Observable observable, Object o) {
        // Anything other than a byte array or null throws ClassCastException here.
        onBytes((byte[])o);
    }
}
