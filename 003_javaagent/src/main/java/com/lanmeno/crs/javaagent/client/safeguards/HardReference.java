/*
 * Keeps a strong field to the object, so get never throws, release does nothing and isReleased
 * always reports false.
 */
package com.lanmeno.crs.javaagent.client.safeguards;

public class HardReference<T> extends Reference<T>{

    final private T object;

    HardReference(T object) {
        super(object);
        this.object = object;
    }

    @Override
    public T getSilently() {
        return object;
    }

    @Override
    T getInner() {
        return object;
    }

    @Override
    public T get() throws InsufficientMemoryException{
        return object;
    }

    @Override
    void release() {
    }


    @Override
    boolean isReleased() {
        return false;
    }
}
