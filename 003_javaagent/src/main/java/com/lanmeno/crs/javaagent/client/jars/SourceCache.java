package com.lanmeno.crs.javaagent.client.jars;

import com.lanmeno.crs.javaagent.client.safeguards.ReferenceFactory;
import com.lanmeno.crs.javaagent.client.util.LRU;

import java.util.HashSet;
import java.util.Set;

public class SourceCache {

    private final LRU<String> cache;
    private final Set<String> byUrl = new HashSet<>();

    /**
     * byUrl is changed only through the two callbacks handed to the LRU. The reference factory is
     * that of the service the cache serves.
     */
    public SourceCache(ReferenceFactory referenceFactory, int cacheSize) {
        cache = new LRU<>(cacheSize,
                v -> byUrl.add(v),
                v -> byUrl.remove(v)
        );
    }

    /**
     * Synchronized check-then-put. Returns true only the first time a URL is seen while it is
     * still held.
     */
    public synchronized boolean add(String url) {
        if(cache.contains(url)) {
            return false;
        }
        cache.put(url);
        return true;
    }
}
