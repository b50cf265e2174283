/*
 * Publishes byte arrays to registered java.util.Observer instances such as ByteObserver.
 */
package app.ble.gatt;

import java.util.Observable;

public class ByteObservable extends java.util.Observable {
    public void publish(byte[] data) {
        // notifyObservers sends nothing unless the changed flag is set first.
        this.setChanged();
        this.notifyObservers(data);
    }
}
