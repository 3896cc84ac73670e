/*
 * Wraps an AtomicLong counter whose increments and decrements always take effect. Only while
 * Tweaks.DEBUG_JARLOAD is set, it records the stack of each increment under its key, so that dump
 * can log the keys never decremented. Decrementing a key with no recorded increment logs a debug
 * message but still lowers the count.
 */
package com.lanmeno.crs.javaagent.client.util;

import com.lanmeno.crs.javaagent.client.Tweaks;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class MyAtomicLongDebuggable
{
    private static final Logger logger = Logger.getLogger(MyAtomicLongDebuggable.class);
    /**
     * Keys are compared by identity, and each key holds only its latest stack: incrementing key a
     * twice and decrementing it once leaves the count at 1 but the map empty, so dump shows
     * nothing.
     */
    private final Map<Object, StackTrace> map = Collections.synchronizedMap(new IdentityHashMap<>());
    private final AtomicLong delegate = new AtomicLong();
    private final String name;

    public MyAtomicLongDebuggable(String name) {
        this.name = name;
    }

    public Long incrementAndGet(Object key) {
        if (Tweaks.DEBUG_JARLOAD) {
            StackTrace r = StackTrace.get();
            logger.trace("[%s] incrementAndGet: (%s); stack=(%s)", name, Utils.toStringWithIdentityHash(key), r);
            map.put(key, r);
        }
        return delegate.incrementAndGet();
    }

    public Long decrementAndGet(Object key) {
        if (Tweaks.DEBUG_JARLOAD) {
            StackTrace r = StackTrace.get();
            logger.trace("[%s] decrementAndGet: (%s) => (%s), from: (%s)", name, Utils.toStringWithIdentityHash(key), map.get(key), r);
            if (null == map.remove(key)) {
                logger.debug("[%s] requested not scheduled decrementAndGet: (%s) => (%s), from: (%s)", name, Utils.toStringWithIdentityHash(key), map.get(key), r);
            }
        }
        return delegate.decrementAndGet();
    }

    public Long get() {
        return delegate.get();
    }

    public void dump() {
        if (!Tweaks.DEBUG_JARLOAD) {
            return;
        }
        logger.trace("[%s] MyAtomicLongDebuggable: dump[size=%d]", name, map.size());
        for (Object key : new HashSet<>(map.keySet())) {
            logger.trace("[%s] Not decremented atomic long: (%s) => (%s)", name, Utils.toStringWithIdentityHash(key), map.get(key));
        }
    }
}
