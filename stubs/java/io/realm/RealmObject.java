// Stand-in for Realm (not runnable on a desktop JVM): base class of the stored model classes.
package io.realm;

public abstract class RealmObject {
    transient RealmStore store;
    transient boolean deleted;

    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        store.remove(this);
    }

    public final boolean isValid() {
        return !deleted;
    }
}
