/*
 * Turns a class-path string into the canonical paths of its jar entries.
 */
package com.lanmeno.crs.javaagent.client.rework.jars;

import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ClassPathToSource {
    private static final Logger logger = Logger.getLogger(ClassPathToSource.class);

    public static List<String> process(String classPath) {
        // Splits on the platform separator, which is a colon on Unix and a semicolon on Windows.
        // The suffix test is case-sensitive, so .JAR entries are dropped. An empty class path
        // yields an empty list.
        return Arrays.stream(classPath.split(File.pathSeparator)).filter(s -> s.endsWith(".jar")).map(s -> {
            File f = new File(s);
            try {
                return f.getCanonicalPath();
            } catch (IOException e) {
                logger.trace("Can not convert path=%s to canonical form e=%s", s, e.getMessage());
                // Falls back to the absolute path so an entry is never lost.
                return f.getAbsolutePath();
            }
        }).collect(Collectors.toList());
    }
}
