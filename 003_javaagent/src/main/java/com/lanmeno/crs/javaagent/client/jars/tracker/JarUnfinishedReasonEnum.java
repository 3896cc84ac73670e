/*
 * Why a JarTracker is still IN_PROGRESS; WAITING_FOR_EXECUTOR is its initial reason.
 */
package com.lanmeno.crs.javaagent.client.jars.tracker;

public enum JarUnfinishedReasonEnum {
    WAITING_FOR_EXECUTOR,
    WAITING_FOR_TEMP_FS,
    WAITING_FOR_DETAILS
}
