package com.lanmeno.crs.javaagent.client.jars;

import com.lanmeno.crs.javaagent.jar.ZipTools;
import com.lanmeno.crs.javaagent.runtime.utils.URLHelper;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Turns a jar's source (a path, a {@code file:} or {@code jar:} URL) into its one URL form,
 * {@code jar:file:<absolute path>!/}; a jar inside a jar keeps its {@code !/} inner path.
 */
public final class JarURLFactory {

    private static final Logger logger = Logger.getLogger(JarURLFactory.class);

    private JarURLFactory() {
    }

    /**
     * @return null for null, {@code jrt:} sources, directories and files that are not archives, and,
     * with a cache, for a source whose URL the cache has already seen
     */
    public static URL createURL(String sourceOrUrl, SourceCache cacheOrNull) {
        if (sourceOrUrl == null || sourceOrUrl.startsWith("jrt:")) {
            return null;
        }
        String path = URLHelper.extractContainerPathFromURL(sourceOrUrl);
        if (path.endsWith("!/")) {
            path = path.substring(0, path.length() - 2);
        }
        int inner = path.indexOf("!/");
        File outer = new File(inner < 0 ? path : path.substring(0, inner));
        String innermost = path.substring(path.lastIndexOf("!/") + 1);
        if (outer.isDirectory() || !ZipTools.isJarFile(innermost)) {
            return null;
        }
        String url = "jar:file:" + outer.getAbsolutePath() + (inner < 0 ? "" : path.substring(inner)) + "!/";
        if (cacheOrNull != null && !cacheOrNull.add(url)) {
            return null;
        }
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            logger.trace("Can not create URL %s: %s", url, e);
            return null;
        }
    }
}
