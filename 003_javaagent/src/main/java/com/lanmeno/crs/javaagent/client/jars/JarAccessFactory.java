/*
 * Builds JarAccess instances for top-level jars and records each one in a JarCache, so that a jar
 * already known by path, URL or source is not reported again. The public create methods are
 * synchronized, validate the JarSource, open the jar from its URL when none is given, and choose
 * the InitiatedBy value. A jar that ZipTools does not take as JDK-native is reopened by its
 * container path with a normalized jar URL and passed through create again, so the cache check
 * repeats with the normalized values.
 */
package com.lanmeno.crs.javaagent.client.jars;

import com.lanmeno.crs.javaagent.client.Tweaks;
import com.lanmeno.crs.javaagent.client.safeguards.Reference;
import com.lanmeno.crs.javaagent.client.safeguards.ReferenceFactory;
import com.lanmeno.crs.javaagent.client.util.JarAccessUtils;
import com.lanmeno.crs.javaagent.client.util.Utils;
import com.lanmeno.crs.javaagent.jar.ZipTools;
import com.lanmeno.crs.javaagent.runtime.utils.URLHelper;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.net.JarURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.jar.JarFile;

public class JarAccessFactory {
    final Logger logger = Logger.getLogger(this.getClass());
    private final ReferenceFactory referenceFactory;

    private final Reference<JarCache> cache;
    private final JarAccessUtils jarAccessUtils;

    public JarAccessFactory(ReferenceFactory referenceFactory, int cacheSize, ZipTools zt, MessageDigest digest) {
        this.referenceFactory = referenceFactory;
        this.jarAccessUtils = new JarAccessUtils(zt, digest);
        cache = referenceFactory.createNewReference(new JarCache(cacheSize));
    }

    private JarAccess create(JarFile jar, JarSource jarSource, JarAccess.InitiatedBy initiatedBy) {
        URL url = jarSource.getUrl();
        String source = url.toString();
        String path = jar != null ? jar.getName() : null;
        if (Tweaks.DEBUG_JARLOAD)
            logger.trace("create jarAccess from: (jar=%s, url=%s, path=%s, source=%s, initiatedBy=%s)",
                    Utils.toStringWithIdentityHash(jar), url, path, source, initiatedBy);
        // Null marks a duplicate, so callers get no instance for a jar whose path, URL or source
        // was already cached.
        if (cache.get().isPathKnown(path) || cache.get().isURLKnown(url) || cache.get().isSourceKnown(source)) {
            logger.trace("Skip already known JAR reporting: %s (path: %s, source: %s, jar: %s)",
                    url, path, source, Utils.toStringWithIdentityHash(jar));
            return null;
        }

        try {
            if (!ZipTools.isJDKNative(jar)) {
                // Everything from the first "!/" onward is dropped. A container path
                // "/a/x.war!/lib/y.jar" becomes "/a/x.war", with the URL "jar:file:/a/x.war!/".
                path = URLHelper.extractContainerPathFromURL(url.toString()).replaceAll("!/.*$", "");
                url = new URL("jar:file:" + path + "!/");
                source = url.toString();
                // The jar is opened without signature verification.
                jar = new JarFile(path, false); // construct instance of our JarFile here
                JarSource js = new JarSource.Builder().fromUrl(url).build();
                if (js == null) {
                    throw new RuntimeException("Failed creating jarAccess jar=" + Utils.toStringWithIdentityHash(jar) +
                            ", url=" + url + ", source=" + source + ", path=" + path);
                }
                // The recursive call checks the cache again with the normalized path, URL and
                // source.
                JarAccess created = create(jar, js, initiatedBy);
                // A known jar gets no access, so the jar opened here is closed again.
                if (created == null) {
                    jar.close();
                }
                return created;
            }
        } catch (Exception e) {
            // Any failure, including one in the recursion, is rethrown wrapped with the jar, URL,
            // source and path reached so far.
            throw new RuntimeException("Failed creating jarAccess jar=" + Utils.toStringWithIdentityHash(jar) +
                    ", url=" + url + ", source=" + source + ", path=" + path, e);
        }
        if (Tweaks.DEBUG_JARLOAD)
            logger.trace("before creating jarAccess: %s, %s, %s, %s, %s", this, Utils.toStringWithIdentityHash(jar), url, path, source, initiatedBy);

        // Only a newly built instance is added to the cache, so the next create for the same jar
        // returns null.
        final JarAccess jarAccess = new JarAccess(referenceFactory, jarAccessUtils, jar, jarSource, path, initiatedBy);
        cache.get().put(jarAccess);
        if (Tweaks.DEBUG_JARLOAD)
            logger.trace("created jarAccess: %s", jarAccess);
        return jarAccess;
    }

    private JarAccess createSafe(JarFile jar, JarSource source, JarAccess.InitiatedBy initiatedBy) {
        if (source == null) {
            throw new RuntimeException("Source can not be null");
        }
        if (initiatedBy == null) {
            throw new RuntimeException("InitiatedBy can not be null");
        }
        URL url = source.getUrl();
        if (url == null) {
            throw new RuntimeException("URL in JarSource can not be null");
        }
        // When no jar is passed, it is opened from the URL, and a failed open leaves it null.
        jar = jar != null ? jar : getJar(url);
        return create(jar, source, initiatedBy);
    }

    private JarFile getJar(URL url) {
        try {
            // A URL whose connection is not a JarURLConnection throws a ClassCastException, which
            // is caught here, so the result is null rather than an error.
            return ((JarURLConnection) url.openConnection()).getJarFile();
        } catch (Exception e) {
            logger.debug("Failed to get jar file by url='%s', e='%s'", url, e);
            return null;
        }
    }

    public synchronized JarAccess create(JarSource jarSource, JarFile jar) {
        // Jars that ZipTools takes as JDK-native are tagged JDK_NATIVE_LOADING, and all others
        // OTHER.
        return createSafe(jar, jarSource, ZipTools.isJDKNative(jar)
                ? JarAccess.InitiatedBy.JDK_NATIVE_LOADING
                : JarAccess.InitiatedBy.OTHER);
    }

    public synchronized JarAccess create(JarSource jarSource, JarAccess.InitiatedBy initiatedBy) {
        return createSafe(null, jarSource, initiatedBy);
    }

    private static Logger logger() {
        return Logger.getLogger(JarAccessFactory.class);
    }
}
