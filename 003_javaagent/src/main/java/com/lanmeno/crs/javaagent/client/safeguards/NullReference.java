/*
 * Discards the object: every accessor returns null and it never reports being released, though the
 * base class still records the object's class.
 */
package com.lanmeno.crs.javaagent.client.safeguards;

public class NullReference<T> extends Reference<T> {

    NullReference(T object) {
        super(object);
    }

    @Override
    public T getSilently() {
        return null;
    }

    @Override
    T getInner() {
        return null;
    }

    @Override
    void release() {

    }

    @Override
    boolean isReleased() {
        return false;
    }

    @Override
    public T get(){
        return null;
    }


}
