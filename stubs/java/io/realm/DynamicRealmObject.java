// Stand-in for Realm (not runnable on a desktop JVM): a stored object seen by field name.
package io.realm;

public class DynamicRealmObject {
    private final RealmObject object;

    DynamicRealmObject(RealmObject object) {
        this.object = object;
    }

    public void set(String fieldName, Object value) {
        RealmStore.write(object, fieldName, value);
    }
}
