// Stand-in for Realm (not runnable on a desktop JVM): the objects a query found, in its order.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final RealmStore store;
    private final List<E> objects;

    RealmResults(RealmStore store, List<E> objects) {
        this.store = store;
        this.objects = objects;
    }

    @Override
    public E get(int location) {
        return objects.get(location);
    }

    @Override
    public int size() {
        return objects.size();
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        List<E> sorted = new ArrayList<>(objects);
        Collections.sort(sorted, (a, b) -> {
            int order = ((Comparable<Object>) RealmStore.read(a, fieldName)).compareTo(RealmStore.read(b, fieldName));
            return sortOrder == Sort.ASCENDING ? order : -order;
        });
        return new RealmResults<>(store, sorted);
    }

    public boolean deleteAllFromRealm() {
        // No transaction check here, unlike Realm, which throws IllegalStateException outside a
        // transaction.
        for (E object : objects) {
            store.remove(object);
        }
        boolean deleted = !objects.isEmpty();
        objects.clear();
        return deleted;
    }
}
