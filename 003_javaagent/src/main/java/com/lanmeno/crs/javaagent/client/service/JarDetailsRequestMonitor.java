/*
 * Matches jar-detail requests arriving from the server with jars waiting for them. waitFor
 * registers a pending entry keyed by hash and jar name and raises the in-progress counter;
 * processVmJarInfoRequest, registered as a listener in the constructor, removes the matching entry
 * and passes the details level to its consumer. cancel(JarAccess) and a replacing waitFor instead
 * end an entry with a null level and a "canceled" exception. Each way of ending an entry lowers
 * the counter once, and expectingRequests reads it. stop marks jars still waiting as unfinished.
 */
package com.lanmeno.crs.javaagent.client.service;

import com.lanmeno.crs.javaagent.client.Tweaks;
import com.lanmeno.crs.javaagent.client.Utils;
import com.lanmeno.crs.javaagent.client.jars.JarAccess;
import com.lanmeno.crs.javaagent.client.jars.VmJarInfoRequestSupport;
import com.lanmeno.crs.javaagent.client.jars.VmJarInfoRequestSupport.VmJarInfoRequest;
import com.lanmeno.crs.javaagent.client.jars.tracker.JarUnfinishedReasonEnum;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

public class JarDetailsRequestMonitor extends MonitorService {
    private final Logger logger = Logger.getLogger(getClass());
    /**
     * Number of waits not yet ended: raised once in waitFor and lowered once when the entry is
     * answered, cancelled or replaced.
     */
    private final AtomicLong taskInProgressCounter = new AtomicLong();
    private final boolean requestFullJarLoadedEvents;

    /**
     * Makes the queue-full error log only once; later overflows still throw but log nothing.
     */
    private boolean fullQueueErrorSent = false;

    // When requestFullJarLoadedEvents is set, every server request is answered with ALL_HASHES details level.
    public JarDetailsRequestMonitor(boolean requestFullJarLoadedEvents) {
        this.requestFullJarLoadedEvents = requestFullJarLoadedEvents;
        // The listener is added on construction, and start adds nothing further.
        ServerRequestsService.addListener(VmJarInfoRequestSupport.VmJarInfoRequest.class, this::processVmJarInfoRequest);
    }

    @Override
    public void start() {
    }

    /**
     * True only while the wait-all tweak is on and at least one wait is pending.
     */
    public boolean expectingRequests() {
        return Tweaks.WAIT_ALL_JAR_REQUESTS && taskInProgressCounter.get() > 0L;
    }

    @Override
    public void stop(Utils.Deadline deadline) {
        logger.trace("stop (ntd) finished, deadline=%s; unfinished details requests: %d; task in progress counter: %d",
                deadline, detailsRequestToExpectMap.size(), taskInProgressCounter.get());
        // Entries are only marked, not removed from the map.
        for (Map.Entry<String, DetailsRequestToExpect> entry : detailsRequestToExpectMap.entrySet()) {
            entry.getValue().jarAccess.getTracker().unfinished(JarUnfinishedReasonEnum.WAITING_FOR_DETAILS);
        }
    }

    @Override
    public void terminate() {
        cancel();
    }

    @Override
    public void cancel() {
    }

    /**
     * A pending wait: the jar it is for, the consumer to call with the outcome, and the executor
     * stored alongside.
     */
    private static class DetailsRequestToExpect {
        public final JarAccess jarAccess;
        public final ExecutorService executor;
        public final BiConsumer<VmJarInfoRequest.DetailsLevel, Exception> consumer;

        public DetailsRequestToExpect(ExecutorService executor, JarAccess jarAccess, BiConsumer<VmJarInfoRequest.DetailsLevel, Exception> consumer) {
            this.executor = executor;
            this.jarAccess = jarAccess;
            this.consumer = consumer;
        }

        @Override
        public String toString() {
            return "DetailsRequestToExpect[" + jarAccess + "]";
        }
    }

    private final Map<String, DetailsRequestToExpect> detailsRequestToExpectMap = new ConcurrentHashMap<>();

