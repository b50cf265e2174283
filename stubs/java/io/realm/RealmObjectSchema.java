// Stand-in for Realm (not runnable on a desktop JVM): one class of a Realm during a migration.
// Stored objects are Java objects that already hold every field of their class: adding a field
// gives it the default value in each of them.
package io.realm;

import java.util.List;
import java.util.Map;

public class RealmObjectSchema {
    private final RealmStore store;
    private final String className;

    RealmObjectSchema(RealmStore store, String className) {
        this.store = store;
        this.className = className;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        return transform(obj -> obj.set(fieldName, null));
    }

    public RealmObjectSchema transform(Function function) {
        for (Map.Entry<Class<?>, List<RealmObject>> table : store.tables.entrySet()) {
            if (table.getKey().getSimpleName().equals(className)) {
                for (RealmObject object : table.getValue()) {
                    function.apply(new DynamicRealmObject(object));
                }
            }
        }
        return this;
    }

    public interface Function {
        void apply(DynamicRealmObject obj);
    }
}
