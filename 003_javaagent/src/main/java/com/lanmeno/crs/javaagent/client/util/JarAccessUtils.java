/*
 * Computes a short digest of a jar by passing the jar's input stream, URL and file to
 * ZipTools.getDigest with a clone of the shared MessageDigest, so hashing never changes the
 * field's own state. It logs the result and, when both debug flags in Tweaks are on, prints the
 * central directory and manifest hashes.
 */
package com.lanmeno.crs.javaagent.client.util;

import com.lanmeno.crs.javaagent.client.Tweaks;
import com.lanmeno.crs.javaagent.client.jars.JarAccess;
import com.lanmeno.crs.javaagent.jar.ZipTools;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicReference;

public class JarAccessUtils
{
    private final ZipTools zt;
    private final MessageDigest digest;

    public JarAccessUtils(ZipTools zt, MessageDigest digest) {
        this.zt = zt;
        this.digest = digest;
    }

    final Logger logger = Logger.getLogger(getClass());

    /**
     * Returns null when the callback left no digest. Any exception, including a failed clone, is
     * logged at trace level and rethrown wrapped in a RuntimeException.
     */
    public ZipTools.JarShortDigest calculateJarShortDigest(JarAccess jarAccess) {
        try {
            // The lambda cannot assign a local variable, so the result is carried out through this
            // reference.
            AtomicReference<ZipTools.JarShortDigest> ref = new AtomicReference<>();
            jarAccess.withInputStream(is -> ref.set(zt.getDigest((MessageDigest) digest.clone(), jarAccess.getURL(), jarAccess.getJarFile(), is)));
            ZipTools.JarShortDigest jd = ref.get();
            logger.trace("jar central directory signature calculated jar=%s, url=%s, digest=%s", jarAccess.getJarFile(), jarAccess.getURL(), jd);
            if (jd == null) {
                return null;
            }
            if (Tweaks.DEBUG_JARLOAD && Tweaks.TRACE_CD_CONTENT) {
                System.out.println(">>> notifyJarLoad url=" + jarAccess.getURL() + "\n" + "jar=" + jarAccess.getJarFile() + "\n" + "centralDirectoryHashString=" + com.lanmeno.crs.javaagent.client.Utils.encodeToStringOrNull(jd.getCentralDirectoryHash()) + "\n" + "manifestHashString=" + com.lanmeno.crs.javaagent.client.Utils.encodeToStringOrNull(jd.getManifestHash()));
            }
            return jd;
        }
        catch (Exception e) {
            logger.trace("Failed to calculate jar digest, due to exception=%s", e);
            throw new RuntimeException(e);
        }
    }

}
