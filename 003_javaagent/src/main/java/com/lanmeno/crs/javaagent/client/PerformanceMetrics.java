/*
 * Holds process-wide counters for the agent's work in static AtomicLongs, so any thread can add to
 * them without locking. ConnectionManager feeds the batch and per-type counts after each
 * successful batch; the other log methods add single events or sizes. The counters are never
 * reset. At shutdown, logPreShutdown records its time and returns a fresh snapshot for the metrics
 * event. logShutdown then records the total time, which only report logs and the snapshot never
 * carries.
 */
package com.lanmeno.crs.javaagent.client;

import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts what the agent does; the counts travel in the VM_PERFORMANCE_METRICS event at shutdown.
 */
public final class PerformanceMetrics {

    private static final Logger logger = Logger.getLogger(PerformanceMetrics.class);

    /**
     * Counts requests, while batchedEvents sums the events in them; e.g. batches of 300 and 200
     * events give 2 and 500.
     */
    private static final AtomicLong eventBatches = new AtomicLong();
    private static final AtomicLong batchedEvents = new AtomicLong();
    /**
     * Fed by type from each batch's counters, so they add up to less than batchedEvents when a
     * batch holds other event types.
     */
    private static final AtomicLong classLoads = new AtomicLong();
    private static final AtomicLong jarLoads = new AtomicLong();
    private static final AtomicLong methodEntries = new AtomicLong();
    private static final AtomicLong skippedClassLoadEvents = new AtomicLong();
    private static final AtomicLong artifactBytes = new AtomicLong();
    private static final AtomicLong jarLoadEventsReported = new AtomicLong();
    private static final AtomicLong jarLoadEventsConfirmed = new AtomicLong();
    private static final AtomicLong jarWaitingTimeMillis = new AtomicLong();
    private static final AtomicLong jarCachesCreated = new AtomicLong();
    private static final AtomicLong jarCacheBytesCreated = new AtomicLong();
    private static final AtomicLong jarCacheBytesDeleted = new AtomicLong();
    private static final AtomicLong jarLoadsPostponedForSpace = new AtomicLong();
    /**
     * False until init receives a non-null accessor.
     */
    private static volatile boolean jdkAccessorEnabled;
    /**
     * Both are -1 until recorded, so a snapshot or report taken earlier shows -1.
     */
    private static volatile long preShutdownMillis = -1;
    private static volatile long shutdownMillis = -1;

    private PerformanceMetrics() {
    }

    public static void init(JDKAccessor jdkAccessor) {
        jdkAccessorEnabled = jdkAccessor != null;
    }

    /**
     * Adds one batch however many events it held, including 0.
     */
    public static void logEventBatch(long events) {
        eventBatches.incrementAndGet();
        batchedEvents.addAndGet(events);
    }

    public static void logClassLoads(long count) {
        classLoads.addAndGet(count);
    }

    public static void logJarLoads(long count) {
        jarLoads.addAndGet(count);
    }

    public static void logMethodEntries(long count) {
        methodEntries.addAndGet(count);
    }

    public static void logSkippedClassLoadEvent() {
        skippedClassLoadEvents.incrementAndGet();
    }

    public static void logArtifactBytes(long bytes) {
        artifactBytes.addAndGet(bytes);
    }

    public static void logJarLoadEventReported() {
        jarLoadEventsReported.incrementAndGet();
    }

    public static void logJarLoadEventConfirmed() {
        jarLoadEventsConfirmed.incrementAndGet();
    }

    public static void logJarWaitingTime(long millis) {
        jarWaitingTimeMillis.addAndGet(millis);
    }

    /**
     * A created cache adds one to the count and its bytes to the byte total; deleted caches add
     * bytes only, with no count kept.
     */
    public static void logJarCacheCreated(long bytes) {
        jarCachesCreated.incrementAndGet();
        jarCacheBytesCreated.addAndGet(bytes);
    }

    public static void logJarCacheDeleted(long bytes) {
        jarCacheBytesDeleted.addAndGet(bytes);
    }

    public static void logJarLoadPostponedDueToNoSpaceYet() {
        jarLoadsPostponedForSpace.incrementAndGet();
    }

    /**
     * Records the time the shutdown took before the VM_SHUTDOWN event, and gives the payload of
     * the VM_PERFORMANCE_METRICS event.
     */
    public static Map<String, Object> logPreShutdown(long millis) {
        // Set before taking the snapshot so the returned payload already holds this time.
        preShutdownMillis = millis;
        return metrics();
    }

    public static void logShutdown(long millis) {
        shutdownMillis = millis;
    }

    /**
     * Builds a new LinkedHashMap on each call, with keys in this fixed order. Each counter is read
     * on its own, so counts changing meanwhile may be caught at slightly different moments.
     */
    private static Map<String, Object> metrics() {
        Map<String, Object> metrics = new LinkedHashMap<>();
        metrics.put("eventBatches", eventBatches.get());
        metrics.put("batchedEvents", batchedEvents.get());
        metrics.put("classLoads", classLoads.get());
        metrics.put("jarLoads", jarLoads.get());
        metrics.put("methodEntries", methodEntries.get());
        metrics.put("skippedClassLoadEvents", skippedClassLoadEvents.get());
        metrics.put("artifactBytes", artifactBytes.get());
        metrics.put("jarLoadEventsReported", jarLoadEventsReported.get());
        metrics.put("jarLoadEventsConfirmed", jarLoadEventsConfirmed.get());
        metrics.put("jarWaitingTimeMillis", jarWaitingTimeMillis.get());
        metrics.put("jarCachesCreated", jarCachesCreated.get());
        metrics.put("jarCacheBytesCreated", jarCacheBytesCreated.get());
        metrics.put("jarCacheBytesDeleted", jarCacheBytesDeleted.get());
        metrics.put("jarLoadsPostponedForSpace", jarLoadsPostponedForSpace.get());
        metrics.put("jdkAccessor", jdkAccessorEnabled);
        metrics.put("preShutdownMillis", preShutdownMillis);
        return metrics;
    }

    /**
     * Logs the metrics and the time the whole shutdown took.
     */
    public static void report() {
        // shutdownMillis appears only here, and is -1 if logShutdown has not run yet.
        logger.info("Performance metrics: %s, shutdownMillis=%d", metrics(), shutdownMillis);
    }
}
