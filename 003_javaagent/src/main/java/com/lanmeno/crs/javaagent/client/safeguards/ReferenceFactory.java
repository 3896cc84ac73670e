/*
 * Contract for a pluggable layer that produces references, queues and threads, and runs tasks
 * under its own guard.
 */
package com.lanmeno.crs.javaagent.client.safeguards;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.function.Function;

public interface ReferenceFactory {
    static ReferenceFactory getHardReferenceFactoryInstance() {
        return new HardReferenceFactory();
    }

    /**
     * Returns a builder taking a Runnable. With safeguards on, each call makes a
     * SafeReferenceFactory from true and that Runnable. Otherwise the Runnable is ignored and a
     * new HardReferenceFactory is returned.
     */
    static Function<Runnable, ReferenceFactory> getReferenceFactoryFactory(boolean safeguardsEnabled) {
        return safeguardsEnabled ? (r -> new SafeReferenceFactory(true, r))
                : r -> getHardReferenceFactoryInstance();
    }

    String stats();

    void onShutdown();

    <T> Reference<T> createNewReference(T object);

    <T> BlockingQueue<T> createNewBlockingQueue(int size);

    <T> BlockingQueue<T> createNewBlockingQueue();

    ThreadFactory createThreadFactory();

    void oomSafeRun(Runnable runnable);

    <E extends Throwable> void oomSafeRunThrowing(ThrowingRunnable<E> runnable) throws E;

    void notifyWithException(Throwable t);

    void ensureIsAlive();

    ThreadGroup getThreadGroup();
}
