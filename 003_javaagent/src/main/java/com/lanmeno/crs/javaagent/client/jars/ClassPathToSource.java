/*
 * Turns a class-path string into the archive files it names. The string is split on the platform
 * path separator, and only entries ending in .jar, .war, .ear or .sar are kept, each made
 * canonical.
 */
package com.lanmeno.crs.javaagent.client.jars;

import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ClassPathToSource {

    private static final Logger logger = Logger.getLogger(ClassPathToSource.class);

    public static List<String> process(String classPath) {
        // On Unix, "lib/a.jar:classes:/x/b.war" keeps two entries. The suffix test is
        // case-sensitive, so "A.JAR" is dropped.
        return Arrays.stream(classPath.split(File.pathSeparator))
                .filter(s -> s.endsWith(".jar") || s.endsWith(".war") || s.endsWith(".ear") || s.endsWith(".sar"))
                .map(s -> {
                    File f = new File(s);
                    try {
                        // If canonical resolution throws an IOException, the absolute path is
                        // returned instead, so every kept entry still yields exactly one result.
                        return f.getCanonicalPath();
                    }catch (IOException e){
                        logger.trace("Can not convert path=%s to canonical form e=%s", s, e.getMessage());
                        return f.getAbsolutePath();
                    }
                })
                .collect(Collectors.toList());
    }
}
