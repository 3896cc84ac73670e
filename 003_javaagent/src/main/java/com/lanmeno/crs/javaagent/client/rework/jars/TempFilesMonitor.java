/*
 * Hands out temporary jar files under a shared byte budget and queues requests that do not fit
 * yet. waitFor reserves the request size from currentLimit and gives the consumer a new file at
 * once when the budget allows; otherwise the request is queued. Deleting a file returns its size
 * to the budget and calls retryPostponed, which drains the queue, serves each request that now
 * fits and re-queues the rest. waitFor and retryPostponed share one lock, and stop drops queued
 * requests without calling their consumers.
 */
package com.lanmeno.crs.javaagent.client.rework.jars;

import com.lanmeno.crs.javaagent.client.Options;
import com.lanmeno.crs.javaagent.client.PerformanceMetrics;
import com.lanmeno.crs.javaagent.client.Tweaks;
import com.lanmeno.crs.javaagent.client.Utils;
import com.lanmeno.crs.javaagent.runtime.utils.TempFilesFactory;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public class TempFilesMonitor extends MonitorService {

    /**
     * The byte budget is the option value times 1024, so an option of 100 gives 102400.
     */
    private static final long maxLimit = 1024L * Options.maxJarFileCacheSize.getLong();
    /**
     * Bytes still free; lowered when a file is reserved, and restored on deletion or a failed
     * reservation.
     */
    private final AtomicLong currentLimit = new AtomicLong(maxLimit);
    private final TempFilesFactory.TempFile dummy = null;

    @Override
    public void start() {}

    @Override
    public void stop(final Utils.Deadline deadline) {
        logger.trace("stop (ntd) finished, exiting, deadline=%s, unfinished temp file requests=%d, current limit=%d", deadline, queue.size(), currentLimit.get());
        if (Tweaks.DEBUG_JARLOAD) {
            for (TempFileRequest tfr : queue)
                logger.trace("unfinished temp file request: %s", tfr);
        }
        queue.clear();
    }

    @Override
    public void cancel() {

    }

    private static class TempFileRequest {
        public final long size;
        public final ExecutorService executor;
        public final Consumer<TempFilesFactory.TempFile> consumer;
        public final long ms;

        public TempFileRequest(final ExecutorService executor, final long size, final Consumer<TempFilesFactory.TempFile> consumer) {
            this.executor = executor;
            this.size = size;
            this.consumer = consumer;
            this.ms = Utils.currentTimeMillis();
        }

        @Override
        public String toString() {
            return "TempFileRequest[" + size + "]";
        }

        /**
         * Records how long the request waited since construction, then runs the consumer on the
         * executor if one was given, otherwise on the calling thread.
         */
        public void accept(TempFilesFactory.TempFile tempFile, Exception e) {
            PerformanceMetrics.logJarWaitingTime(Utils.currentTimeMillis() - ms);
            if (executor != null) {
                executor.submit(() -> consumer.accept(tempFile));
            } else {
                consumer.accept(tempFile);
            }
        }
    }


    private TempFilesFactory.TempFile createTempFile(TempFileRequest request) throws IOException {
        // Reserve first and undo if it overdrew: with 30000 free, a 40000 request gives -10000,
        // the size is added back and null tells the caller to queue it.
        long cl = currentLimit.addAndGet(-request.size);
        if (cl < 0L) {
            currentLimit.addAndGet(request.size);
            return null;
        } else {
            // The delete callback releases this request's size and retries the queue; its failures
            // are logged, so they do not reach the deleter.
            TempFilesFactory.TempFile tempFile = TempFilesFactory.createTempJarFile(t -> {
                logger.trace("on tempfile delete: %s [%d]", Objects.toString(t), request.size);
                PerformanceMetrics.logJarCacheDeleted(request.size);
                currentLimit.addAndGet(request.size);
                try {
                    retryPostponed();
                } catch (Exception e) {
                    logger.error("onRelease method failed: %s", e);
                }
            });
            if (tempFile != null) {
                PerformanceMetrics.logJarCacheCreated(request.size);
            } else {
                // A null file from the factory gives the reserved bytes back, and the caller
                // treats it like a full budget.
                currentLimit.addAndGet(request.size);
            }
            return tempFile;
        }
    }

    private final Queue<TempFileRequest> queue = new ConcurrentLinkedQueue<>();
    private final Logger logger = Logger.getLogger(getClass());

    public synchronized boolean expectingRequests() {
        return Tweaks.WAIT_ALL_JAR_REQUESTS && queue.size() > 0;
    }

    /**
     * Drains the whole queue in one pass, so a later small request can be served before an earlier
     * large one that still does not fit; unserved requests go back in their old order.
     */
    private synchronized void retryPostponed() throws IOException {
        TempFileRequest te = null;
        List<TempFileRequest> postponed = new ArrayList<>();
        while(null != (te = queue.poll())) {
            TempFilesFactory.TempFile tempFile;
            try {
                tempFile = createTempFile(te);
            } catch (IOException e) {
                // A request that hit an error stays queued for the next retry, as do the
                // postponed ones.
                postponed.add(te);
                queue.addAll(postponed);
                throw e;
            }
            if(tempFile != null) {
                te.accept(tempFile, null);
            } else {
                postponed.add(te);
            }
        }
        queue.addAll(postponed);
    }
    /**
     * Synchronized with retryPostponed, so a delete cannot retry the queue between a failed
     * allocation here and the queueing of its request.
     */
    public synchronized void waitFor(final ExecutorService executor, final long size, final Consumer<TempFilesFactory.TempFile> consumer) {
        logger.trace("requested temp file with size %d", size);
        if(size == 0) {
            // A zero-size request needs no budget and gets a null file at once.
            consumer.accept(dummy);
        } else {
            if (size > maxLimit) {
                throw new RuntimeException("unexpected request size=" + size + " > maxLimit=" + maxLimit);
            }
            try {
                TempFileRequest request = new TempFileRequest(executor, size, consumer);
                TempFilesFactory.TempFile tempFile = createTempFile(request);
                if (tempFile != null) {
                    consumer.accept(tempFile);
                } else {
                    // The limit is checked before queueing, so the queue may hold one more than
                    // jarLoadMonitorTaskQueueSize.
                    if (queue.size() > Tweaks.jarLoadMonitorTaskQueueSize) {
                        logger.error("TempFilesMonitor queue limit has been reached (%d)", Tweaks.jarLoadMonitorTaskQueueSize);
                        throw new RuntimeException("limit reached: TempFilesMontor.queue.size[" + queue.size() + "] > Tweaks.jarLoadMonitorTaskQueueSize[" + Tweaks.jarLoadMonitorTaskQueueSize + "]");
                    }
                    PerformanceMetrics.logJarLoadPostponedDueToNoSpaceYet();
                    queue.add(new TempFileRequest(executor, size, consumer));
                }
            } catch (IOException e) {
                // I/O failures reach the caller as an unchecked exception carrying the requested
                // size.
                throw new RuntimeException("temp file is not allocated (size=" + size+ "): ", e);
            }
        }
    }
}