    /**
     * Both key builders must give equal strings for the same jar: the request's CD hash and path
     * must equal the jar's hash and name, so hash h and name a.jar give "h:a.jar" on both sides.
     */
    private String getKey(VmJarInfoRequest vmJarInfoRequest) {
        return vmJarInfoRequest.getCDHash() + ":" + vmJarInfoRequest.getPath();
    }

    private String getKey(JarAccess ja) {
        return ja.getHash() + ":" + ja.getJarName();
    }

    private void processVmJarInfoRequest(VmJarInfoRequest vmJarInfoRequest) {
        logger.trace("requested processVmJarInfoRequest: " + vmJarInfoRequest);
        // Removal makes delivery one-shot; a duplicate request for the same key finds nothing and
        // only logs a warning.
        DetailsRequestToExpect request = detailsRequestToExpectMap.remove(getKey(vmJarInfoRequest));
        if (request == null) {
            logger.warning("Failed to process vmJarInfoRequest=(" + vmJarInfoRequest +
                    "), there is no corresponding request in queue");
            return;
        }
        request.jarAccess.setInitiatedBy(JarAccess.InitiatedBy.SERVER_REQUEST);
        logger.trace("task processVmJarInfoRequest: " + vmJarInfoRequest);
        try {
            VmJarInfoRequest.DetailsLevel detailsLevel = vmJarInfoRequest.getDetailsLevel();
            // Overrides whatever level the server asked for.
            if (requestFullJarLoadedEvents) {
                detailsLevel = VmJarInfoRequest.DetailsLevel.ALL_HASHES;
            }
            request.consumer.accept(detailsLevel, null);
        } finally {
            // Lowered in finally so a consumer that throws still ends the wait in the count.
            taskInProgressCounter.decrementAndGet();
        }
    }

    /**
     * Does nothing if no wait is pending for this jar; otherwise the consumer gets a null level
     * and a "canceled" exception.
     */
    public void cancel(JarAccess jarAccess) {
        logger.trace("canceling waiting for detail level request for %s", jarAccess);
        DetailsRequestToExpect details = detailsRequestToExpectMap.remove(getKey(jarAccess));
        if (null != details) {
            details.consumer.accept(null, new RuntimeException("canceled"));
            taskInProgressCounter.decrementAndGet();
        }
    }

    public void waitFor(ExecutorService executor, JarAccess jarAccess,
                        BiConsumer<VmJarInfoRequest.DetailsLevel, Exception> consumer) {
        logger.trace("schedule waiting for detail level request for %s", jarAccess);
        // The check is size > limit before inserting, so the map can hold one entry over the
        // limit: with a limit of 2, sizes 0, 1 and 2 all pass and the third put leaves 3 entries.
        if (detailsRequestToExpectMap.size() > Tweaks.jarLoadMonitorTaskQueueSize) {
            if (!fullQueueErrorSent) {
                logger.error("JarDetailsRequestMonitor queue limit has been reached (jarLoadMonitorTaskQueueSize == %d)", Tweaks.jarLoadMonitorTaskQueueSize);
                fullQueueErrorSent = true;
            }

            throw new RuntimeException("limit reached: detailsRequestToExpectMap.size[" + detailsRequestToExpectMap.size() +
                    "] > Tweaks.jarLoadMonitorTaskQueueSize["+ Tweaks.jarLoadMonitorTaskQueueSize + "]");
        }

        // Raised before the put, so when an entry is replaced the decrement below brings the net
        // change back to one per live entry.
        taskInProgressCounter.incrementAndGet();
        DetailsRequestToExpect replaced = detailsRequestToExpectMap.put(getKey(jarAccess), new DetailsRequestToExpect(executor, jarAccess, consumer));
        // An earlier wait for a jar of the same hash and name ends as a cancelled one.
        if (null != replaced) {
            replaced.consumer.accept(null, new RuntimeException("canceled"));
            taskInProgressCounter.decrementAndGet();
        }
    }
}
