/*
 * Runs a success callback once a fixed number of completions has been counted down, or an error
 * callback once a caller has cancelled with an exception. The counter is atomic and the exception
 * field volatile, so calls may come from different threads.
 */
package com.lanmeno.crs.javaagent.client.jars;

import com.lanmeno.crs.javaagent.client.util.ThrowingBiConsumer;
import com.lanmeno.crs.javaagent.client.util.ThrowingConsumer;

import java.util.concurrent.atomic.AtomicInteger;

public class CountdownRunnable<T, E extends Exception, E2 extends Exception> {

    private final ThrowingConsumer<T, E2> onSuccess;
    private final ThrowingBiConsumer<T, E, E2> onError;
    private final AtomicInteger countdown;
    private volatile E exception = null;

    public CountdownRunnable(int countdown, ThrowingConsumer<T, E2> onSuccess, ThrowingBiConsumer<T, E, E2> onError) {
        this.onSuccess = onSuccess;
        this.onError = onError;
        this.countdown = new AtomicInteger(countdown);
    }

    /**
     * Stores the exception before running, so with a non-null exception this call and every later
     * one go to onError and no longer count down.
     */
    public void cancel(T t, E e) throws E2 {
        this.exception = e;
        runOrDecrement(t);
    }

    public void runOrDecrement(T t) throws E2 {
        if (exception != null) {
            onError.accept(t, exception);
        } else {
            // Only the call that takes the counter to exactly zero runs onSuccess. With a start of
            // 2 the second call fires it, and a third call takes it to -1 without firing again.
            if (this.countdown.decrementAndGet() == 0) {
                onSuccess.accept(t);
            }
        }
    }

    public ThrowingBiConsumer<T, E, E2> getOnError() {
        return this.onError;
    }

}
