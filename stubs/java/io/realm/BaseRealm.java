// Stand-in for Realm (not runnable on a desktop JVM): the part shared by Realm and DynamicRealm.
package io.realm;

import java.io.Closeable;

public abstract class BaseRealm implements Closeable {
    final RealmStore store;

    BaseRealm(RealmStore store) {
        this.store = store;
    }

    /** Results are read fresh on every query here, so there is nothing to refresh. */
    public void setAutoRefresh(boolean autoRefresh) {
    }

    public void beginTransaction() {
        store.lock.lock();
    }

    public void commitTransaction() {
        store.lock.unlock();
    }

    public boolean isInTransaction() {
        return store.lock.isHeldByCurrentThread();
    }

    /** Ends the transaction; the stand-in stores each change at once, so the changes made stay. */
    public void cancelTransaction() {
        store.lock.unlock();
    }

    /** A transaction belongs to the thread that began it, whichever instance it used. */
    void checkInTransaction() {
        if (!store.lock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    @Override
    public void close() {
    }
}
