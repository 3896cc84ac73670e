/*
 * Wraps an optional trace log: a temp .log file is opened only when the logger has TRACE enabled,
 * and every write method does nothing when no file was opened.
 */
package com.lanmeno.crs.javaagent.client.util;

import com.lanmeno.crs.javaagent.client.FileUtils;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;

public class TraceFileWriter {
    private PrintWriter traceOut;
    private final String traceOutputFile;

    /**
     * createWriter both sets traceOut and returns the path, so the final traceOutputFile can be
     * assigned here.
     */
    public TraceFileWriter(String prefix, Logger logger) {
        traceOutputFile = createWriter(prefix, logger);
    }

    /**
     * Null when TRACE is off or the file could not be created or opened.
     */
    public String getTraceOutputFile() {
        return traceOutputFile;
    }

    /**
     * The writer is buffered without autoflush, so trace text may not reach the file until close
     * is called.
     */
    public void close() {
        if (traceOut != null) {
            traceOut.close();
        }
    }

    public void printf(String format, Object... objects) {
        if (traceOut != null) {
            traceOut.printf(format, objects);
        }
    }

    public void println(String message) {
        if (traceOut != null) {
            traceOut.println(message);
        }
    }

    private String createWriter(String prefix, Logger logger) {
        traceOut = null;
        if (logger.isEnabled(Logger.Level.TRACE)) {
            Path traceOutFileName;
            try {
                // Failing to create the file only logs a warning; the writer stays null and every
                // print becomes a no-op.
                traceOutFileName = FileUtils.createTempFile(prefix, ".log");
            } catch (IOException e) {
                logger.warning(e.getMessage());
                return null;
            }
            try {
                traceOut = new PrintWriter(Files.newBufferedWriter(traceOutFileName));
                return traceOutFileName.toString();
            } catch (IOException e) {
                logger.error("Cannot trace events into file: %s", e);
                return null;
            }
        }
        return null;
    }
}
