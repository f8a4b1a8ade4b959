/*
 * Static collection helpers for copying, filtering, mapping, keying and merging. A null argument
 * makes each method return null, do nothing, or report empty rather than throw.
 */
package com.ralvadex.cloak.utils;

import com.ralvadex.util.Processor;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CollectionUtil {

    public static <T, R extends Collection<T>> R add(R destination, T[] array) {
        // An empty array also gives null, not the untouched destination; add(list, new String[0])
        // returns null.
        if (destination == null || array == null || array.length <= 0) return null;
        for (T t:array) {
            destination.add(t);
        }
        return destination;
    }

    public static <T, R> List<R> select(Collection<T> collection, Selector<T, R> selector) {
        if (collection == null || selector == null) return null;

        List<R> list = new LinkedList<>();
        for (T x: collection) {
            // The selector both maps and filters, because null results are dropped. The output is
            // a new LinkedList in iteration order.
            R y = selector.select(x);
            if (y != null) {
                list.add(y);
            }
        }

        return list;
    }

    public static <T> List<T> toList(Collection<T> collection) {
        // An identity selector, so the result is a new list of the elements minus nulls; [a, null,
        // b] becomes [a, b].
        return select(collection, new Selector<T, T>() {
            @Override
            public T select(T t) {
                return t;
            }
        });
    }

    public static <T> void process(Collection<T> collection, Processor<T> processor) {
        if (collection == null || processor == null) return;

        for (T t: collection) {
            processor.process(t);
        }
    }

    public static <T, K, V> Map<K, V> toMap(Collection<T> src, Selector<T, K> keySelector, Selector<T, V> valueSelector) {
        if (src == null || keySelector == null || valueSelector == null) return null;

        Map<K, V> map = new HashMap<>();

        for (T t: src) {
            K key = keySelector.select(t);
            V value = valueSelector.select(t);
            // Null keys are skipped but null values are kept. With duplicate keys the later
            // element wins, since HashMap.put replaces the earlier value.
            if (key != null) {
                map.put(key, value);
            }
        }
        return map;

    }

    public static <T> T firstOf(Collection<T> t) {
        if (t == null || t.isEmpty()) return null;

        // "First" means first in the collection's own iteration order, which for a HashSet has no
        // fixed meaning.
        return t.iterator().next();
    }

    /**
     * The elements of additions are appended to target.
     */
    public static <T> void merge(List<T> target, List<T> additions) {
        if (target == null || additions == null) return;
        // Duplicates are kept; nothing is removed or deduplicated.
        target.addAll(additions);
    }

    /**
     * Entries of additions overwrite equal keys in target.
     */
    public static <T, K> void merge(Map<T, K> target, Map<T, K> additions) {
        if (target == null || additions == null) return;
        for (Map.Entry<T, K> entry: additions.entrySet()) {
            target.put(entry.getKey(), entry.getValue());
        }
    }

    public static <T> boolean isEmpty(Collection<T> c) {
        // True for null as well as for a collection of size 0.
        return !(c != null && c.size() > 0);
    }

}
