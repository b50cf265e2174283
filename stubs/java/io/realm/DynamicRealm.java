// Stand-in for Realm (not runnable on a desktop JVM): the Realm that a migration works on.
package io.realm;

public class DynamicRealm extends BaseRealm {

    DynamicRealm(RealmStore store) {
        super(store);
    }

    public RealmSchema getSchema() {
        return new RealmSchema(store);
    }
}
