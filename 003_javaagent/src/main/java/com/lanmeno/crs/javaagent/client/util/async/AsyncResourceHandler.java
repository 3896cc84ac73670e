/*
 * Each handler is one stage of an asynchronous chain, linked to an outer and an inner handler and
 * holding the last value it accepted. On accept it runs its allocator, and the handler the
 * allocator returns becomes the inner handler. Cancellation runs error handlers from the failing
 * stage outward, and finalize runs finalizers from its handler outward, each at most once.
 */
package com.lanmeno.crs.javaagent.client.util.async;

import com.lanmeno.crs.javaagent.client.Tweaks;
import com.lanmeno.crs.javaagent.client.util.Utils;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;

public class AsyncResourceHandler<T> {
    private static final Logger logger = Logger.getLogger(AsyncPipeline.class);
    /**
     * Shared by all handlers; counts cancels that reach an outermost handler lacking an error
     * handler, plus error handlers or finalizers that throw.
     */
    private static final AtomicLong unhandledExceptionsCounter = new AtomicLong();
    private T obj = null;
    private final AsyncPipeline<T> pipeline;
    /**
     * outer points toward the start of the chain, the direction in which cancellation and
     * finalization travel.
     */
    AsyncResourceHandler<T> outer = null;
    AsyncResourceHandler<T> inner = null;
    public Consumer<Exception> errorHandler = null;
    public Runnable finalizer = null;
    public Function<AsyncResourceHandler<T>, AsyncResourceHandler<T>> allocator = null;
    /**
     * Volatile, so the unsynchronized reads in accept see writes made under the lock on another
     * thread.
     */
    volatile boolean finalized = false;
    volatile Exception exception;

    AsyncResourceHandler(AsyncPipeline<T> context) {
        pipeline = context;
    }

    public T getObject() {
        return obj;
    }

    public AsyncResourceHandler<T> next() {
        return inner;
    }

    public static void dump() {
        logger.trace("unhandled exceptions: %d", unhandledExceptionsCounter.get());
    }

    private synchronized void cancelImpl(Exception e) {
        // Only the outermost handler logs the cancel and counts it as unhandled, so each cancel is
        // counted at most once.
        if (outer == null) {
            logger.debug("on(%s) cancel(%s) obj(%s)", Utils.toStringWithIdentityHash(this), e, Utils.toStringWithIdentityHash(obj));
            if (errorHandler == null) {
                unhandledExceptionsCounter.incrementAndGet();
            }
        }
        exception = e;
        if (errorHandler != null) {
            // Throwables are caught so the outward walk still reaches every outer handler.
            try {
                errorHandler.accept(e);
            } catch (Throwable t) {
                logger.debug("Exception during finalizer: on(%s) obj(%s) exception(%s)", Utils.toStringWithIdentityHash(this), Utils.toStringWithIdentityHash(obj), t);
                unhandledExceptionsCounter.incrementAndGet();
            }
        }
        if (outer != null) {
            outer.cancelImpl(e);
        }
    }

    /**
     * Error handlers run first, from this handler outward, then finalizers in the same order.
     */
    public void cancel(Exception e) {
        cancelImpl(e);
        finalize();
    }

    public synchronized void finalize() {
        if (Tweaks.DEBUG_ASYNC_UTILS) {
            logger.trace("on(%s) finalize: obj(%s)", Utils.toStringWithIdentityHash(this), Utils.toStringWithIdentityHash(obj));
        }
        // Repeated calls stop here, so a finalizer runs at most once even when several paths
        // finalize the same outer chain.
        if (finalized) {
            return;
        }

        finalized = true;

        if (finalizer != null) {
            try {
                finalizer.run();
            } catch (Throwable t) {
                logger.debug("Exception during finalizer: on(%s) obj(%s) exception(%s)", Utils.toStringWithIdentityHash(this), Utils.toStringWithIdentityHash(obj), t);
                unhandledExceptionsCounter.incrementAndGet();
            }
        }
        if (outer != null) {
            outer.finalize();
        }
    }

    public void accept(T t) {
        if (Tweaks.DEBUG_ASYNC_UTILS) {
            logger.trace("on(%s) accept: obj(%s) => t(%s)", Utils.toStringWithIdentityHash(this), Utils.toStringWithIdentityHash(obj), Utils.toStringWithIdentityHash(t));
        }
        // Values are ignored once the handler is finalized or has recorded an exception from its
        // own cancel or from an inner one.
        if (finalized) {
            return;
        }
        if (exception != null) {
            return;
        }
        try {
            obj = t;
            if (allocator != null) {
                AsyncResourceHandler<T> n = allocator.apply(this);
                // A null return from the allocator clears the inner link.
                inner = n;
            }
            else // finish
            {
                finalize();
            }
        }
        catch (Exception e) {
            // An allocator exception cancels and finalizes this handler and every outer one.
            cancel(e);
        }
    }

    @Override
    public String toString() {
        return this.getClass().getName() + "@" + System.identityHashCode(this) + "[" +
                "pipeline=" + Utils.toStringWithIdentityHash(pipeline) +
                ", obj=" + (obj == null ? null : (obj.getClass().getName() + "@" + System.identityHashCode(obj))) +
                ']';
    }
}
