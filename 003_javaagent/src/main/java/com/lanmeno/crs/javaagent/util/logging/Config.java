/*
 * Holds the level and stacktrace flag for one channel's upstream (remote) and downstream (stderr)
 * streams, each in its own atomic, so reconfigure can change them while other threads read them
 * through the getters. The four values are set and read separately, so a reader may see one
 * stream's level and flag taken from different reconfigure calls.
 */
package com.lanmeno.crs.javaagent.util.logging;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class Config {

    private final AtomicReference<Logger.Level> upstream;
    private final AtomicReference<Logger.Level> downstream;
    private final AtomicBoolean upstreamStacktrace;
    private final AtomicBoolean downstreamStacktrace;

    public Config(Logger.Level upstream, Logger.Level downstream, boolean upstreamStacktrace, boolean downstreamStacktrace) {
        this.upstream = new AtomicReference<>(upstream);
        this.downstream = new AtomicReference<>(downstream);
        this.upstreamStacktrace = new AtomicBoolean(upstreamStacktrace);
        this.downstreamStacktrace = new AtomicBoolean(downstreamStacktrace);
    }

    public Logger.Level getUpstreamLevel() {
        return upstream.get();
    }

    public Logger.Level getDownstreamLevel() {
        return downstream.get();
    }

    public boolean showUpstreamStacktrace() {
        return upstreamStacktrace.get();
    }

    public boolean showDownstreamStacktrace() {
        return downstreamStacktrace.get();
    }

    /**
     * Takes downstream first, the reverse of the constructor's upstream-first order; a null entry
     * leaves that stream's level and flag unchanged.
     */
    public void reconfigure(Map.Entry<Logger.Level, Boolean> downstream, Map.Entry<Logger.Level, Boolean> upstream) {
        if (downstream != null) {
            this.downstream.set(downstream.getKey());
            this.downstreamStacktrace.set(downstream.getValue());
        }
        if (upstream != null) {
            this.upstream.set(upstream.getKey());
            this.upstreamStacktrace.set(upstream.getValue());
        }
    }
}
