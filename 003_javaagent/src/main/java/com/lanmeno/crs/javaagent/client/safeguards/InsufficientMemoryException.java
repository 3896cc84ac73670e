/*
 * Unchecked error whose message joins a description with the factory's stats() output, read at
 * construction. The third form also adds the object's toString and its class, printing "null" for
 * a missing object. A null factory fails with NullPointerException.
 */
package com.lanmeno.crs.javaagent.client.safeguards;

import java.util.Objects;

public class InsufficientMemoryException extends RuntimeException {

    public InsufficientMemoryException(SafeReferenceFactory referenceFactory, String desc) {
        super("InsufficientMemory: " + desc + "; " + referenceFactory.stats());
    }

    public InsufficientMemoryException(SafeReferenceFactory referenceFactory, String desc, Throwable t) {
        super("InsufficientMemory: " + desc + "; " + referenceFactory.stats(), t);
    }

    public <T> InsufficientMemoryException(SafeReferenceFactory referenceFactory, String desc, T object, Class klass) {
        super("InsufficientMemory: " + desc + ", object=" + Objects.toString(object) + ", class=" + klass + "; " + referenceFactory.stats());
    }
}
