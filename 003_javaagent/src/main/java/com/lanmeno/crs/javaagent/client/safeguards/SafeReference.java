/*
 * Holds its referent only through a SoftReference, so the collector may clear it under memory
 * pressure. get first calls the factory's ensureIsAlive. If that throws
 * InsufficientMemoryException, the referent is dropped on purpose. If the referent is already
 * gone, a new exception is thrown. Both paths first bump counters on SafeReferenceFactory and call
 * onReferenceNotAliveCallback.
 */
package com.lanmeno.crs.javaagent.client.safeguards;

import java.lang.ref.SoftReference;

public class SafeReference<T> extends Reference<T> {
    private final SoftReference<T> objectReference;
    private final SafeReferenceFactory referenceFactory;

    SafeReference(T object, SafeReferenceFactory referenceFactory) {
        super(object);
        this.objectReference = new SoftReference<>(object);
        this.referenceFactory = referenceFactory;
    }

    @Override
    T getInner() {
        return objectReference.get();
    }

    @Override
    public T getSilently() {
        return getInner();
    }

    @Override
    public T get() {
        try {
            referenceFactory.ensureIsAlive();
        } catch (InsufficientMemoryException e) {
            SafeReferenceFactory.onTheFlyClearedReferences.incrementAndGet();
            // Clearing here makes the loss permanent: later get calls find null and throw, and
            // isReleased reports true.
            release();
            SafeReferenceFactory.getOnReleasedObject.incrementAndGet();
            referenceFactory.onReferenceNotAliveCallback(this);
            throw e;
        }
        T object = getInner();
        if (object == null) {
            SafeReferenceFactory.getOnReleasedObject.incrementAndGet();
            referenceFactory.onReferenceNotAliveCallback(this);
            throw new InsufficientMemoryException(referenceFactory, "Object inaccessible", object, klass);
        }
        return object;
    }

    @Override
    void release() {
        objectReference.clear();
    }

    @Override
    boolean isReleased() {
        return getInner() == null;
    }
}
