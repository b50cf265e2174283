// Stand-in for Realm (not runnable on a desktop JVM): a query over the objects of one class.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private final RealmStore store;
    private final Class<E> clazz;
    private final List<E> matches;

    @SuppressWarnings("unchecked")
    RealmQuery(RealmStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
        // Objects are listed when the query is made and each condition filters them at once; Realm
        // evaluates the query only when findAll or findFirst runs.
        this.matches = (List<E>) store.snapshot(clazz);
    }

    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    private RealmQuery<E> keep(String fieldName, Object value) {
        matches.removeIf(o -> !same(RealmStore.read(o, fieldName), value));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return keep(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return keep(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Byte value) {
        return keep(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Short value) {
        return keep(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return keep(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return keep(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Float value) {
        return keep(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Double value) {
        return keep(fieldName, value);
    }

    /** Both bounds are inclusive. */
    public RealmQuery<E> between(String fieldName, long from, long to) {
        matches.removeIf(o -> {
            long value = ((Number) RealmStore.read(o, fieldName)).longValue();
            return value < from || value > to;
        });
        return this;
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        // An empty array simply matches nothing here; Realm throws IllegalArgumentException for
        // it.
        List<String> allowed = Arrays.asList(values);
        matches.removeIf(o -> !allowed.contains(RealmStore.read(o, fieldName)));
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(store, matches);
    }

    public E findFirst() {
        return matches.isEmpty() ? null : matches.get(0);
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return findAll().sort(fieldName, sortOrder);
    }
}
