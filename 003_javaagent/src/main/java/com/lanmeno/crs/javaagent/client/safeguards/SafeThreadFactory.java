/*
 * Builds daemon threads for the agent inside the factory's thread group and refuses to create any
 * once the factory has been marked not alive.
 */
package com.lanmeno.crs.javaagent.client.safeguards;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class SafeThreadFactory implements ThreadFactory {

    private final SafeReferenceFactory safeReferenceFactory;
    private static AtomicInteger counter = new AtomicInteger();

    public SafeThreadFactory(SafeReferenceFactory safeReferenceFactory) {
        this.safeReferenceFactory = safeReferenceFactory;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        safeReferenceFactory.ensureIsAlive();

        Thread t = new Thread(safeReferenceFactory.getThreadGroup(), runnable);
        t.setDaemon(true);
        // The counter is static and shared by all instances; %3d pads with spaces to width three,
        // so the 7th thread is named "CRS-ES-  7".
        t.setName(String.format("CRS-ES-%3d", counter.incrementAndGet()));
        return t;
    }
}
