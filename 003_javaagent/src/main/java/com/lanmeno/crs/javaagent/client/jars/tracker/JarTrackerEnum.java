package com.lanmeno.crs.javaagent.client.jars.tracker;

/**
 * Processing steps a JarTracker can be at; only the latest one set by trace is kept, with no
 * history.
 */
public enum JarTrackerEnum {
    NONE,

    // before jar allocation on tempFS
    BEFORE_TEMP_ALLOCATION,
    ON_TEMP_ALLOCATION_CALLBACK,
    ON_NOT_ENOUGH_TEMPFS_LIMIT,
    TEMPFILE_ALLOCATED,
    TEMPFILE_IS_DELETING,
    TEMPFILE_IS_NOT_REQUIRED,

    // before minimal event reporting
    BEFORE_REPORT_MINIMAL_EVENT,
    MINIMAL_EVENT_FINALIZER,

    MINIMAL_EVENT_ON_COUNTDOWN,
    // minimal event was sent
    MINIMAL_EVENT_SENT_SUCCESSFULLY,
    MINIMAL_EVENT_WAS_NOT_SENT_DUE_TO_ERROR,

    // received jar detailed response
    JAR_DETAILS_RECEIVED,

    // there is no info for jar in entry details
    JAR_DETAILS_NONE,
    JAR_DETAILS_ALL_HASHES,

    BEFORE_REPORTING_NESTED,
    ALL_NESTED_REPORTED,
    NESTED_JAR_REPORTING_ERROR,

    // before full event reporting
    BEFORE_REPORT_FULL_EVENT,
    // set after full jar event was sent
    FULL_EVENT_SENT_SUCCESFULLY,
    FULL_EVENT_WAS_NOT_SENT_DUE_TO_ERROR,

    // before report class path attribute of manifest
    BEFORE_REPORT_CLASS_PATH_ATTRIBUTE
}
