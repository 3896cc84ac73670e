/*
 * Compares the log level from the settings with the root logger's level as read at construction.
 * If the two differ, it sets the new level on every logger in the Logback context.
 */
package com.lanmeno.crs.forwarder.system;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.lanmeno.crs.forwarder.ForwarderSession;
import com.lanmeno.crs.forwarder.settings.ForwarderSettings;

import org.slf4j.Logger;

/**
 * Helper class for logging level updates.
 */
public class LogLevelUpdater {

    private static final Logger logger = ForwarderSession.LoggerFactory.getLogger(LogLevelUpdater.class);

    private final Level rootLevel;
    private final Level desiredLevel;

    public LogLevelUpdater(ForwarderSettings settings) {
        ch.qos.logback.classic.Logger root =
                (ch.qos.logback.classic.Logger) ForwarderSession.LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        rootLevel = root.getLevel();
        // A null or unrecognised level name falls back to the current root level, so
        // updateIfChanged then does nothing.
        desiredLevel = Level.toLevel(settings.getLogLevel(), rootLevel);
    }

    public void updateIfChanged() {
        if (desiredLevel != rootLevel) {
            LoggerContext context = (LoggerContext) ForwarderSession.LoggerFactory.getILoggerFactory();
            // Sets the level on every known logger, not only the root, so loggers that have their
            // own level are overridden too.
            context.getLoggerList().forEach(it -> it.setLevel(desiredLevel));
            logger.info("Logging level changed: from={}, to={}", rootLevel, desiredLevel);
        }
    }

}
