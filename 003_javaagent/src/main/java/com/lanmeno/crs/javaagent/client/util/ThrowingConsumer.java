/*
 * Single-argument consumer whose accept may throw the checked exception type E.
 */
package com.lanmeno.crs.javaagent.client.util;

public interface ThrowingConsumer<T, E extends Throwable> {

    void accept(T t) throws E;

}
