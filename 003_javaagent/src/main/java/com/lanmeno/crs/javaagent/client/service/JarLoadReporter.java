/*
 * Reports jar URLs found in class loaders to JarLoadService. notifyWith always passes the class
 * source on, then, if loader scanning is enabled, handles each class loader wrapper at most once;
 * the cache of seen wrappers and the wrapper's own isHandled flag both guard against repeats.
 * Handling sends each URL of the loader to notifyJarLoad.
 */
package com.lanmeno.crs.javaagent.client.service;

import com.lanmeno.crs.javaagent.client.Tweaks;
import com.lanmeno.crs.javaagent.client.classLoad.ClassLoaderWrapper;
import com.lanmeno.crs.javaagent.client.util.LRUCache;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

public class JarLoadReporter implements JarLoadReporterInterface {
    /**
     * The first IOException or URISyntaxException is logged as an error, later ones only at debug
     * level.
     */
    private boolean unexpectedExceptionNotSent = true;

    private final JarLoadService jarLoadService;

    private static final Logger logger = Logger.getLogger(JarLoadReporter.class);
    /**
     * Wrappers seen so far, sized by Tweaks.dedupSize; if one is no longer contained, isHandled
     * still prevents a second scan.
     */
    private final LRUCache<ClassLoaderWrapper> knownLoaders = new LRUCache<>(Tweaks.dedupSize);

    public JarLoadReporter(JarLoadService jarLoadService) {
        this.jarLoadService = jarLoadService;
    }

    private void handleWrapper(ClassLoaderWrapper clw) throws IOException, URISyntaxException {

        if (clw.isHandled) {
            logger.trace("Skipping already handled CLW: " + clw);
            return;
        }

        URL[] urls = clw.getURLs();

        if (urls == null) { // NPE prevent
            logger.trace("ClassLoadWrapper.getURLs returned null");
        } else if (clw.getURLs().length == 0) {
            logger.trace("ClassLoadWrapper.getURLs returned empty array");
        } else {
            for (URL url : urls) {
                logger.trace("Handling JAR for URL: %s", url);
                jarLoadService.notifyJarLoad(url);
            }
        }

        // Set even when there are no URLs, so a null or empty list is not checked again.
        clw.isHandled = true;
    }

    @Override
    public void notifyWith(String source, ClassLoaderWrapper classLoaderWrapper) {
        jarLoadService.notifyClassSourceSeen(source);
        add(classLoaderWrapper);
    }

    /**
     * Synchronized so the contains-then-put check and the isHandled update happen for one thread
     * at a time.
     */
    private synchronized void add(ClassLoaderWrapper classLoaderWrapper) {
        if (Tweaks.enableJarsFromClassLoaders && !knownLoaders.contains(classLoaderWrapper)) {
            knownLoaders.put(classLoaderWrapper);
            try {
                handleWrapper(classLoaderWrapper);
            } catch (URISyntaxException | IOException e) {
                if (unexpectedExceptionNotSent) {
                    logger.error("Unexpected exception during CLW handling: " + e);
                    unexpectedExceptionNotSent = false;
                } else {
                    logger.debug("Unexpected exception during CLW handling: " + e);
                }
                // A failed wrapper is marked handled so it is not retried; URLs sent before the
                // failure stay reported.
                classLoaderWrapper.isHandled = true;
            }
        }
    }
}
