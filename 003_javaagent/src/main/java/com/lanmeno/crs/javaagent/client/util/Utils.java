/*
 * Static helpers that turn throwables and objects into strings for log messages.
 */
package com.lanmeno.crs.javaagent.client.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Objects;

public class Utils
{
    /**
     * Returns the text "null" for null input, unlike the other two helpers, which return a null
     * reference.
     */
    public static String toStringWithStacktrace(Throwable t) {
        if (t == null) {
            return "null";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }

    public static String toStringWithIdentityHash(Object t) {
        if (t == null) {
            return null;
        }
        return t.getClass() + "@" + System.identityHashCode(t) + "{" + Objects.toString(t) + "}";
    }

    /**
     * Follows the cause chain recursively: message a with a cause of message b gives "a, cause:
     * b.".
     */
    public static String toStringWithCause(Throwable error) {
        if (error == null) {
            return null;
        }
        return error.getMessage() + (error.getCause() != null ? ", cause: " + toStringWithCause(error.getCause()) : ".");
    }
}
