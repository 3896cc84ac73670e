package com.lanmeno.crs.javaagent.client.utils;

/**
 * The running Java's major version: 8 for "1.8", 17 for "17"; 0 when it cannot be read.
 */
public final class VersionHelper {

    public static final int JAVA_MAJOR_VERSION = majorVersion(System.getProperty("java.specification.version"));

    private VersionHelper() {
    }

    static int majorVersion(String specVersion) {
        try {
            return Integer.parseInt(specVersion.startsWith("1.") ? specVersion.substring(2) : specVersion);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
