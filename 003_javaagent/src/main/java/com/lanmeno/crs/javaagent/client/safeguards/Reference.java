/*
 * Base type for the wrappers. The referent's class is captured at construction, so messages can
 * still name it after the referent is cleared.
 */
package com.lanmeno.crs.javaagent.client.safeguards;

import java.util.Objects;

public abstract class Reference<T> {
    final Class klass;

    Reference(T object) {
        this.klass = object == null ? null : object.getClass();
    }

    public abstract T getSilently();

    public abstract T get() throws InsufficientMemoryException;

    abstract T getInner();

    abstract void release();

    abstract boolean isReleased();

    @Override
    public String toString() {
        // A cleared or null referent shows hash 0, for example "class java.lang.String@0".
        String prettyObject = klass + "@" + Objects.hashCode(getInner());
        return getClass().getName() + "@" + Objects.hashCode(this) + "[object=" + prettyObject + "]";
    }
}
