package com.lanmeno.crs.javaagent.runtime.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Helpers for the URLs of jars.
 */
public final class URLHelper {

    private URLHelper() {
    }

    /**
     * The file path within a jar's URL: {@code jar:file:/a/x.jar!/lib/y.jar!/} gives
     * {@code /a/x.jar!/lib/y.jar!/}, {@code file:/a/x.jar} gives {@code /a/x.jar}; escapes are
     * decoded; a plain path is returned as it is.
     */
    public static String extractContainerPathFromURL(String url) {
        String path = url;
        if (path.startsWith("jar:")) {
            path = path.substring("jar:".length());
        }
        if (path.startsWith("file:")) {
            path = path.substring("file:".length());
            if (path.startsWith("//")) {
                path = path.substring(2);
            }
            try {
                path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
                // kept as it is
            }
        }
        return path;
    }
}
