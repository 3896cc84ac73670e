/*
 * Hands out OOM-guarded wrappers (references, blocking queues, proxy sets, threads), each bound to
 * this factory and its single alive flag, so that once an OutOfMemoryError is seen the agent stops
 * allocating. The creation methods for references, queues and sets first call ensureIsAlive, which
 * throws InsufficientMemoryException once the flag has been cleared. The flag is cleared when
 * oomSafeRun catches an OOM, when notifyWithException receives one (including from threads of the
 * agent's thread group), or when a wrapper reports a missing object through
 * onReferenceNotAliveCallback. The callback runs in the first and last of these paths. With debug
 * on, live references and objects are kept in weak sets and dumped at shutdown.
 */
package com.lanmeno.crs.javaagent.client.safeguards;

import com.lanmeno.crs.javaagent.client.Tweaks;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Idea: OOM for any thread of JVM prevents Agent (same JVM process) from reliable working
 *
 * SafeReferenceFactory creates wrappers over references to objects, which prevent Agent from working,
 * since any reference have a chance to fail in case of insufficient memory.
 *
 * When SafeReferenceFactory fails:
 * * isAlive is set to false -- from allocation
 * * callback.run() -- when dead reference has been seen
 */
public class SafeReferenceFactory implements ReferenceFactory {

