/*
 * Runnable counterpart whose run may throw the checked exception type E.
 */
package com.lanmeno.crs.javaagent.client.util;

public interface ThrowingRunnable<E extends Throwable> {

    void run() throws E;

}
