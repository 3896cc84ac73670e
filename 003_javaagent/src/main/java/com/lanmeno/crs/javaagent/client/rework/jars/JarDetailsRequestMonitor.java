/*
 * Pairs jar accesses that wait for a server-chosen details level with the VmJarInfoRequest
 * messages that later supply it. waitFor stores a pending entry keyed by hash and jar name. The
 * listener registered in the constructor removes the entry whose key matches the request's CD hash
 * and path, then hands the details level to its consumer. cancel, or a new wait under the same
 * key, ends an entry by passing a null level and a "canceled" exception instead. An atomic counter
 * tracks open waits for expectingRequests; start and cancel() do nothing.
 */
package com.lanmeno.crs.javaagent.client.rework.jars;

import com.lanmeno.crs.javaagent.client.Tweaks;
import com.lanmeno.crs.javaagent.client.Utils;
import com.lanmeno.crs.javaagent.client.rework.jars.VmJarInfoRequestSupport.VmJarInfoRequest;
import com.lanmeno.crs.javaagent.client.rework.jars.VmJarInfoRequestSupport.VmJarInfoRequest.DetailsLevel;
import com.lanmeno.crs.javaagent.client.service.ServerRequestsService;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

public class JarDetailsRequestMonitor extends MonitorService {
    private final Logger logger = Logger.getLogger(getClass());
    /**
     * Raised once per waitFor, and lowered once whenever an entry leaves the map through a server
     * request, cancel or replacement.
     */
    private final AtomicLong taskInProgressCounter = new AtomicLong();

    @Override
    public void start() {}

    public boolean expectingRequests() {
        // True only when the WAIT_ALL_JAR_REQUESTS tweak is on and at least one wait is still
        // open.
        return Tweaks.WAIT_ALL_JAR_REQUESTS && (taskInProgressCounter.get() > 0);
    }
    @Override
    public void stop(final Utils.Deadline deadline) {
        logger.trace("stop (ntd) finished, deadline=%s; unfinished details requests: %d; task in progress counter: %d", deadline, detailsRequestToExpectMap.size(), taskInProgressCounter.get());
        if (Tweaks.DEBUG_JARLOAD) {
            for (String k : detailsRequestToExpectMap.keySet()) {
                logger.trace("unfinished details request: %s : %s", k, detailsRequestToExpectMap.get(k));
            }
        }
    }

    @Override
    public void cancel() {

    }


    private static class DetailsRequestToExpect {
        public final JarAccess jarAccess;
        public final ExecutorService executor;
        public final BiConsumer<DetailsLevel, Exception> consumer;


        public DetailsRequestToExpect(final ExecutorService executor, final JarAccess jarAccess, final BiConsumer<DetailsLevel, Exception> consumer) {
            this.executor = executor;
            this.jarAccess = jarAccess;
            this.consumer = consumer;
        }

        @Override
        public String toString() {
            return "DetailsRequestToExpect[" + jarAccess + "]";
        }
    }

    /**
     * Keys come from the two getKey overloads, so a wait and a server request match only when
     * their hash and name or path text are identical.
     */
    private final Map<String, DetailsRequestToExpect> detailsRequestToExpectMap = new ConcurrentHashMap<>();

    public JarDetailsRequestMonitor() {
        ServerRequestsService.addListener(VmJarInfoRequest.class, this::processVmJarInfoRequest);
    }

    private String getKey(VmJarInfoRequest vmJarInfoRequest) {
        return vmJarInfoRequest.getCDHash() + ":" + vmJarInfoRequest.getPath();
    }

    private String getKey(JarAccess ja) {
        return ja.getHash() + ":" + ja.getJarName();
    }


    /**
     * The entry is removed before its consumer runs, so a second request for the same key finds
     * nothing and is only logged; unmatched requests leave the counter unchanged. The finally
     * block lowers the counter even if the consumer throws.
     */
    private void processVmJarInfoRequest(VmJarInfoRequest vmJarInfoRequest) {
        logger.trace("requested processVmJarInfoRequest: " + vmJarInfoRequest);
        DetailsRequestToExpect request = detailsRequestToExpectMap.remove(getKey(vmJarInfoRequest));
        if (request == null) {
            logger.warning("Failed to process vmJarInfoRequest=(" + vmJarInfoRequest + "), there is no corresponding request in queue");
            return;
        }
        request.jarAccess.setInitiatedBy(JarAccess.InitiatedBy.SERVER_REQUEST);
        logger.trace("task processVmJarInfoRequest: " + vmJarInfoRequest);
        try {
            request.consumer.accept(vmJarInfoRequest.getDetailsLevel(), null);
        } finally {
            taskInProgressCounter.decrementAndGet();
        }
    }

    public void cancel(JarAccess jarAccess) {
        logger.trace("canceling waiting for detail level request for %s", jarAccess);
        DetailsRequestToExpect details = detailsRequestToExpectMap.remove(getKey(jarAccess));
        if (null != details) {
            details.consumer.accept(null, new RuntimeException("canceled"));
            taskInProgressCounter.decrementAndGet();
        }
    }

    public void waitFor(final ExecutorService executor, final JarAccess jarAccess, final BiConsumer<DetailsLevel, Exception> consumer) {
        logger.trace("schedule waiting for detail level request for %s", jarAccess);
        // The size check runs before the new entry is added, so with a limit of 2 and two entries
        // waiting the call still succeeds and the map grows to 3.
        if (detailsRequestToExpectMap.size() > Tweaks.jarLoadMonitorTaskQueueSize) {
            logger.error("JarDetailsRequestMonitor queue limit has been reached (jarLoadMonitorTaskQueueSize == %d)", Tweaks.jarLoadMonitorTaskQueueSize);
            throw new RuntimeException("limit reached: detailsRequestToExpectMap.size[" + detailsRequestToExpectMap.size() + "] > Tweaks.jarLoadMonitorTaskQueueSize[" + Tweaks.jarLoadMonitorTaskQueueSize + "]");
        }
        taskInProgressCounter.incrementAndGet();
        DetailsRequestToExpect replaced = detailsRequestToExpectMap.put(getKey(jarAccess), new DetailsRequestToExpect(executor, jarAccess, consumer));
        // An earlier wait for a jar of the same hash and name ends as a cancelled one.
        if (null != replaced) {
            replaced.consumer.accept(null, new RuntimeException("canceled"));
            taskInProgressCounter.decrementAndGet();
        }
    }
}
