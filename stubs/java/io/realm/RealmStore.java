// Stand-in for Realm (not runnable on a desktop JVM): the in-memory content of one named Realm,
// kept for the life of the process: a schema version and one list of objects per model class.
package io.realm;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();

    final ReentrantLock lock = new ReentrantLock();
    final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    long schemaVersion;

    static synchronized RealmStore get(RealmConfiguration config, boolean create) {
        RealmStore store = STORES.get(config.name);
        if (store == null && create) {
            store = new RealmStore();
            // The schema version is taken from the config only when the store is first made, and a
            // later config with another version gets the same store unchanged, unlike Realm, which
            // checks the version when it opens a Realm.
            store.schemaVersion = config.schemaVersion;
            STORES.put(config.name, store);
        }
        return store;
    }

    synchronized List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(clazz, table);
        }
        return table;
    }

    synchronized <E extends RealmObject> E add(E object) {
        if (object.store != this) {
            object.store = this;
            table(object.getClass()).add(object);
        }
        return object;
    }

    synchronized void remove(RealmObject object) {
        table(object.getClass()).remove(object);
        object.store = null;
        object.deleted = true;
    }

    synchronized List<RealmObject> snapshot(Class<?> clazz) {
        return new ArrayList<>(table(clazz));
    }

    static Object read(Object object, String fieldName) {
        try {
            return field(object, fieldName).get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(fieldName, e);
        }
    }

    /** Sets a field, converting a number to the field's numeric type (and null to 0) as Realm does. */
    static void write(Object object, String fieldName, Object value) {
        try {
            Field field = field(object, fieldName);
            Class<?> type = field.getType();
            if (value == null && type.isPrimitive()) {
                value = Array.get(Array.newInstance(type, 1), 0);
            } else if (value instanceof Number) {
                Number number = (Number) value;
                if (type == long.class || type == Long.class) value = number.longValue();
                else if (type == int.class || type == Integer.class) value = number.intValue();
                else if (type == double.class || type == Double.class) value = number.doubleValue();
                else if (type == float.class || type == Float.class) value = number.floatValue();
            }
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(fieldName, e);
        }
    }

    private static Field field(Object object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("Invalid field name: '" + fieldName + "'", e);
        }
    }
}
