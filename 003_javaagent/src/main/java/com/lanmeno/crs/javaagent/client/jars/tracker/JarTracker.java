/*
 * Keeps one jar's progress and logs a one-line snapshot on trace, unfinished, finish and cancel.
 * Callers move the step with trace, say why work is pending with unfinished, and attach details
 * and exceptions. They then close with finish or cancel. getMessage builds every logged line and
 * toString from the same fields, so each log shows the full current state.
 */
package com.lanmeno.crs.javaagent.client.jars.tracker;

import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

public class JarTracker {
    private final Logger logger = Logger.getLogger(JarTracker.class);

    private JarFile jar;
    private URL url;
    private String path;
    private JarTrackerEnum state = JarTrackerEnum.NONE;
    private JarDetailsEnum jarDetails = JarDetailsEnum.NO_INFO;
    /**
     * Printed only while processingStatus is IN_PROGRESS.
     */
    private JarUnfinishedReasonEnum unfinishedReason = JarUnfinishedReasonEnum.WAITING_FOR_EXECUTOR;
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

    public void trace(JarTrackerEnum state) {
        this.state = state;
        logger.trace(getMessage());
    }

    /**
     * This also returns a finished or cancelled tracker to IN_PROGRESS, so its reason shows again
     * in the next message.
     */
    public void unfinished(JarUnfinishedReasonEnum reason) {
        unfinishedReason = reason;
        processingStatus = JarProcessingStatusEnum.IN_PROGRESS;
        logger.trace(getMessage());
    }

    private String getJarName() {
        return jar != null ? jar.getName() : null;
    }

    /**
     * Example: name a.jar, no url or path and defaults unchanged give "JarTracker [name=a.jar,
     * url=null, path=null] IN_PROGRESS [WAITING_FOR_EXECUTOR] status=NONE, details=NO_INFO".
     * Recorded exceptions follow on tab-indented lines after "exceptions:".
     */
    private String getMessage() {

        StringBuilder sb = new StringBuilder();
        sb.append("JarTracker [name=").append(getJarName()).append(", url=").append(url).append(", path=").append(path).append("] ").append(processingStatus).append(" ");
        if (processingStatus == JarProcessingStatusEnum.IN_PROGRESS) sb.append("[").append(unfinishedReason).append("] ");
        sb.append("status=").append(state).append(", details=").append(jarDetails);
        if (exceptions.size() > 0) sb.append(",\n" + exceptions.stream().map(e -> Objects.toString(e)).collect(Collectors.joining("\n\t","exceptions: \n\t","")));


        return sb.toString();
    }

    public void traceDetails(JarDetailsEnum jarDetailsEnum) {
        this.jarDetails = jarDetailsEnum;
    }

    /**
     * Stores without logging. Whether any exception was recorded decides between FINISHED and
     * FINISHED_WITH_ERRORS in finish.
     */
    public void traceError(Exception e) {
        exceptions.add(e);
    }

    public void finish() {
        // A cancelled tracker stays CANCELLED. Otherwise a single exception recorded by traceError
        // or cancel is enough for FINISHED_WITH_ERRORS.
        if (processingStatus != JarProcessingStatusEnum.CANCELLED) {
            processingStatus = exceptions.isEmpty() ? JarProcessingStatusEnum.FINISHED : JarProcessingStatusEnum.FINISHED_WITH_ERRORS;
        }
        logger.trace(getMessage());
    }

    public void cancel(Exception e) {
        if (e != null) {
            exceptions.add(e);
        }
        this.processingStatus = JarProcessingStatusEnum.CANCELLED;
        logger.trace(getMessage());
    }

    public boolean hasStatus(JarTrackerEnum jarTrackerEnum) {
        return state.equals(jarTrackerEnum);
    }

    /**
     * With no arguments the stream is empty and this returns false.
     */
    public boolean statusIn(JarTrackerEnum...list) {
        return Arrays.stream(list).anyMatch(e -> hasStatus(e));
    }

    @Override
    public String toString() {
        return getMessage();
    }

    /**
     * On a mismatch it only logs a warning and returns false; the caller decides whether to go on.
     */
    public boolean assertStatusIn(String message, JarTrackerEnum... list) {
        if (!statusIn(list)) {
            logger.warning("Unexpected state of %s %s: expected actual=%s, to be in [%s]",
                    this, message, state, Arrays.stream(list).map(t -> Objects.toString(t)).collect(Collectors.joining(",")));
            return false;
        }
        return true;
    }
}
