package com.normezo.passport.net.tools;

import java.util.List;
import java.util.Set;

/**
 * A map whose keys each hold a list of values, such as a form with a repeated field.
 */
public interface MultiValueMap<K, V> {
    void add(K key, V value);

    List<V> getValues(K key);

    Set<K> keySet();

    boolean isEmpty();
}
