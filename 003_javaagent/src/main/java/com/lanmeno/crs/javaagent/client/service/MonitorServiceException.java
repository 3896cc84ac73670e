/*
 * A checked ExecutionException that TempFilesMonitor puts into futures completed exceptionally
 * when a temp file cannot be allocated or queued.
 */
package com.lanmeno.crs.javaagent.client.service;

import java.util.concurrent.ExecutionException;

/**
 * Execution exception for client services processing.
 */
public class MonitorServiceException extends ExecutionException {
    public MonitorServiceException(String message) {
        super(message);
    }

    public MonitorServiceException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
