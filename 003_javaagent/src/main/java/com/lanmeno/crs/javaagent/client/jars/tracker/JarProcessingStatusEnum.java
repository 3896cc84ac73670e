/*
 * Overall outcome a JarTracker prints; it stays IN_PROGRESS until finish or cancel sets one of the
 * others.
 */
package com.lanmeno.crs.javaagent.client.jars.tracker;

public enum JarProcessingStatusEnum {
    IN_PROGRESS,
    CANCELLED,
    FINISHED,
    FINISHED_WITH_ERRORS;
}
