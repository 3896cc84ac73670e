/*
 * Keeps a size-bounded set of JarAccess objects and answers whether an access with a given path,
 * hash, URL or source is already held. Four HashMaps index the same accesses, one per key. They
 * are filled and emptied only by the two callbacks handed to the LRU, so every insertion goes
 * through put. Lookups read the maps directly, and the class does no locking of its own.
 */
package com.lanmeno.crs.javaagent.client.jars;

import com.lanmeno.crs.javaagent.client.util.LRU;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Thread safety must be created externally.
 */
public class JarCache {

    final Logger logger = Logger.getLogger(getClass());

    /**
     * Each map holds only non-null keys, so a lookup with a null key finds nothing. A second
     * access with an equal key replaces the first one in that map.
     */
    private final Map<String, JarAccess> fromCacheByPath = new HashMap<>();
    private final Map<String, JarAccess> fromCacheByHash = new HashMap<>();
    private final Map<String, JarAccess> fromCacheByURL = new HashMap<>();
    private final Map<String, JarAccess> fromCacheBySource = new HashMap<>();

    private final LRU<JarAccess> lruJarAccess;

    public JarCache(int jarCacheSize) {
        // The hash key comes from getHashLazy, so an access whose hash is still uncomputed when
        // this callback runs gets no hash entry.
        lruJarAccess = new LRU<>(jarCacheSize, (ja) -> {
            if (ja.getPath() != null) {
                fromCacheByPath.put(ja.getPath(), ja);
            }
            if (ja.getHashLazy() != null)
                fromCacheByHash.put(ja.getHashLazy(), ja);
            if (ja.getURL() != null)
                fromCacheByURL.put(ja.getURL().toString(), ja);
            if (ja.getSource() != null)
                fromCacheBySource.put(ja.getSource(), ja);
        }, (ja) -> {
            if (ja.getPath() != null) {
                fromCacheByPath.remove(ja.getPath());
            }
            if (ja.getHashLazy() != null)
                fromCacheByHash.remove(ja.getHashLazy());
            if (ja.getURL() != null)
                fromCacheByURL.remove(ja.getURL().toString());
            if (ja.getSource() != null)
                fromCacheBySource.remove(ja.getSource());
        });
    }

    private JarAccess byPath(String path) {
        return fromCacheByPath.get(path);
    }

    private JarAccess byHash(String hash) {
        if (hash == null)
            return null;
        return fromCacheByHash.get(hash);
    }

    private JarAccess byURL(URL url) {
        return fromCacheByURL.get(url.toString());
    }

    private JarAccess bySource(String source) {
        return fromCacheBySource.get(source);
    }

    public boolean isPathKnown(String path) {
        return byPath(path) != null;
    }

    public boolean isHashKnown(String hash) {
        return byHash(hash) != null;
    }

    public boolean isURLKnown(URL url) {
        return byURL(url) != null;
    }

    public boolean isSourceKnown(String source) {
        return bySource(source) != null;
    }

    /**
     * Checks the keys in the order hash, source, URL, path and stops at the first match. A null
     * hash counts as unknown.
     */
    public boolean isKnown(JarAccess jarAccess) {
        return this.isHashKnown(jarAccess.getHashLazy())
                || this.isSourceKnown(jarAccess.getSource())
                || this.isURLKnown(jarAccess.getURL())
                || this.isPathKnown(jarAccess.getPath())
                ;
    }

    public void put(JarAccess ja) {
        logger.trace("JarCache.put: %s", ja);
        lruJarAccess.put(ja);
    }


}
