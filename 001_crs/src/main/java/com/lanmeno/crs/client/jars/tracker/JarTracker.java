/*
 * Records the processing state of one jar, identified by its jar file, URL and path, and writes a
 * one-line summary of that state to the logger. The state-changing calls trace, unfinished, finish
 * and cancel each update a field and then log the rebuilt message at trace level. traceDetails and
 * traceError only record their input, which shows up in the next logged message. hasStatus,
 * statusIn and assertStatusIn compare the current status against expected ones, and assertStatusIn
 * logs a warning on a mismatch.
 */
package com.lanmeno.crs.client.jars.tracker;

import com.lanmeno.crs.util.logging.Logger;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

/*
 * This class is used for conducting jar state into log
 */
public class JarTracker {

    private final Logger logger = Logger.getLogger(JarTracker.class);

    private JarFile jar;
    private URL url;
    private String path;

    /**
     * With these starting values, a message built before any call reads "IN_PROGRESS
     * [WAITING_FOR_EXECUTOR] status=NONE, details=NO_INFO".
     */
    private JarTrackerEnum state = JarTrackerEnum.NONE;
    private JarDetailsEnum jarDetails = JarDetailsEnum.NO_INFO;
    private JarUnfinishedReasonEnum unfinishedReason = JarUnfinishedReasonEnum.WAITING_FOR_EXECUTOR;
    /**
     * Filled by traceError and cancel and never cleared, so finish reports FINISHED_WITH_ERRORS
     * once anything has been added.
     */
    private final List<Exception> exceptions = new ArrayList<>();
    private JarProcessingStatusEnum processingStatus = JarProcessingStatusEnum.IN_PROGRESS;

    public JarTracker(JarFile jar, URL url, String path) {
        this.jar = jar;
        this.url = url;
        this.path = path;
    }

    public void info() {
        logger.info(getMessage());
    }

    public void trace(JarTrackerEnum jarTrackerEnum) {
        state = jarTrackerEnum;
        logger.trace(getMessage());
    }
    
    public void unfinished(JarUnfinishedReasonEnum unfinishedReason) {
        this.unfinishedReason = unfinishedReason;
        // Sets the status back to IN_PROGRESS, which makes getMessage print the new reason.
        processingStatus = JarProcessingStatusEnum.IN_PROGRESS;
        logger.trace(getMessage());
    }

    private String getJarName() {
        // A tracker built without a jar prints "name=null".
        return jar != null ? jar.getName() : null;
    }

    private String getMessage() {
        StringBuilder builder = new StringBuilder();
        builder.append("JarTracker ");
        builder.append("[name=").append(getJarName()).append(", url=").append(url).append(", path=").append(path).append("] ");
        builder.append(processingStatus).append(" ");
        // The unfinished reason is printed only while processing is in progress.
        if (processingStatus == JarProcessingStatusEnum.IN_PROGRESS) {
            builder.append("[").append(unfinishedReason).append("] ");
        }
        builder.append("status=").append(state).append(", details=").append(jarDetails);

        // Each exception goes on its own tab-indented line under a header, so two exceptions give
        // ",\nexceptions: \n\tE1\n\tE2".
        if (exceptions.size() > 0) {
            builder.append(",\n" + exceptions.stream()
                    .map(e -> Objects.toString(e))
                    .collect(Collectors.joining("\n\t", "exceptions: \n\t", ""))
            );
        }

        return builder.toString();
    }

    /**
     * Nothing is logged here, and the value first appears in the next message.
     */
    public void traceDetails(JarDetailsEnum jarDetails) {
        this.jarDetails = jarDetails;
    }
    
    public void traceError(Exception e) {
        exceptions.add(e);
    }

    public void finish() {
        processingStatus = exceptions.isEmpty() ? JarProcessingStatusEnum.FINISHED : JarProcessingStatusEnum.FINISHED_WITH_ERRORS;
        logger.trace(getMessage());
    }

    public void cancel(Exception reason) {
        // A null reason still cancels but adds no exception to the message.
        if (reason != null) {
            exceptions.add(reason);
        }
        processingStatus = JarProcessingStatusEnum.CANCELLED;
        logger.trace(getMessage());
    }

    public boolean hasStatus(JarTrackerEnum status) {
        return state.equals(status);
    }

    /**
     * An empty argument list matches nothing and returns false.
     */
    public boolean statusIn(JarTrackerEnum ... statuses) {
        return Arrays.stream(statuses).anyMatch(s -> hasStatus(s));
    }

    @Override
    public String toString() {
        return getMessage();
    }

    /**
     * presence is text placed after the tracker description in the warning. The method returns
     * false only after logging that warning, so callers can branch on the result.
     */
    public boolean assertStatusIn(String presence, JarTrackerEnum ... expectedStatuses) {
        if (!statusIn(expectedStatuses)) {
            logger.warning("Unexpected state of %s %s: expected actual=%s, to be in [%s]",
                    this,
                    presence,
                    state,
                    Arrays.stream(expectedStatuses)
                            .map(s -> Objects.toString(s))
                            .collect(Collectors.joining(","))
            );
            return false;
        }
        
        return true;
    }
}
