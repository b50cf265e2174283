// Stand-in for Realm (not runnable on a desktop JVM): a Realm over the in-memory store of its
// configuration. Objects are stored as they are (copyToRealm keeps the given instance).
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.io.FileNotFoundException;
import java.lang.reflect.Field;

public class Realm extends BaseRealm {
    private RealmConfiguration configuration;

    private Realm(RealmStore store) {
        super(store);
    }

    /** The library loads its native code here; the in-memory stand-in needs nothing. */
    public static void init(android.content.Context context) {
    }

    /** Opens the store; a store of an older schema version is emptied or refused, as configured. */
    public static Realm getInstance(RealmConfiguration configuration) {
        RealmStore store = RealmStore.get(configuration, true);
        synchronized (store) {
            // Any version difference counts here and gives IllegalStateException; Realm throws
            // RealmMigrationNeededException when a migration is needed.
            if (store.schemaVersion != configuration.schemaVersion) {
                if (!configuration.deleteRealmIfMigrationNeeded) {
                    throw new IllegalStateException("Migration is required: schema version "
                            + store.schemaVersion + " to " + configuration.schemaVersion);
                }
                store.tables.clear();
                store.schemaVersion = configuration.schemaVersion;
            }
        }
        Realm realm = new Realm(store);
        realm.configuration = configuration;
        return realm;
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public static void migrateRealm(RealmConfiguration configuration, RealmMigration migration)
            throws FileNotFoundException {
        RealmStore store = RealmStore.get(configuration, false);
        if (store == null) {
            throw new FileNotFoundException(configuration.name);
        }
        synchronized (store) {
            if (store.schemaVersion < configuration.schemaVersion) {
                migration.migrate(new DynamicRealm(store), store.schemaVersion, configuration.schemaVersion);
                store.schemaVersion = configuration.schemaVersion;
            }
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            // Commits even when execute throws, so partial changes stay; Realm cancels the
            // transaction and rethrows in that case.
            commitTransaction();
        }
    }

    /** Runs the transaction at once, on the calling thread. */
    public void executeTransactionAsync(Transaction transaction) {
        executeTransaction(transaction);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkInTransaction();
        try {
            return store.add(clazz.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz.getName(), e);
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        E object = createObject(clazz);
        RealmStore.write(object, primaryKeyField(clazz), primaryKeyValue);
        return object;
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        checkInTransaction();
        // No primary key check in this stub: an object whose key is already stored is simply
        // added, where Realm throws.
        return store.add(object);
    }

    /** Stores the object, replacing a stored one with the same primary key. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        String key = primaryKeyField(object.getClass());
        for (RealmObject stored : store.snapshot(object.getClass())) {
            if (stored != object && RealmQuery.same(RealmStore.read(stored, key), RealmStore.read(object, key))) {
                store.remove(stored);
            }
        }
        return store.add(object);
    }

    private static String primaryKeyField(Class<?> clazz) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field.getName();
            }
        }
        throw new IllegalArgumentException(clazz.getSimpleName() + " does not have a primary key.");
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}
