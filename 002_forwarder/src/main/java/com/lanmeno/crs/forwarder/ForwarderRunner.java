/*
 * Entry point. It starts a logging session, loads the settings and applies their log level, builds
 * the Forwarder and registers a shutdown hook that stops it. It then blocks in start(). Settings
 * errors exit with status 1; a failed authorization or a runtime error exits with status 2.
 */
package com.lanmeno.crs.forwarder;

import com.lanmeno.crs.forwarder.settings.ForwarderSettings;
import com.lanmeno.crs.forwarder.settings.GeneralSettingsProvider;
import com.lanmeno.crs.forwarder.settings.SettingsProvider;
import com.lanmeno.crs.forwarder.system.LogLevelUpdater;
import com.lanmeno.crs.forwarder.system.state.ForwarderMonitor;

import org.slf4j.Logger;

/**
 * Launcher of the Forwarder application
 */
public class ForwarderRunner {

    private static final Logger logger = ForwarderSession.LoggerFactory.getLogger(ForwarderRunner.class);

    public static void main(String[] args) {
        // Started first, so the session id is in the MDC before the messages that follow are
        // logged.
        String sessionId = ForwarderSession.startSession();
        logger.info("New forwarder session started: sessionId={}", sessionId);
        final ForwarderSettings settings;
        try {
            SettingsProvider settingsProvider = new GeneralSettingsProvider();
            settings = settingsProvider.getForwarderSettings();
            new LogLevelUpdater(settings).updateIfChanged();
        } catch (Exception e) {
            ForwarderUtils.logException(logger, e, "Invalid settings are specified when starting the forwarder");
            ForwarderUtils.shutdownForwarder(1);
            return;
        }
        Forwarder forwarder = new Forwarder(settings);
        // Registered only once the forwarder exists, so a settings failure never triggers a stop
        // on an unbuilt instance.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(forwarder)));
        try {
            boolean started = forwarder.start();
            if (!started) {
                logger.error("Failed to authorize the forwarder, the application will be stopped");
                ForwarderUtils.shutdownForwarder(2);
            }
        } catch (Exception e) {
            ForwarderUtils.logException(logger, e, "An error occurred while running the forwarder");
            ForwarderUtils.shutdownForwarder(2);
        }
    }

    /**
     * The stats are logged in finally, so they appear even when stopping throws.
     */
    private static void stop(Forwarder forwarder) {
        try {
            forwarder.stop();
        } catch (Exception e) {
            ForwarderUtils.logException(logger, e, "An error occurred while stopping the Forwarder");
        } finally {
            logger.info("Forwarder stats: {}", ForwarderMonitor.getState(false).toMap());
        }
    }
}
