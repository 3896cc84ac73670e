/*
 * Writes an extended state snapshot of the forwarder, as JSON, to the report file at a fixed rate
 * on one background thread, from construction until stop shuts that thread down. Without a report
 * file neither the thread nor the schedule exists, and stop has nothing to do.
 */
package com.lanmeno.crs.forwarder.system.state;

import com.lanmeno.crs.forwarder.ForwarderSession;
import com.lanmeno.crs.forwarder.ForwarderUtils;
import com.lanmeno.crs.forwarder.Stoppable;
import com.lanmeno.crs.forwarder.settings.ForwarderSettings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Writes the forwarder state to the report file every check period. It starts itself when it is
 * created, and does nothing when no report file is set.
 */
public class PeriodicForwarderStateMonitor implements Stoppable {

    private static final Logger logger = ForwarderSession.LoggerFactory.getLogger(PeriodicForwarderStateMonitor.class);

    /**
     * Used when a report file is set without a check period.
     */
    private static final Duration DEFAULT_CHECK_PERIOD = Duration.ofMinutes(1);

    private final Path reportFile;
    private final ScheduledExecutorService scheduler;

    public PeriodicForwarderStateMonitor(ForwarderSettings settings) {
        this.reportFile = settings.getForwarderStateReport();
        // A null scheduler marks the disabled case, which stop checks for.
        if (reportFile == null) {
            scheduler = null;
            return;
        }
        Duration period = settings.getForwarderStateCheckPeriodAsDuration();
        // A missing period falls back to one minute, 60000 ms; a period of "300ms" gives 300.
        long periodInMs = (period == null ? DEFAULT_CHECK_PERIOD : period).toMillis();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // An initial delay of 0 writes the first report at once.
        scheduler.scheduleAtFixedRate(this::writeReport, 0, periodInMs, TimeUnit.MILLISECONDS);
        logger.info("Forwarder state will be reported periodically: reportFile={}, periodMs={}", reportFile, periodInMs);
    }

    private void writeReport() {
        try {
            // Each run replaces the whole file with a fresh snapshot, JVM figures included since
            // extended is true.
            Files.write(reportFile, ForwarderUtils.mapToJson(ForwarderMonitor.getState(true).toMap()).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Logged and not rethrown: an exception escaping a scheduleAtFixedRate task would
            // cancel all later runs.
            ForwarderUtils.logException(logger, e, "Failed to write the forwarder state report: reportFile={}", reportFile);
        }
    }

    @Override
    public void stop() throws Exception {
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
    }
}
