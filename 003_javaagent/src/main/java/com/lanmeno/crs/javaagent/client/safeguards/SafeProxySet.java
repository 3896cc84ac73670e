/*
 * Set view whose backing set is kept behind a factory reference. Every supported method first
 * resolves that set with get(), declared to throw InsufficientMemoryException, then forwards the
 * call unchanged. Elements are stored directly, not wrapped, so only losing the whole backing set
 * causes failures. The iterator and both toArray methods throw RuntimeException.
 */
package com.lanmeno.crs.javaagent.client.safeguards;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class SafeProxySet<T> implements Set<T> {
    private final Reference<Set<T>> delegate;
    private final SafeReferenceFactory referenceFactory;

    public SafeProxySet(SafeReferenceFactory referenceFactory, Set<T> delegate) {
        this.referenceFactory = referenceFactory;
        // No direct field to the set is kept, so its lifetime depends on the reference the factory
        // returns.
        this.delegate = referenceFactory.createNewReference(delegate);
    }

    @Override
    public int size() {
        return delegate.get().size();
    }

    @Override
    public boolean isEmpty() {
        return delegate.get().isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return delegate.get().contains(o);
    }

    @Override
    public Iterator<T> iterator() {
        throw new RuntimeException("not implemented");
    }

    @Override
    public T[] toArray() {
        throw new RuntimeException("not implemented");
    }

    @Override
    public <T1> T1[] toArray(T1[] a) {
        throw new RuntimeException("not implemented");
    }

    @Override
    public boolean add(T t) {
        return delegate.get().add(t);
    }

    @Override
    public boolean remove(Object o) {
        return delegate.get().remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return delegate.get().containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        return delegate.get().addAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return delegate.get().retainAll(c);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return delegate.get().removeAll(c);
    }

    @Override
    public void clear() {
        delegate.get().clear();
    }
}
