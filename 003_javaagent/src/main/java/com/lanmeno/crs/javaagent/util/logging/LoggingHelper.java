/*
 * Counts every reported unhandled exception and logs each distinct one once, keyed by its string
 * form plus its comma-joined stack frames. logStatistics reports the running total, which is never
 * reset. Once the dedup set reaches Tweaks.dedupSize, new exceptions are still counted but no
 * longer logged.
 */
package com.lanmeno.crs.javaagent.util.logging;

import com.lanmeno.crs.javaagent.client.Tweaks;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class LoggingHelper {
    private static AtomicInteger unhandledExceptionsCounter = new AtomicInteger();
    private static Set<String> knownExceptions = Collections.synchronizedSet(new HashSet<>());
    public static void logUnhandledException(Logger logger, Logger.Level level, Throwable t) {
        // Counted before the null checks, so calls without a logger or level still show up in the
        // statistics.
        unhandledExceptionsCounter.incrementAndGet();
        if (logger == null || level == null) {
            return;
        }
        if (knownExceptions.size() < Tweaks.dedupSize) {
            try {
                String exceptionFingerprints = Objects.toString(t) +
                        Arrays.stream(t.getStackTrace()).map(e -> Objects.toString(e)).collect(Collectors.joining(","));
                // Set.add checks and inserts in one step, so two threads cannot both log it.
                if (!knownExceptions.add(exceptionFingerprints)) {
                    return;
                }
                logger.log(level, "Unexpected exception %s", t);
            } catch (Throwable loggingFailure) {
                // Failures while fingerprinting or logging go to stderr instead of reaching the
                // caller.
                loggingFailure.printStackTrace();
            }
        }
    }

    public static void logStatistics(Logger logger, Logger.Level level) {
        try {
            int amount = unhandledExceptionsCounter.get();
            if (amount == 0) {
                return;
            }
            logger.log(level, "%d exceptions were unhandled", amount);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
