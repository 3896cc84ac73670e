/*
 * Values a JarTracker stores through traceDetails and prints as "details"; NO_INFO is the default.
 */
package com.lanmeno.crs.javaagent.client.jars.tracker;

public enum JarDetailsEnum {
    NO_INFO,

    FORCED,
    REQUESTED,
    NOT_NEEDED
}
