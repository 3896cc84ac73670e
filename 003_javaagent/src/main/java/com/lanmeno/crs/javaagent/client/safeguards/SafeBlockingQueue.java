/*
 * Wraps each element in a factory reference before storing it in a LinkedBlockingDeque, and
 * unwraps it on the way out. A synchronized WeakHashMap from each element to its latest wrapper
 * lets the Object-based methods find the exact wrapper the deque holds, since wrappers compare by
 * identity. Every delegate access runs inside throwOomAlways or throwOomOnce, which share the
 * oomThrown flag. Most methods always propagate InsufficientMemoryException. size, isEmpty, take
 * and timed poll throw it only while no failure has been recorded, and afterwards return a
 * default.
 */
package com.lanmeno.crs.javaagent.client.safeguards;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Spliterator;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SafeBlockingQueue<T> implements BlockingQueue<T> {
    private final SafeReferenceFactory referenceFactory;
    /**
     * Keys are held weakly. Each add overwrites the entry, so equal elements queued twice share
     * one entry pointing at the newer wrapper.
     */
    private final Reference<Map<T, Reference<T>>> weakMap;
    /**
     * Holds wrappers, not elements. Both this and weakMap sit behind factory references whose get
     * is declared to throw InsufficientMemoryException.
     */
    private final Reference<BlockingQueue<Reference<T>>> delegate;

    public SafeBlockingQueue(SafeReferenceFactory referenceFactory) {
        this.referenceFactory = referenceFactory;
        this.delegate = referenceFactory.createNewReference(new LinkedBlockingDeque<Reference<T>>());
        this.weakMap = referenceFactory.createNewReference(Collections.<T, Reference<T>>synchronizedMap(new WeakHashMap<>()));
    }

    /**
     * size bounds the deque: when full, offer returns false and add throws. A size below one fails
     * in the LinkedBlockingDeque constructor.
     */
    public SafeBlockingQueue(SafeReferenceFactory referenceFactory, int size) {
        this.referenceFactory = referenceFactory;
        this.delegate = referenceFactory.createNewReference(new LinkedBlockingDeque<Reference<T>>(size));
        this.weakMap = referenceFactory.createNewReference(Collections.<T, Reference<T>>synchronizedMap(new WeakHashMap<>()));
    }


    private interface ThrowingSupplier<U, E extends Throwable> {
        U supply() throws E;
    }

    /**
     * Set by any caught InsufficientMemoryException, from any of the three guards; throwOomOnce
     * then swallows further ones.
     */
    private AtomicBoolean oomThrown = new AtomicBoolean(); //throw oom once

    /**
     * Example: the first size() that hits an unreadable delegate throws. After that, a failing
     * size() returns 0, isEmpty() returns true and take() returns null.
     */
    private <U, E extends Throwable> U throwOomOnce(ThrowingSupplier<U, E> supplier, U defaultValue) throws E {
        try {
            return supplier.supply();
        } catch (InsufficientMemoryException t) {
            if (oomThrown.compareAndSet(false, true)) {
                throw t;
            } else {
                return defaultValue;
            }
        }
    }

    /**
     * Records the failure before rethrowing, so later throwOomOnce calls fall back to their
     * defaults.
     */
    private <E extends Throwable> void throwOomAlways(ThrowingRunnable<E> runnable) throws E {
        try {
            runnable.run();
        } catch (InsufficientMemoryException t) {
            oomThrown.set(true);
            throw t;
        }
    }

    private <U, E extends Throwable> U throwOomAlways(ThrowingSupplier<U, E> supplier) throws E {
        try {
            return supplier.supply();
        } catch (InsufficientMemoryException t) {
            oomThrown.set(true);
            throw t;
        }
    }

    private Reference<T> newRef(T t) {
        Reference<T> ref = referenceFactory.createNewReference(t);
        weakMap.get().put(t, ref);
        return ref;
    }

    /**
     * Drops the map entry of an element leaving the queue, but only while the entry holds this
     * wrapper, so an equal element still queued keeps its entry; null is passed through untouched.
     */
    private T releaseRef(Reference<T> ref) {
        T t = ref.get();
        if (t != null) {
            weakMap.get().remove(t, ref);
        }
        return t;
    }

    /**
     * Translates elements to their wrappers. Elements never added map to null, which the deque
     * never contains, so containsAll yields false and removeAll or retainAll treat them as absent.
     */
    private Collection<?> getAllRefs(Collection<?> c) {
        return throwOomAlways(() -> c.stream()
                .map(e -> weakMap.get().get(e))
                .collect(Collectors.toList()));
    }

    @Override
    public boolean add(T t) {
        return throwOomAlways(() -> delegate.get().add(newRef(t)));
    }

    @Override
    public boolean offer(T t) {
        return throwOomAlways(() -> delegate.get().offer(newRef(t)));
    }

    @Override
    public T remove() {
        // Throws NoSuchElementException when empty, before releaseRef runs.
        return throwOomAlways(() -> releaseRef(delegate.get().remove()));
    }

    @Override
    public T poll() {
        return throwOomAlways(() -> {
            Reference<T> ref = delegate.get().poll();
            return ref == null ? null : releaseRef(ref);
        });
    }

    @Override
    public T element() {
        // element and peek skip releaseRef, because the element stays queued and keeps its map
        // entry.
        return throwOomAlways(() -> delegate.get().element().get());
    }

    @Override
    public T peek() {
        return throwOomAlways(() -> {
            Reference<T> ref = delegate.get().peek();
            return ref == null ? null : ref.get();
        });
    }

    @Override
    public void put(T t) throws InterruptedException {
        throwOomAlways(() -> delegate.get().put(newRef(t)));
    }

    @Override
    public boolean offer(T t, long timeout, TimeUnit unit) throws InterruptedException {
        return throwOomAlways(() -> delegate.get().offer(newRef(t), timeout, unit));
    }

    @Override
    public T take() throws InterruptedException {
        // Blocks until an element arrives. Once a failure has been recorded, a failing take
        // returns null instead of throwing.
        return throwOomOnce(() -> releaseRef(delegate.get().take()), null);
    }

    @Override
    public T poll(long timeout, TimeUnit unit) throws InterruptedException {
        // Two guarded steps. If the timed wait gets a wrapper that cannot be read, that element is
        // already dequeued, and null is returned unless this is the first failure.
        Reference<T> ref = throwOomOnce(() -> delegate.get().poll(timeout, unit), null);
        return ref == null ? null : throwOomOnce(() -> releaseRef(ref), null);
    }

    @Override
    public int remainingCapacity() {
        return throwOomAlways(() -> delegate.get().remainingCapacity());
    }

    @Override
    public boolean remove(Object o) {
        // Looks up the wrapper last registered for an equal element. For an unknown element ref is
        // null, the deque's remove(null) returns false, and releaseRef is skipped.
        Reference<T> ref = throwOomAlways(() -> weakMap.get().get(o));
        boolean result = throwOomAlways(() -> delegate.get().remove(ref));
        if (result) {
            throwOomAlways(() -> releaseRef(ref));
        }
        return result;
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return throwOomAlways(() -> delegate.get().containsAll(getAllRefs(c)));
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        boolean added = true;
        // Each element goes through add, so a full bounded queue throws IllegalStateException
        // midway and earlier elements stay queued. An empty collection returns true.
        for (T t : c) added &= add(t);
        return added;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return throwOomAlways(() -> delegate.get().removeAll(getAllRefs(c)));
    }

    @Override
    public boolean removeIf(Predicate<? super T> filter) {
        // The predicate sees unwrapped elements, so one unreadable reference aborts the whole
        // call.
        return throwOomAlways(() -> delegate.get().removeIf(e -> filter.test(e.get())));
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return throwOomAlways(() -> delegate.get().retainAll(getAllRefs(c)));
    }

    @Override
    public void clear() {
        throwOomAlways(() -> delegate.get().clear());
    }

    @Override
    public Spliterator<T> spliterator() {
        throw new RuntimeException("not implemented");
    }

    @Override
    public Stream<T> stream() {
        // Unwrapping happens lazily while the caller consumes the stream, outside throwOomAlways,
        // so a failure there does not set oomThrown.
        return throwOomAlways(() -> delegate.get().stream().map(e -> e.get()));
    }

    @Override
    public Stream<T> parallelStream() {
        throw new RuntimeException("not implemented");
    }

    @Override
    public int size() {
        return throwOomOnce(() -> delegate.get().size(), 0);
    }

    @Override
    public boolean isEmpty() {
        return throwOomOnce(() -> delegate.get().isEmpty(), true);
    }

    @Override
    public boolean contains(Object o) {
        return throwOomAlways(() -> delegate.get().contains(weakMap.get().get(o)));
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            // Created once per iterator. hasNext checks the wrapper iterator directly, and next
            // unwraps under throwOomAlways. Iterator.remove is not overridden, so it throws
            // UnsupportedOperationException.
            final private Iterator<Reference<T>> delegateIterator = throwOomAlways(() -> delegate.get().iterator());

            @Override
            public boolean hasNext() {
                return delegateIterator.hasNext();
            }

            @Override
            public T next() {
                return throwOomAlways(() -> delegateIterator.next().get());
            }
        };
    }

    @Override
    public void forEach(Consumer<? super T> action) {
        throwOomAlways(() -> delegate.get().forEach(e -> action.accept(e.get())));
    }

    @Override
    public Object[] toArray() {
        return throwOomAlways(() -> delegate.get().stream().map(e -> e.get()).toArray());
    }

    @Override
    public <T1> T1[] toArray(T1[] a) {
        return throwOomAlways(() -> delegate.get().stream().map(e -> e.get()).collect(Collectors.toList()).toArray(a));
    }

    @Override
    public int drainTo(Collection<? super T> c) {
        // Wrappers are drained into a local list first, then unwrapped into c. If unwrapping
        // fails, the drained elements are already out of the queue and never reach c.
        Collection<Reference<T>> list = new ArrayList<>();
        int result = throwOomAlways(() -> delegate.get().drainTo(list));
        c.addAll(throwOomAlways(() -> list.stream().map(e -> e.get()).collect(Collectors.toList())));
        return result;
    }

    @Override
    public int drainTo(Collection<? super T> c, int maxElements) {
        Collection<Reference<T>> list = new ArrayList<>();
        int result = throwOomAlways(() -> delegate.get().drainTo(list, maxElements));
        c.addAll(throwOomAlways(() -> list.stream().map(e -> e.get()).collect(Collectors.toList())));
        return result;
    }
}
