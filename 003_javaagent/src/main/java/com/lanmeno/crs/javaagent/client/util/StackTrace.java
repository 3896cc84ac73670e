/*
 * Captures the calling thread's stack when created through get, and renders it as a bracketed,
 * comma-separated list of frames for logging.
 */
package com.lanmeno.crs.javaagent.client.util;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

public class StackTrace
{
    private final StackTraceElement[] stack;

    private StackTrace() {
        stack = Thread.currentThread().getStackTrace();
    }

    public static StackTrace get() {
        return new StackTrace();
    }

    public String toString() {
        return "[" + Arrays.stream(stack).map(e -> Objects.toString(e)).collect(Collectors.joining(", ")) + "]";
    }
}
