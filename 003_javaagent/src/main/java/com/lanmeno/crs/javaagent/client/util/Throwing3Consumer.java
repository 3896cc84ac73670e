/*
 * Three-argument consumer whose accept may throw the checked exception type E.
 */
package com.lanmeno.crs.javaagent.client.util;

public interface Throwing3Consumer<T, U, F, E extends Throwable> {

    void accept(T t, U u, F f) throws E;

}
