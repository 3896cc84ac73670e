/*
 * A Runnable-like task whose run may throw a checked exception of type E; oomSafeRunThrowing
 * accepts it.
 */
package com.lanmeno.crs.javaagent.client.safeguards;

@FunctionalInterface
public interface ThrowingRunnable<E extends Throwable> {
    void run() throws E;
}
