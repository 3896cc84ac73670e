/*
 * Provides a BlockingQueue whose elements, backing LinkedBlockingDeque and element-to-wrapper map
 * are all held through references made by a SafeReferenceFactory. Inserts wrap an element with
 * newRef and register it in the map, and removals unwrap with releaseRef. Reads call get on the
 * stored wrapper. Every delegate access runs inside a throwOom helper that catches
 * InsufficientMemoryException. The shared oomThrown flag decides whether later failures in take,
 * timed poll, size and isEmpty are rethrown or turned into default results.
 */
package com.lanmeno.crs.client.safeguards;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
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

/**
 * Stores factory-made Reference wrappers in the delegate. weakMap maps each element to its wrapper
 * so that lookups by object (remove, contains, containsAll, removeAll, retainAll) can find the
 * wrapper the delegate holds. Equal elements share one map entry, which holds the latest wrapper
 * until that wrapper leaves the queue.
 */
public class SafeBlockingQueue<T> implements BlockingQueue<T> {

    private final SafeReferenceFactory referenceFactory;
    private final Reference<Map<T, Reference<T>>> weakMap;
    private final Reference<BlockingQueue<Reference<T>>> delegate;
    /**
     * Set by any throwOomAlways failure and by the first throwOomOnce failure. Once it is set,
     * every throwOomOnce call returns its default instead of throwing.
     */
    private AtomicBoolean oomThrown = new AtomicBoolean();

    public SafeBlockingQueue(SafeReferenceFactory referenceFactory) {
        this.referenceFactory = referenceFactory;
        // Unbounded deque, so put never blocks for space.
        delegate = referenceFactory.createNewReference(new LinkedBlockingDeque<>());
        // The map is a synchronized view because inserting and removing threads both update it
        // through newRef and releaseRef.
        weakMap = referenceFactory.createNewReference(Collections.synchronizedMap(new WeakHashMap<>()));
    }

    public SafeBlockingQueue(SafeReferenceFactory referenceFactory, int capacity) {
        this.referenceFactory = referenceFactory;
        // Bounded deque: put blocks and offer returns false when full, and a capacity below 1 is
        // rejected by LinkedBlockingDeque.
        delegate = referenceFactory.createNewReference(new LinkedBlockingDeque<>(capacity));
        weakMap = referenceFactory.createNewReference(Collections.synchronizedMap(new WeakHashMap<>()));
    }

    // Only the first out-of-memory failure is rethrown; later ones yield defaultValue.
    private <U, E extends Throwable> U throwOomOnce(ThrowingSupplier<U, E> function, U defaultValue) throws E {
        try {
            return function.supply();
        } catch (InsufficientMemoryException e) {
            // compareAndSet lets exactly one failing call rethrow even under contention. For
            // example, the first failing size() throws, and a later failing size() returns 0.
            if (oomThrown.compareAndSet(false, true)) {
                throw e;
            } else {
                return defaultValue;
            }
        }
    }

    /**
     * Always rethrows, but also sets the flag, so later throwOomOnce failures are swallowed.
     */
    private <E extends Throwable> void throwOomAlways(ThrowingRunnable<E> runnable) throws E {
        try {
            runnable.run();
        } catch (InsufficientMemoryException e) {
            oomThrown.set(true);
            throw e;
        }
    }
    private <U, E extends Throwable> U throwOomAlways(ThrowingSupplier<U, E> supplier) throws E {
        try {
            return supplier.supply();
        } catch (InsufficientMemoryException e) {
            oomThrown.set(true);
            throw e;
        }
    }

    private Reference<T> newRef(T object) {
        Reference<T> ref = referenceFactory.createNewReference(object);
        // An equal element replaces the earlier entry. After offering "a" twice, the map holds the
        // second wrapper.
        weakMap.get().put(object, ref);
        return ref;
    }

    /**
     * Null-safe; returns the element so callers can use it inline. The map entry is dropped only
     * while it holds this wrapper, so an equal element still queued keeps its entry.
     */
    private T releaseRef(Reference<T> ref) {
        // When the wrapper yields null, the map is left alone and null is returned.
        T object = ref.get();
        if (object != null) {
            weakMap.get().remove(object, ref);
        }
        return object;
    }

    /**
     * Maps each element to its current wrapper; an element with no entry becomes null in the
     * result.
     */
    private Collection<?> getAllRefs(Collection<?> collection) {
        return throwOomAlways(() -> collection
                .stream()
                .map(o -> weakMap.get().get(o))
                .collect(Collectors.toList())
        );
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
        // On an empty deque, NoSuchElementException from the delegate propagates before releaseRef
        // runs.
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
        // Reads the head without releasing its map entry, unlike remove().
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
        // Uses throwOomOnce, so once the flag is set, an out-of-memory failure makes take return
        // null instead of throwing. InterruptedException still propagates.
        return throwOomOnce(() -> releaseRef(delegate.get().take()), null);
    }

