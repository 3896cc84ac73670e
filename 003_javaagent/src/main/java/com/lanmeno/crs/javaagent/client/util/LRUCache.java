/*
 * A bounded set in access order without callbacks. contains and put are synchronized on the cache.
 * The LinkedHashMap drops its least recently used entry once the size passes capacity and counts
 * each eviction. dump logs the size, capacity and eviction count of every live cache, taken from a
 * weakly held registry.
 */
package com.lanmeno.crs.javaagent.client.util;

import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A set of at most its capacity of items that forgets the least recently used one.
 */
public class LRUCache<T> {

    private static final Logger logger = Logger.getLogger(LRUCache.class);
    private static final Set<LRUCache<?>> caches = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private final int capacity;
    private final Map<T, Boolean> items;
    private long evictions;

    public LRUCache(int capacity) {
        this.capacity = capacity;
        // Access order makes contains refresh an item's recency as well as put.
        this.items = new LinkedHashMap<T, Boolean>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<T, Boolean> eldest) {
                // For example, with capacity 100, the 101st distinct item evicts the eldest entry
                // and evictions becomes 1. A capacity of 0 drops every item right after it is
                // inserted.
                boolean evict = size() > LRUCache.this.capacity;
                if (evict) {
                    evictions++;
                }
                return evict;
            }
        };
        caches.add(this);
    }

    public synchronized boolean contains(T item) {
        return items.get(item) != null;
    }

    public synchronized void put(T item) {
        // Putting an item that is already present only marks it as most recently used.
        items.put(item, Boolean.TRUE);
    }

    /**
     * Logs the size of each cache at debug level.
     */
    public static void dump() {
        // The registry's lock is held because iterating a synchronizedSet requires it.
        synchronized (caches) {
            for (LRUCache<?> cache : caches) {
                synchronized (cache) {
                    logger.debug("LRU cache: size=%d, capacity=%d, evictions=%d", cache.items.size(), cache.capacity, cache.evictions);
                }
            }
        }
    }
}
