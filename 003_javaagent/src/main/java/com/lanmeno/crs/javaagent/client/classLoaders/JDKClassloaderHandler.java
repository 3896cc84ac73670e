/*
 * Chooses how to read classpath URLs from a JDK class loader, based on the running Java major
 * version. Below 9 it casts straight to URLClassLoader. From 9 on it returns URLs only for
 * URLClassLoader instances, logs any exception, and returns null in every other case.
 */
package com.lanmeno.crs.javaagent.client.classLoaders;

import com.lanmeno.crs.javaagent.client.utils.VersionHelper;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.net.URL;
import java.net.URLClassLoader;

public class JDKClassloaderHandler {
    private static final Logger logger = Logger.getLogger(ClassLoaderWrapper.class);

    // @return array of URLs or null if ClassLoader dont have URLS referenced
    public static URL[] parseURLS(ClassLoader cl) {
        if (VersionHelper.JAVA_MAJOR_VERSION < 9) {
            logger.info("Going to use pre-module path of extracting URLs");
            return extractPre9Classloader(cl);
        }else {
            logger.info("Going to use 9+ path of extracting URLs");
            return extract9PlusClassloader(cl);
        }
    }

    private static  URL[] extractPre9Classloader(ClassLoader cl) {
        // Precondition: the loader must be a URLClassLoader, otherwise the cast throws
        // ClassCastException to the caller.
        return ((URLClassLoader) cl).getURLs();
    }

    private static URL[] extract9PlusClassloader(ClassLoader cl) {
        // Stays null for built-in loaders on 9+ that are not URLClassLoader instances.
        URL[] urls = null;

        try {
            if (cl instanceof URLClassLoader) {
                logger.info("Detected  URLClassLoader");

                urls = ((URLClassLoader) cl).getURLs();

            }

        }catch(Exception e) {
            logger.error("Could not obtain classpath URLs in Java 9+ - Exception was:");
            logger.error(e.getLocalizedMessage(), e);
        }

        return urls;
    }

}