    @Override
    public T poll(long timeout, TimeUnit unit) throws InterruptedException {
        // Dequeue and release are guarded separately, and a null from either step, through timeout
        // or a swallowed failure, yields null.
        Reference<T> ref = throwOomOnce(() -> delegate.get().poll(timeout, unit), null);
        return ref == null ? null : throwOomOnce(() -> releaseRef(ref), null);
    }

    @Override
    public int remainingCapacity() {
        return throwOomAlways(() -> delegate.get().remainingCapacity());
    }

    @Override
    public boolean remove(Object o) {
        // The latest wrapper for o is looked up, and an unknown o gives null, which the deque's
        // remove rejects with false.
        Reference<T> ref = throwOomAlways(() -> weakMap.get().get(o));
        boolean removed = throwOomAlways(() -> delegate.get().remove(ref));
        // The map entry is released only after the deque has actually dropped the wrapper.
        if (removed) {
            throwOomAlways(() -> releaseRef(ref));
        }
        return removed;
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        Collection<?> allRefs = throwOomAlways(() -> getAllRefs(c));
        return throwOomAlways(() -> delegate.get().containsAll(allRefs));
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        boolean success = true;
        // Each element goes through add, so it gets its own wrapper and map entry. An exception
        // from add stops the loop with earlier elements already queued.
        for (T t : c) {
            success &= add(t);
        }

        return success;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        Collection<?> allRefs = throwOomAlways(() -> getAllRefs(c));
        return throwOomAlways(() -> delegate.get().removeAll(allRefs));
    }

    @Override
    public boolean removeIf(Predicate<? super T> filter) {
        // The filter sees the unwrapped element, not the wrapper.
        return throwOomAlways(() -> delegate.get().removeIf(ref -> filter.test(ref.get())));
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        Collection<?> allRefs = throwOomAlways(() -> getAllRefs(c));
        return throwOomAlways(() -> delegate.get().retainAll(allRefs));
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
        return throwOomAlways(() -> delegate.get().stream().map(ref -> ref.get()));
    }

    @Override
    public Stream<T> parallelStream() {
        throw new RuntimeException("not implemented");
    }

    @Override
    public int size() {
        // Defaults (size 0, isEmpty true) apply only after an earlier out-of-memory failure has
        // set the flag.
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
            // The delegate iterator is taken once when the iterator is created. hasNext is not
            // guarded, and next unwraps each wrapper.
            private final Iterator<Reference<T>> delegateIterator =
                    throwOomAlways(() -> delegate.get().iterator());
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
        throwOomAlways(() -> delegate.get().forEach(ref -> action.accept(ref.get())));
    }

    @Override
    public Object[] toArray() {
        return throwOomAlways(() -> delegate.get()
                .stream()
                .map(ref -> ref.get())
                .toArray()
        );
    }

    @Override
    public <T1> T1[] toArray(T1[] a) {
        return throwOomAlways(() -> {
            List<T> values = delegate.get()
                    .stream()
                    .map(ref -> ref.get())
                    .collect(Collectors.toList());
            // A null array argument gives an Object array rather than an exception.
            return a == null ? (T1[]) values.toArray() : values.toArray(a);
        });
    }

    @Override
    public int drainTo(Collection<? super T> c) {
        // Wrappers are drained into a temporary list first and then unwrapped into c. The count
        // returned is how many the delegate drained.
        ArrayList<Reference<T>> temp = new ArrayList<>();
        int result = throwOomAlways(() -> delegate.get().drainTo(temp));
        c.addAll(throwOomAlways(() -> temp
                .stream()
                .map(ref -> ref.get())
                .collect(Collectors.toList())
        ));
        return result;
    }

    @Override
    public int drainTo(Collection<? super T> c, int maxElements) {
        ArrayList<Reference<T>> temp = new ArrayList<>();
        // At most maxElements wrappers are taken, with the same unwrap-then-add step as the
        // unbounded drain.
        int result = throwOomAlways(() -> delegate.get().drainTo(temp, maxElements));
        c.addAll(throwOomAlways(() -> temp
                .stream()
                .map(ref -> ref.get())
                .collect(Collectors.toList())
        ));
        return result;
    }

    /**
     * Lets the guarded lambdas throw a checked exception such as InterruptedException, which the
     * helpers redeclare as E.
     */
    private interface ThrowingSupplier<U, E extends Throwable> {
        U supply() throws E;
    }
}
