/*
 * Wraps reflective access to JDK internals: a ZipFile's raw central directory bytes, the DNS
 * search list, whether an HTTPS connection's HttpClient is cached, and the local host name.
 * Handles are looked up once in lazyInit, which records the outcome in flags instead of throwing.
 * Central-directory access then throws when setup failed, while the cache check just answers
 * false. On module-based JDKs the factory must open java.base packages first for these lookups to
 * succeed.
 */
package com.lanmeno.crs.javaagent.client;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

import sun.net.dns.ResolverConfiguration;
import sun.net.www.http.HttpClient;
import sun.net.www.protocol.http.HttpURLConnection;
import sun.net.www.protocol.https.HttpsURLConnectionImpl;

public class JDKAccessor {
    /**
     * Chooses the lookup of a getCentralDirectory method over the field chain.
     */
    private static final Boolean isJDK8 = System.getProperty("java.version").startsWith("1.");
    private boolean initialized = false;
    /**
     * Field chain for module-based JDKs: ZipFile.res gives the cleanable resource, its zsrc gives
     * the source, and the source's cen holds the central directory bytes.
     */
    private Field res;
    private Field zsrc;
    private Field cen;
    private Class cleanableResource;
    private Class source;
    private Method getCentralDirectory;
    /**
     * Set only when every lookup for the current JDK succeeded.
     */
    private boolean canGetCentralDirectory;
    /**
     * Static, so handles found by one instance's lazyInit are seen by all; they stay null when the
     * lookup failed.
     */
    private static Field connectionHttpsDelegateField;
    private static Field connectionHttpField;

    /**
     * Synchronized so concurrent first calls run the lookups once; initialized is set even after
     * failures, so those are never retried.
     */
    private synchronized void lazyInit() {
        if (initialized)
            return;
        try {
            if (isJDK8) {
                getCentralDirectory = ZipFile.class.getDeclaredMethod("getCentralDirectory");
                getCentralDirectory.setAccessible(true);
            } else {
                res = ZipFile.class.getDeclaredField("res");
                res.setAccessible(true);

                cleanableResource = res.getType();
                zsrc = cleanableResource.getDeclaredField("zsrc");
                zsrc.setAccessible(true);

                this.source = zsrc.getType();
                cen = source.getDeclaredField("cen");
                cen.setAccessible(true);
            }
            this.canGetCentralDirectory = true;
        } catch (Throwable th) {
            this.res = null;
            this.cleanableResource = null;
            this.zsrc = null;
            this.source = null;
            this.cen = null;
            this.getCentralDirectory = null;
        }
        try {
            connectionHttpsDelegateField = HttpsURLConnectionImpl.class.getDeclaredField("delegate");
            connectionHttpsDelegateField.setAccessible(true);
            connectionHttpField = HttpURLConnection.class.getDeclaredField("http");
            connectionHttpField.setAccessible(true);
        } catch (Throwable e) {
            // we still can operate in this mode just w/o caching
        }

        initialized = true;
    }

    public byte[] getZipFileCentralDirectory(ZipFile f)
            throws UnsupportedOperationException, IllegalAccessException, InvocationTargetException {
        lazyInit();
        if (!canGetCentralDirectory)
            throw new IllegalStateException("initialization failure");
        Object cleanableResource = null;
        Object source = null;
        try {
            if (isJDK8) {
                return (byte[])getCentralDirectory.invoke(f);
            }
            cleanableResource = res.get(f);
            source = zsrc.get(cleanableResource);

            return (byte[])cen.get(source);
        } catch (Exception e) {
            // On the pre-module path both locals stay null, so any failure there becomes
            // ZipFileInconsistentException; otherwise it means a field read threw or returned null
            // before both objects were obtained.
            if (cleanableResource == null || source == null) {
                throw new ZipFileInconsistentException("cleanable resource is null");
            }

            // Both objects were read, so reading or casting cen failed; the message lists every
            // handle to aid diagnosis.
            throw new RuntimeException(
                    "Failed to access central directory due to exception (file=" + f + ", class=" +
                    (f == null ? null : f.getClass()) + ", isJDK8=" + isJDK8 + ", " +
                    "getCentralDirectory=" + getCentralDirectory + ", " +
                    "res=" + res + ", zsrc=" + zsrc + ", " +
                    "cen=" + cen + ", cleanableResource=" + cleanableResource +
                    ", source=" + source, e
            );
        }
    }

    /**
     * An inner, non-static class, so it is created through a JDKAccessor instance.
     */
    public class ZipFileInconsistentException extends RuntimeException {
        ZipFileInconsistentException(String message) {
            super(message);
        }
    }

    public boolean supportsGetZipCentralDirectory() {
        lazyInit();
        return this.canGetCentralDirectory;
    }

    /**
     * Reads the resolver's domain search list through sun.net.dns, which needs that package opened
     * on module-based JDKs.
     */
    public List<String> getDnsResolverSearchList() throws IllegalAccessError {
        ResolverConfiguration rc = ResolverConfiguration.open();
        return rc.searchlist();
    }

    /**
     * Returns true only when both fields were found and the HttpClient reports it is not cached. A
     * missing field, a cached client or any exception gives false; a connection with no client yet
     * throws a NullPointerException inside and also gives false.
     */
    public boolean isNotCachedHttpsURLConnection(HttpsURLConnection con) {
        if (connectionHttpsDelegateField == null || connectionHttpField == null)
            return false;
        try {
            HttpClient http = ((HttpClient)connectionHttpField.get(connectionHttpsDelegateField.get(con)));
            if (http.isCachedConnection())
                return false;
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Builds an Inet4AddressImpl through its no-arg constructor and calls getLocalHostName on it.
     * Reflective or security failures become InternalError, and null is returned when no no-arg
     * constructor exists.
     */
    public String getHostNameViaReflection() throws InternalError {
        try {
            Class clazz = Class.forName("java.net.Inet4AddressImpl");
            Method method = clazz.getDeclaredMethod("getLocalHostName");
            method.setAccessible(true);
            for (Constructor ctor : clazz.getDeclaredConstructors()) {
                if (ctor.getParameterCount() == 0) {
                    ctor.setAccessible(true);
                    Object instance = ctor.newInstance();
                    Object result = method.invoke(instance);
                    if (result instanceof String) {
                        return (String)result;
                    }
                    // should not be here
                    throw new InternalError("internal error " + (result == null ? null : result.getClass()));
                }
            }
        } catch (ReflectiveOperationException | SecurityException e) {
            throw new InternalError(e);
        }

        return null;
    }
}