    /**
     * Debug-only registry of references not yet released; weak keys let a collected reference drop
     * out without an explicit release, and the synchronized wrapper allows access from several
     * threads.
     */
    private Set<Reference<?>> allAliveRefs = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Reference<?>, Boolean>()));

    /**
     * Debug-only, weakly held set of the objects passed to createNewReference plus the values of
     * their public fields, so its size at shutdown counts those still reachable.
     */
    private Set<Object> allAliveChildrenObjects = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Object, Boolean>()));
    /**
     * True only when both the global debug tweak and the constructor's enabled argument are set;
     * it gates all tracking and the shutdown dump.
     */
    private final boolean DEBUG;
    private final Runnable callback;

    /**
     * Shared by every wrapper this factory creates; starts true, is cleared by each OOM path, and
     * is set back only by rethrowIfFirst.
     */
    private final AtomicBoolean isAlive = new AtomicBoolean(true);

    /**
     * Cap on lines printed per section of the shutdown dump; a value of zero would remove the cap.
     */
    private final int limitRefDump = 999999;

    private final ThreadGroup threadGroup;

    /**
     * The counters are static, so they add up across every factory instance in the JVM; stats()
     * reports them.
     */
    static AtomicInteger preemptivelyThrownInsufficientMemory = new AtomicInteger();
    static AtomicInteger getOnReleasedObject = new AtomicInteger();
    static AtomicInteger onTheFlyClearedReferences = new AtomicInteger();
    static AtomicInteger amountOfRegisteredOOMErrors = new AtomicInteger();
    /**
     * Both snapshots are taken when the class loads; onFirstHitMemStats is overwritten each time a
     * wrapper reports a missing object.
     */
    static String onStartMemStats = memStats();
    static String onFirstHitMemStats = memStats();

    public SafeReferenceFactory(boolean enabled, Runnable callback) {
        this.callback = callback;
        DEBUG = Tweaks.DEBUG_SAFEGUARDS && enabled;

        // SafeThreadFactory puts its threads in this group, so an uncaught OutOfMemoryError in any
        // of them clears the alive flag; other throwables are ignored by notifyWithException.
        threadGroup = new ThreadGroup("CRS-agent") {
            public void uncaughtException(Thread t, Throwable e) {
                notifyWithException(e);
            }
        };
    }

    private static String memStats() {
        return String.format("maxMemory=%d, freeMemory=%d, totalMemory=%d",
             Runtime.getRuntime().maxMemory(), Runtime.getRuntime().freeMemory(), Runtime.getRuntime().totalMemory());
    }

    public String stats() {
        return String.format("onStartMemStats = { %s }, onFirstHitMemStats = { %s }, " +
                "preemptivelyThrownInsufficientMemory=%d, getOnReleasedObject=%d, " +
                "onTheFlyClearedReferences=%d, amountOfRegisteredOOMErrors=%d",
                onStartMemStats, onFirstHitMemStats, preemptivelyThrownInsufficientMemory.get(), getOnReleasedObject.get(),
                onTheFlyClearedReferences.get(), amountOfRegisteredOOMErrors.get());
    }

    public void onShutdown() {
        if (DEBUG) {
            // The synchronized set is copied before streaming so iteration does not race with
            // concurrent adds and removes; only references not yet released are counted.
            List<Reference<?>> nonNullRefs = new ArrayList<>(allAliveRefs)
                    .stream().filter(e -> !e.isReleased()).collect(Collectors.toList());

            boolean alive = isAlive.get();
            System.err.println(String.format("[CRS.memory][debug] agent terminating %s. " +
                            "Alive objects: non-null refs=%d, alive children objects=%d",
                    alive ? "correctly" : "because of OOM",
                    nonNullRefs.size(), allAliveChildrenObjects.size()));
            int i = 0;

            // Object and reference details are printed only when the agent stopped because of OOM;
            // a normal shutdown prints just the counts and the stats.
            if (!alive && allAliveChildrenObjects.size() > 0) {
                for (Object t : new ArrayList<>(allAliveChildrenObjects)) {
                    String pretty = t == null ? null : String.format("%s@%x", t.getClass(), Objects.hashCode(t));
                    System.err.println("[CRS.memory][debug]: Alive child object: " + pretty);

                    // Ends the section with an ellipsis once the index passes limitRefDump; with a
                    // limit of zero every entry is printed.
                    if (i++ > limitRefDump && limitRefDump != 0) {
                        System.err.println("...");
                        break;
                    }
                }
            }
            i = 0;

            if (!alive && nonNullRefs.size() > 0) {
                for (Reference<?> ref : nonNullRefs) {
                    System.err.println("[CRS.memory][debug]: Alive ref: " + ref);

                    if (i++ > limitRefDump && limitRefDump != 0) {
                        System.err.println("...");
                        break;
                    }
                }
            }

            System.err.println(String.format("Final stats: %s", stats()));
        }
    }

    /**
     * Null gets a NullReference that is never put in allAliveRefs; any other object is wrapped in
     * a SafeReference that holds this factory.
     */
    public <T> Reference<T> createNewReference(T object) {
        ensureIsAlive();
        // Tracking runs before the null check, so null itself is added to the debug set, while
        // children(null) adds nothing.
        trackChildren(object);
        if (object == null) {
            return new NullReference<>(object);
        }

        Reference<T> newReference = null;
        newReference = new SafeReference<>(object, this);

        if (DEBUG) {
            allAliveRefs.add(newReference);
        }
        return newReference;
    }

    public <T> BlockingQueue<T> createNewBlockingQueue(int size) {
        ensureIsAlive();
        return new SafeBlockingQueue<>(this, size);
    }

    public <T> BlockingQueue<T> createNewBlockingQueue() {
        ensureIsAlive();
        return new SafeBlockingQueue<>(this);
    }

    private <T> Set<T> createSafeProxySet(Set<T> set) {
        ensureIsAlive();
        return new SafeProxySet<>(this, set);
    }

    private <K, V> SafeProxySet<K> createSafeProxySetFromMap(Map<K, Boolean> map) {
        ensureIsAlive();
        return new SafeProxySet<>(this, Collections.newSetFromMap(map));
    }

    /**
     * Unlike the other creators this does not check the alive flag here; SafeThreadFactory checks
     * it on each newThread call instead.
     */
    public ThreadFactory createThreadFactory() {
        return new SafeThreadFactory(this);
    }

    /**
     * An OutOfMemoryError from the task clears the flag, runs the callback and is rethrown as
     * InsufficientMemoryException, so every later creation call fails fast; other exceptions pass
     * through unchanged.
     */
    public void oomSafeRun(Runnable runnable) {
        ensureIsAlive();
        try {
            runnable.run();
        } catch (OutOfMemoryError oom) {
            isAlive.set(false);
            callback.run();
            throw new InsufficientMemoryException(this, "Memory allocation caused OOM: ", oom);
        }
    }

    /**
     * Same as oomSafeRun, but the task may throw its declared checked type E, which propagates as
     * is.
     */
    public <E extends Throwable> void oomSafeRunThrowing(ThrowingRunnable<E> runnable) throws E {
        ensureIsAlive();
        try {
            runnable.run();
        } catch (OutOfMemoryError oom) {
            isAlive.set(false);
            callback.run();
            throw new InsufficientMemoryException(this, "Memory allocation caused OOM: ", oom);
        }
    }

    /**
     * Means: outside to SafeReferenceFactory has happened some error;
     * an OutOfMemoryError stops the agent from future work.
     */
    public void notifyWithException(Throwable t) {
        // isAssignableFrom also matches subclasses of OutOfMemoryError; null and other throwables
        // change nothing, and the callback is not run on this path.
        if (t != null && OutOfMemoryError.class.isAssignableFrom(t.getClass())) {
            amountOfRegisteredOOMErrors.incrementAndGet();
            isAlive.set(false);
        }
    }

    /**
     * Collects the values of the object's public fields, inherited ones included; a field that
     * cannot be read is logged and skipped. Callable only in debug mode.
     */
    private Set<Object> children(Object object) {
        if (!DEBUG) throw new RuntimeException("should not reach here");

        if (object == null) {
            return Collections.emptySet();
        }

        Set<Object> children = new HashSet<>();
        for (Field f : object.getClass().getFields()) {
            try {
                f.setAccessible(true);
                children.add(f.get(object));
            } catch (Exception e) {
                System.err.println("Failed to access field: " + f + ", of the object: " + object);
                e.printStackTrace();
            }
        }
        return children;
    }

    private void trackChildren(Object object) {
        if (DEBUG) {
            allAliveChildrenObjects.add(object);
            allAliveChildrenObjects.addAll(children(object));
        }
    }

    void release(Reference<?> ref) {
        if (DEBUG) {
            allAliveRefs.remove(ref);
        }
    }

    /**
     * Each refused call is counted in preemptivelyThrownInsufficientMemory, showing how much work
     * was turned away after the failure.
     */
    public void ensureIsAlive() {
        if (!isAlive.get()) {
            preemptivelyThrownInsufficientMemory.incrementAndGet();
            throw new InsufficientMemoryException(this, "Memory allocation previously caused OOM");
        }
    }

    /**
     * Snapshots memory, clears the flag, drops the reference from the debug registry, then runs
     * the callback.
     */
    void onReferenceNotAliveCallback(Reference<?> missedObject) {
        onFirstHitMemStats = memStats();

        isAlive.set(false);
        release(missedObject);
        callback.run();
    }

    /**
     * If the factory is marked as not alive, marks it alive again, runs the callback and rethrows the given error.
     */
    public <T extends Throwable> void rethrowIfFirst(T t) throws T {
        // compareAndSet lets only one caller win per failure; concurrent or later callers find the
        // flag already true and return without throwing.
        if (isAlive.compareAndSet(false, true)) {
            callback.run();
            throw t;
        }
    }

    public ThreadGroup getThreadGroup() {
        return threadGroup;
    }
}
