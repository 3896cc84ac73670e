package com.lanmeno.crs.javaagent.client.util.async;

import com.lanmeno.crs.javaagent.client.Tweaks;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * First add resources (@see next())
 * Then add steps (@see step()) which receive resources from resource handler and do something with it
 * Resource handler is responsible for exception handling and cleaning things
 */
public class AsyncPipeline<T> {
    private static final Logger logger = Logger.getLogger(AsyncPipeline.class);
    /**
     * Handlers form a doubly linked chain from first to last. A handler's outer is the one added
     * before it and its inner is the one added after it.
     */
    private AsyncResourceHandler<T> first = null;
    private AsyncResourceHandler<T> last = null;

    private AsyncPipeline() {
    }

    /**
     * This is the entry handler. Its allocator takes a value from the supplier and hands it to the
     * next handler. start() feeds it null, which the assertion checks.
     */
    public static <T> AsyncPipeline<T> first(Supplier<T> supplier) {
        AsyncPipeline<T> pipeline = new AsyncPipeline<>();

        AsyncResourceHandler<T> n = new AsyncResourceHandler<>(pipeline);
        n.allocator = (AsyncResourceHandler<T> h) -> {
            assert h.getObject() == null;
            T t = supplier.get();
            h.next().accept(t);
            return h.next();
        };

        pipeline.first = n;
        pipeline.last = n;
        return pipeline;
    }

    /**
     * Add resource to context to be made available to steps
     */
    public AsyncPipeline<T> next(Function<AsyncPipeline<T>, Function<AsyncResourceHandler<T>, AsyncResourceHandler<T>>> resourceAllocator) {
        AsyncResourceHandler<T> n = new AsyncResourceHandler<>(this);
        AsyncResourceHandler<T> l = last;
        n.allocator = resourceAllocator.apply(this);
        last = n;
        // Values flow inward through the two-way links, while errors and finalizers walk outward.
        n.outer = l;
        l.inner = n;
        return this;
    }

    /**
     * Add step to pipeline which does something with resource contained in context
     */
    public AsyncPipeline<T> step(Consumer<AsyncResourceHandler<T>> simpleStep) {
        return next((p) -> {
            return (AsyncResourceHandler<T> h) -> {
                simpleStep.accept(h);
                // The wrapper is installed after the step runs, so it wraps whatever error handler
                // the step set. If the step set none, nothing is wrapped.
                if (Tweaks.DEBUG_ASYNC_UTILS) {
                    if (h.errorHandler != null) {
                        final Consumer<Exception> prevErrorHandler = h.errorHandler;
                        h.errorHandler = (Exception e) -> {
                            // logging wrapper
                            logger.trace("errorHandler.accept(%s) context (%s)", e, h.getObject());
                            prevErrorHandler.accept(e);
                        };
                    }
                }
                // The same object is passed on unchanged to the next handler.
                h.next().accept(h.getObject());
                return h.next();
            };
        });
    }

    public void start() {
        // This appends the terminal handler. It finalizes itself, which runs every finalizer from
        // the last handler back to the first, and it returns null so the chain ends. The whole
        // chain then runs on the calling thread.
        next((p) -> {
            return (AsyncResourceHandler<T> h) -> {
                h.finalize(); // final resource handler does nothing except finalizing previous resources
                return null;
            };
        });
        first.accept(null);
    }

    public void start(ExecutorService executor) {
        next((p) -> {
            return (AsyncResourceHandler<T> h) -> {
                h.finalize(); // final resource handler does nothing except finalizing previous resources
                return null;
            };
        });
        // Here the chain runs on an executor thread, so start returns before any step has run.
        executor.submit(() -> {
            first.accept(null);
        });
    }

    /**
     * This stops the chain when the current object is null. It finalizes this handler and its
     * outers, and no later handler runs.
     */
    public static <T> Function<AsyncResourceHandler<T>, AsyncResourceHandler<T>> notNull(AsyncPipeline<T> context) {
        return (AsyncResourceHandler<T> h) -> {
            if (h.getObject() == null) {
                h.finalize();
                return null;
            }
            h.next().accept(h.getObject());
            return h.next();
        };
    }
}
