/*
 * A bounded set in access order with callbacks. put adds an item and calls onAdd only when the
 * item was not yet present. The LinkedHashMap's eviction hook calls onEvict for the least recently
 * used item once the size passes capacity. contains and put are synchronized on the instance. dump
 * logs the statistics of every live instance, taken from a weakly held registry.
 */
package com.lanmeno.crs.javaagent.client.util;

import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/**
 * A set of at most its capacity of items that forgets the least recently used one, telling the
 * callbacks of each item added and each item evicted.
 */
public class LRU<T> {

    private static final Logger logger = Logger.getLogger(LRU.class);
    /**
     * Weak keys mean that being registered here does not keep an LRU alive.
     */
    private static final Set<LRU<?>> lrus = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private final int capacity;
    private final Consumer<T> onAdd;
    private final Consumer<T> onEvict;
    private final Map<T, Boolean> items;
    private long evictions;

    public LRU(int capacity, Consumer<T> onAdd, Consumer<T> onEvict) {
        this.capacity = capacity;
        this.onAdd = onAdd;
        this.onEvict = onEvict;
        // With access order set to true, both get and put move an item to the end, so the eldest
        // entry is the least recently used one.
        this.items = new LinkedHashMap<T, Boolean>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<T, Boolean> eldest) {
                // Runs after each insertion. For example, with capacity 2, a third new item makes
                // the size 3, so the eldest item is evicted and evictions grows by one.
                if (size() <= LRU.this.capacity) {
                    return false;
                }
                evictions++;
                // Runs inside put and under the LRU's lock, before onAdd is called for the new
                // item.
                LRU.this.onEvict.accept(eldest.getKey());
                return true;
            }
        };
        lrus.add(this);
    }

    public synchronized boolean contains(T item) {
        // get also refreshes the item's recency, so contains counts as a use.
        return items.get(item) != null;
    }

    public synchronized void put(T item) {
        // An item already present only moves to the most recent position; onAdd is not called
        // again.
        if (items.put(item, Boolean.TRUE) == null) {
            onAdd.accept(item);
        }
    }

    /**
     * Logs the size of each LRU at debug level.
     */
    public static void dump() {
        // The registry's lock is held because iterating a synchronizedSet requires it. Each
        // instance's lock is then taken so that its size and eviction count are read together.
        synchronized (lrus) {
            for (LRU<?> lru : lrus) {
                synchronized (lru) {
                    logger.debug("LRU: size=%d, capacity=%d, evictions=%d", lru.items.size(), lru.capacity, lru.evictions);
                }
            }
        }
    }
}
