package com.lanmeno.crs.util.logging;

import com.lanmeno.crs.client.Tweaks;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Logging helper.
 *
 */
public class LoggingHelper {
    private static AtomicInteger unhandledExceptionsCounter = new AtomicInteger();
    private static Set<String> knownExceptions = Collections.synchronizedSet(new HashSet<>());

    /**
     * Report unexpected exception ONCE, ignoring any subsequent occurrence of the same exception.
     */
    public static void logUnhandledException(Logger logger, Logger.Level level, Throwable e) {
        // Counted before any early return, so statistics also include exceptions that were never
        // logged, such as duplicates.
        unhandledExceptionsCounter.incrementAndGet();
        // Once the set holds Tweaks.dedupSize keys, no further exceptions are logged, which bounds
        // its memory.
        if (logger == null || level == null || knownExceptions.size() >= Tweaks.dedupSize) {
            return;
        }
        try {
            // Key is the exception text plus every stack frame, so the same exception from another
            // call path is logged again.
            String key = Objects.toString(e) +
                    Arrays.stream(e.getStackTrace()).map(o -> Objects.toString(o)).collect(Collectors.joining(","));
            // Set.add checks and inserts in one step, so two threads cannot both log the same key.
            if (!knownExceptions.add(key)) {
                return;
            }
            logger.log(level, "Unexpected exception %s", e);
        } catch (Throwable ee) {
            // do not allow to throw exceptions here
            ee.printStackTrace();
        }
    }

    public static void logStatistics(Logger logger, Logger.Level level) {
        try {
            int count = unhandledExceptionsCounter.get();
            if (count == 0) {
                return;
            }
            logger.log(level,"%d exceptions were unhandled", count);
        } catch (Throwable e) {
            // do not allow to throw exceptions here
            e.printStackTrace();
        }
    }
}
