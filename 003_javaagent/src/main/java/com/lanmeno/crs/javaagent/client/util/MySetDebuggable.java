/*
 * Wraps a thread-safe identity set and, only while Tweaks.DEBUG_JARLOAD is set, keeps the stack of
 * the latest add for each element, so dump can log elements added but not yet removed. Results
 * come from the delegate alone, so the flag never changes what add, remove or size return.
 */
package com.lanmeno.crs.javaagent.client.util;

import com.lanmeno.crs.javaagent.client.Tweaks;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public final class MySetDebuggable<T>
{
    private static final Logger logger = Logger.getLogger(MySetDebuggable.class);
    private final Map<T, StackTrace> map = Collections.synchronizedMap(new IdentityHashMap<>());
    private final Set<T> delegate = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    private final String name;

    public MySetDebuggable(String name) {
        this.name = name;
    }

    public boolean add(T key) {
        if (Tweaks.DEBUG_JARLOAD) {
            StackTrace r = StackTrace.get();
            logger.trace("[%s] add: (%s); stack=(%s)", name, Utils.toStringWithIdentityHash(key), r);
            map.put(key, r);
        }
        return delegate.add(key);
    }

    public boolean remove(T key) {
        if (Tweaks.DEBUG_JARLOAD) {
            StackTrace r = StackTrace.get();
            // Removing the stored stack also logs it, which shows where the element was added; an
            // element that was never recorded logs null.
            logger.trace("[%s] remove: (%s) => (%s), from: (%s)", name, Utils.toStringWithIdentityHash(key), map.remove(key), r);
        }
        return delegate.remove(key);
    }

    public int size() {
        return delegate.size();
    }

    public void dump() {
        if (!Tweaks.DEBUG_JARLOAD) {
            return;
        }
        logger.trace("[%s] MySetDebuggable: dump[size=%d]", name, map.size());
        // Loops over a copy of the keys rather than over the live map view.
        for (T key : new HashSet<>(map.keySet())) {
            logger.trace("[%s] Not removed atomic long: (%s) => (%s)", name, Utils.toStringWithIdentityHash(key), map.get(key));
        }
    }
}
