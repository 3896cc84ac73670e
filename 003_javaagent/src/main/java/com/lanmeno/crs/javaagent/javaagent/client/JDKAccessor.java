/*
 * Reads JDK internals through reflection: the raw central directory bytes of a ZipFile, the DNS
 * search list, whether an HTTPS connection's underlying client came from a cache, and the local
 * host name. Reflective handles are looked up once in lazyInit, which takes separate paths for
 * Java 8 and for later runtimes. A failed lookup disables the related feature instead of throwing.
 * The two connection fields are static and are set only by lazyInit, which
 * isNotCachedHttpsURLConnection does not call, so that method reports false until a zip method has
 * run on some instance.
 */
package com.lanmeno.crs.javaagent.javaagent.client;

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

@SuppressWarnings("unchecked")
public class JDKAccessor {
    /**
     * For example, "1.8.0_292" gives true, while "11.0.2" or "17" give false.
     */
    private static final Boolean isJDK8 = System.getProperty("java.version").startsWith("1.");
    private boolean initialized = false;

    // Non-JDK8 only fields
    private Field res;
    private Class cleanableResource;
    private Field zsrc;
    private Class source;
    private Field cen;

    // JDK8 only methods
    private Method getCentralDirectory;

    /**
     * True only when every lookup of the current branch succeeded; getZipFileCentralDirectory
     * refuses to run while it is false.
     */
    private boolean canGetCentralDirectory;

    /**
     * Runs at most once per instance, because initialized is set even after failures; lookups are
     * never retried, so a failed zip setup stays disabled.
     */
    private synchronized void lazyInit() {
        if (initialized) {
            return;
        }

        try {
            if (isJDK8) {
                getCentralDirectory = ZipFile.class.getDeclaredMethod("getCentralDirectory");
                getCentralDirectory.setAccessible(true);
            } else {
                // On later runtimes the chain is ZipFile.res, then that object's zsrc, then that
                // object's cen array, and each next field is looked up on the declared type of the
                // previous one.
                res = ZipFile.class.getDeclaredField("res");
                res.setAccessible(true);

                cleanableResource = res.getType();
                zsrc = cleanableResource.getDeclaredField("zsrc");
                zsrc.setAccessible(true);

                source = zsrc.getType();
                cen = source.getDeclaredField("cen");
                cen.setAccessible(true);
            }

            canGetCentralDirectory = true;
        } catch (Throwable th) {
            // Fields already found are cleared so that no partial chain survives a failed lookup.
            res = null;
            cleanableResource = null;
            zsrc = null;
            source = null;
            cen = null;
            getCentralDirectory = null;
        }

        try {
            // A separate try, so a failure here leaves the static connection fields null without
            // touching the zip support flag.
            connectionHttpsDelegateField = HttpsURLConnectionImpl.class.getDeclaredField("delegate");
            connectionHttpsDelegateField.setAccessible(true);

            connectionHttpField = HttpURLConnection.class.getDeclaredField("http");
            connectionHttpField.setAccessible(true);
        } catch (Throwable e) {}

        initialized = true;
    }

    public byte[] getZipFileCentralDirectory(ZipFile f) throws UnsupportedOperationException, IllegalAccessException, InvocationTargetException {
        lazyInit();

        if (!canGetCentralDirectory) {
            throw new IllegalStateException("initialization failure");
        }

        Object resourceObj = null, sourceObj = null;
        try {
            if (isJDK8) {
                return (byte[])getCentralDirectory.invoke(f);
            }

            resourceObj = res.get(f);
            sourceObj = zsrc.get(resourceObj);
            return (byte[])cen.get(sourceObj);
        } catch (Exception e) {
            // On Java 8 both intermediates stay null, so any failure of the invoke takes this path
            // too. On later runtimes it means the chain broke before cen could be read. Only a
            // failure at the last step gets the detailed RuntimeException.
            if (resourceObj == null || sourceObj == null) {
                throw new ZipFileInconsistentException("cleanable resource is null");
            }
            throw new RuntimeException(
                "Failed to access central directory due to exception (" +
                "file=" + f + ", " +
                "class=" + (f == null ? null : f.getClass()) + ", " +
                "isJDK8=" + isJDK8 + ", " +
                "getCentralDirectory=" + getCentralDirectory + ", " +
                "res=" + res + ", " +
                "zsrc=" + zsrc + ", " +
                "cen=" + cen + ", " +
                "cleanableResource=" + resourceObj + ", " +
                "source=" + sourceObj,
                e
            );
        }
    }

    /**
     * A non-static inner class, so each instance is bound to an enclosing JDKAccessor.
     */
    public class ZipFileInconsistentException extends RuntimeException {
        ZipFileInconsistentException(String s) {
            super(s);
        }
    }

    public boolean supportsGetZipCentralDirectory() {
        lazyInit();
        return canGetCentralDirectory;
    }

    /**
     * Opens ResolverConfiguration on every call. On later runtimes this depends on sun.net.dns
     * being accessible to this class.
     */
    public List<String> getDnsResolverSearchList() throws IllegalAccessError {
        ResolverConfiguration rc = ResolverConfiguration.open();
        return rc.searchlist();
    }

    // private (delegate) field of sun.net.www.protocol.https.HttpsURLConnectionImpl
    static private Field connectionHttpsDelegateField;
    // private (http) field of sun.net.www.protocol.http.HttpURLConnection
    static private Field connectionHttpField;

    /**
     * Returns true only when both fields were found and the delegate's HttpClient reports it is
     * not cached. Any exception, including one from a null client, yields false.
     */
    public boolean isNotCachedHttpsURLConnection(HttpsURLConnection con) {
        if (connectionHttpsDelegateField == null || connectionHttpField == null) {
            return false;
        }

        try {
            HttpClient http = (HttpClient) connectionHttpField.get(connectionHttpsDelegateField.get(con));
            if (http.isCachedConnection()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Instantiates Inet4AddressImpl through its first no-argument constructor and calls
     * getLocalHostName on it. It returns null when no such constructor exists, and turns a
     * non-String result or any reflective failure into InternalError.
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
                    } else {
                        throw new InternalError("internal error " + (result == null ? null : result.getClass()));
                    }
                }
            }
            return null;
        } catch (ReflectiveOperationException | SecurityException e) {
            throw new InternalError(e);
        }
    }
}
