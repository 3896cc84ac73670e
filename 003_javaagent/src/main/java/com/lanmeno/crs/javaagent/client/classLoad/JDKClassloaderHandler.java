/*
 * Pulls classpath URLs from JDK loaders, choosing a path by the Java major version reported by
 * VersionHelper. Below 9 the loader is cast to URLClassLoader; on 9 and above only URLClassLoader
 * instances give URLs, and any other loader gives null.
 */
package com.lanmeno.crs.javaagent.client.classLoad;

import com.lanmeno.crs.javaagent.client.utils.VersionHelper;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.net.URL;
import java.net.URLClassLoader;

public class JDKClassloaderHandler {

    private static final Logger logger = Logger.getLogger(ClassLoaderWrapper.class);

    public static URL[] parseURLS(ClassLoader cl){
        if (VersionHelper.JAVA_MAJOR_VERSION < 9) {
            logger.info("Going to use pre-module path of extracting URLs");
            return extractPre9Classloader(cl);
        } else {
            logger.info("Going to use 9+ path of extracting URLs");
            return extract9PlusClassloader(cl);
        }
    }

    private static URL[] extractPre9Classloader(ClassLoader cl) {
        // Callers must pass a URLClassLoader here; any other loader makes this cast throw
        // ClassCastException.
        URLClassLoader ucl = (URLClassLoader)cl;
        return ucl.getURLs();
    }

    private static URL[] extract9PlusClassloader(ClassLoader cl) {
        URL[] urls = null;

        try {
            if (cl instanceof URLClassLoader) {
                logger.info("Detected  URLClassLoader");
                return ((URLClassLoader)cl).getURLs();
            }
        }
        catch (Exception e) {
            // Any exception from the check or from getURLs is logged and swallowed, and the method
            // then returns null.
            logger.error("Could not obtain classpath URLs in Java 9+ - Exception was: %s", e.getLocalizedMessage(), e);
        }

        return urls;
    }

}
