package com.lanmeno.crs.forwarder.system.state;

import com.lanmeno.crs.forwarder.ForwarderSession;
import com.lanmeno.crs.forwarder.system.ForwarderVersionProvider;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gives the state of this forwarder as the code already knows it: its session, version and the
 * process it runs in.
 */
public class ForwarderMonitor {

    private ForwarderMonitor() {
    }

    /**
     * @param extended whether the revision and the figures of the JVM are added
     */
    public static State getState(boolean extended) {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("sessionId", ForwarderSession.sessionId());
        state.put("version", ForwarderVersionProvider.getForwarderVersion());
        state.put("startTime", Instant.ofEpochMilli(runtime.getStartTime()));
        state.put("uptime", Duration.ofMillis(runtime.getUptime()));
        if (extended) {
            Runtime jvm = Runtime.getRuntime();
            state.put("revision", ForwarderVersionProvider.getForwarderRevision());
            state.put("javaVersion", runtime.getSpecVersion() + " (" + runtime.getVmVersion() + ")");
            state.put("availableProcessors", jvm.availableProcessors());
            state.put("heapUsedBytes", jvm.totalMemory() - jvm.freeMemory());
            state.put("heapMaxBytes", jvm.maxMemory());
            state.put("threadCount", ManagementFactory.getThreadMXBean().getThreadCount());
        }
        return new State(state);
    }

    /**
     * A snapshot of the forwarder state.
     */
    public static class State {

        private final Map<String, Object> values;

        private State(Map<String, Object> values) {
            this.values = values;
        }

        public Map<String, Object> toMap() {
            return values;
        }
    }
}
