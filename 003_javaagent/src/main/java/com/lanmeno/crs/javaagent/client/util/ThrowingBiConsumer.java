/*
 * Two-argument consumer whose accept may throw the checked exception type E.
 */
package com.lanmeno.crs.javaagent.client.util;

public interface ThrowingBiConsumer<T, U, E extends Throwable> {

    void accept(T t, U u) throws E;

}
