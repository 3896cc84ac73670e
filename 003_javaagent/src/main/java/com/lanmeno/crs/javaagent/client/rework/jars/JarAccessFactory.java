/*
 * Builds JarAccess objects for jars being loaded and records each in a JarCache, returning null
 * for a jar already known by path, URL or source. The two public create methods pick or take the
 * InitiatedBy value and fill in a missing jar from the URL. They then pass to the private create,
 * which reopens a non-native jar by its container file path and calls itself with that jar. Both
 * public methods are synchronized, so cache checks and inserts made through them do not
 * interleave.
 */
package com.lanmeno.crs.javaagent.client.rework.jars;

import com.lanmeno.crs.javaagent.client.Tweaks;
import com.lanmeno.crs.javaagent.client.rework.jars.utils.JarAccessUtils;
import com.lanmeno.crs.javaagent.client.rework.jars.utils.Utils;
import com.lanmeno.crs.javaagent.jar.ZipTools;
import com.lanmeno.crs.javaagent.runtime.utils.URLHelper;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.net.JarURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.jar.JarFile;

public class JarAccessFactory {

    final Logger logger = Logger.getLogger(getClass());

    /**
     * Shared by every create call; the synchronized public methods serialize the lookups and
     * inserts made here.
     */
    private final JarCache cache;
    private final JarAccessUtils jarAccessUtils;

    public JarAccessFactory(int cacheSize, ZipTools zt, MessageDigest digest) {
        jarAccessUtils = new JarAccessUtils(zt, digest);
        cache = new JarCache(cacheSize);
    }

    public boolean hardstop() {
        return false;
    }

    public boolean isKnown(JarAccess jarAccess) {
        return cache.isKnown(jarAccess);
    }

    public JarCache getCache() {
        return cache;
    }

    public static class JarAccessReference {
        final String path, hash;
        public JarAccessReference(String path, String hash) {
            this.path = path;
            this.hash = hash;
        }
    }

    private JarAccess create(JarFile jar, JarSource jarSource, JarAccess.InitiatedBy initiatedBy) {
        URL url = jarSource.getUrl();
        String source = url.toString();
        String path = jar != null ? jar.getName() : null;

        if (Tweaks.DEBUG_JARLOAD)
            logger.trace("create jarAccess from: (jar=%s, url=%s, path=%s, source=%s, initiatedBy=%s)", Utils.toStringWithIdentityHash(jar), url, path, source, initiatedBy);
        // A null path finds nothing in the cache, so such a jar is judged by URL and source only.
        if (cache.isPathKnown(path) || cache.isURLKnown(url) || cache.isSourceKnown(source)) {
            logger.trace("Skip already known JAR reporting: %s (path: %s, source: %s, jar: %s)", url, path, source, Utils.toStringWithIdentityHash(jar));
            return null;
        }

        // The jar opened below for a non-native one; it is closed again when no access keeps it.
        JarFile opened = null;
        try {
            // non-native jars are reopened by their container path and created again from that location
            if (!ZipTools.isJDKNative(jar)) {
                // Whatever follows the first '!/' is dropped, so a container path
                // '/app/x.jar!/lib/y.jar' becomes '/app/x.jar'. That file is then opened
                // unverified and given a fresh 'jar:file:' URL and source.
                path = URLHelper.extractContainerPathFromURL(url.toString()).replaceAll("!/.*$", "");
                url = new URL("jar:file:" + path + "!/");
                source = url.toString();
                jar = opened = new JarFile(path, false);
                jarSource = new JarSource.Builder().fromUrl(url).build();
                if (jarSource == null)
                    throw new RuntimeException("Failed creating jarAccess jar=" + Utils.toStringWithIdentityHash(jar) + ", url=" + url + ", source=" + source + ", path=" + path);
                // The recursive call checks the cache again with the rebuilt path, URL and source.
                JarAccess created = create(jar, jarSource, initiatedBy);
                // An already known jar gets no access, so the jar just opened is closed; otherwise
                // the new access holds it as its origin jar.
                if (created == null) {
                    opened.close();
                }
                return created;
            }
        } catch (Exception e) {
            // A failure to close is attached to the original exception rather than hiding it. A
            // RuntimeException from the recursive call is wrapped once more here.
            if (opened != null) {
                try {
                    opened.close();
                } catch (Exception closing) {
                    e.addSuppressed(closing);
                }
            }
            throw new RuntimeException("Failed creating jarAccess jar=" + Utils.toStringWithIdentityHash(jar) + ", url=" + url + ", source=" + source + ", path=" + path, e);
        }

        if (Tweaks.DEBUG_JARLOAD)
            logger.trace("before creating jarAccess: %s, %s, %s, %s, %s", this, Utils.toStringWithIdentityHash(jar), url, path, source, initiatedBy);

        // Registered before returning, so while it stays cached a later create for the same path,
        // URL or source returns null.
        JarAccess jarAccess = new JarAccess(jarAccessUtils, jar, jarSource, path, initiatedBy);
        cache.put(jarAccess);
        if (Tweaks.DEBUG_JARLOAD)
            logger.trace("created jarAccess: %s", jarAccess);
        return jarAccess;
    }

    /**
     * Rejects a null source, initiator or URL. A missing jar is fetched through the URL's
     * connection and may still be null if that fails.
     */
    private JarAccess createSafe(JarFile jar, JarSource source, JarAccess.InitiatedBy initiatedBy) {
        if (source == null)
            throw new RuntimeException("Source can not be null");
        if (initiatedBy == null)
            throw new RuntimeException("InitiatedBy can not be null");
        URL url = source.getUrl();
        if (url == null)
            throw new RuntimeException("URL in JarSource can not be null");
        jar = jar != null ? jar : getJar(url);
        return create(jar, source, initiatedBy);
    }

    /**
     * Works only for URLs whose connection is a JarURLConnection; any other, or any failure, is
     * logged and gives null.
     */
    private JarFile getJar(URL url) {
        try {
            return ((JarURLConnection)url.openConnection()).getJarFile();
        } catch (Exception e) {
            logger.debug("Failed to get jar file by url='%s', e='%s'", url, e);
            return null;
        }
    }

    /**
     * The initiator is JDK_NATIVE_LOADING when ZipTools counts the jar as native, otherwise OTHER.
     */
    public synchronized JarAccess create(JarSource jarSource, JarFile jar) {
        return createSafe(jar, jarSource, ZipTools.isJDKNative(jar) ? JarAccess.InitiatedBy.JDK_NATIVE_LOADING : JarAccess.InitiatedBy.OTHER);
    }

    public synchronized JarAccess create(JarSource jarSource, JarAccess.InitiatedBy initiatedBy) {
        return createSafe(null, jarSource, initiatedBy);
    }

    private static Logger logger() {
        return Logger.getLogger(JarAccessFactory.class);
    }
}
