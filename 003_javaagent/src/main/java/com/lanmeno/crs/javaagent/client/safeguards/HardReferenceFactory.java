/*
 * Plain ReferenceFactory. Its references are strong HardReference wrappers and its queues are
 * ordinary LinkedBlockingDeque instances. The run methods just call the task, and the lifecycle
 * hooks do nothing.
 */
package com.lanmeno.crs.javaagent.client.safeguards;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class HardReferenceFactory implements ReferenceFactory {
    /**
     * Static, so threads from every instance of this factory share one group.
     */
    static final ThreadGroup threadGroup = new ThreadGroup("CRS-agent");

    @Override
    public String stats() {
        // No statistics exist here; calling this always throws.
        throw new RuntimeException("should not reach here");
    }

    @Override
    public void onShutdown() {

    }

    private final AtomicInteger counter = new AtomicInteger();

    @Override
    public <T> Reference<T> createNewReference(T object) {
        return new HardReference<T>(object);
    }

    @Override
    public <T> BlockingQueue<T> createNewBlockingQueue(int size) {
        return new LinkedBlockingDeque<T>(size);
    }

    @Override
    public <T> BlockingQueue<T> createNewBlockingQueue() {
        return new LinkedBlockingDeque<T>();
    }

    @Override
    public ThreadFactory createThreadFactory() {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // %3d pads the count to three characters, so the seventh thread is named "CRS-ES-
                // 7". The counter belongs to each factory instance.
                return new Thread(threadGroup, r, String.format("CRS-ES-%3d", counter.incrementAndGet()));
            }
        };
    }

    @Override
    public void oomSafeRun(Runnable runnable) {
        runnable.run();
    }

    @Override
    public <E extends Throwable> void oomSafeRunThrowing(ThrowingRunnable<E> runnable) throws E {
        runnable.run();
    }

    @Override
    public void notifyWithException(Throwable t) {

    }

    @Override
    public void ensureIsAlive() {

    }

    @Override
    public ThreadGroup getThreadGroup() {
        return threadGroup;
    }
}
