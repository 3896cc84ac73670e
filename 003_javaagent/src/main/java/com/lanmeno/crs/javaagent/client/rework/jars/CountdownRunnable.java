/*
 * Runs onSuccess once a set number of runOrDecrement calls have arrived. After cancel records an
 * exception, that call and every later call go to onError instead. For example, with a countdown
 * of 3 and no cancel, the third call runs onSuccess.
 */
package com.lanmeno.crs.javaagent.client.rework.jars;

import com.lanmeno.crs.javaagent.client.rework.jars.utils.ThrowingBiConsumer;
import com.lanmeno.crs.javaagent.client.rework.jars.utils.ThrowingConsumer;

import java.util.concurrent.atomic.AtomicInteger;

public class CountdownRunnable<T, E extends Exception, E2 extends Exception> {
    private final ThrowingConsumer<T, E2> onSuccess;
    private final ThrowingBiConsumer<T, E, E2> onError;
    private final AtomicInteger countdown;
    /**
     * volatile so that a cancel on one thread is seen by calls on other threads.
     */
    private volatile E exception = null;

    public CountdownRunnable(int countdown, ThrowingConsumer<T, E2> onSuccess, ThrowingBiConsumer<T, E, E2> onError) {
        this.onSuccess = onSuccess;
        this.onError = onError;
        this.countdown = new AtomicInteger(countdown);
    }

    public void cancel(T t, E e) throws E2 {
        exception = e;
        runOrDecrement(t);
    }

    public void runOrDecrement(T t) throws E2 {
        if (exception != null) {
            onError.accept(t, exception);
            return;
        }

        // decrementAndGet hits zero for only one caller, so onSuccess runs at most once, however
        // many threads race.
        if (countdown.decrementAndGet() == 0) {
            onSuccess.accept(t);
        }
    }

    public ThrowingBiConsumer<T, E, E2> getOnError() {
        return onError;
    }
}
