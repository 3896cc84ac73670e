/*
 * Reaches JDK internals through reflection and direct use of sun.* classes, whose packages must be
 * open to this class on Java 9+. It can read the raw central directory bytes of a ZipFile, read
 * the DNS resolver search list, tell whether an HTTPS connection's underlying HttpClient was not
 * taken from the connection cache, and read the local host name. lazyInit resolves the zip and
 * HTTP handles once under the instance lock. The zip methods call it before use, and the HTTP
 * check reads the handles it fills in.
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
     * Java 8 is recognised by the "1." prefix, for example "1.8.0_292", while "17.0.1" counts as
     * Java 9+.
     */
    private final static Boolean isJDK8 = System.getProperty("java.version").startsWith("1.");

    private boolean initialized = false;

    private       Field                                     res;
    private       Class                                     cleanableResource;
    private       Field                                     zsrc;
    private       Class                                     source;
    private       Field                                     cen;
    private       Method                                    getCentralDirectory;
    /**
     * Stays false unless every handle on the chosen path resolved, because it is set only after
     * the last lookup succeeds.
     */
    private       boolean                                   canGetCentralDirectory;

    private synchronized void lazyInit() {
        if (initialized) {
            return;
        }
        try {
            // Java 8 exposes the bytes through a private method, while later versions keep them
            // three private fields deep.
            if (isJDK8) {
                getCentralDirectory = ZipFile.class.getDeclaredMethod("getCentralDirectory");
                getCentralDirectory.setAccessible(true);
            } else {
                // java 9+
                // follow private field chain: ZipFile.res -> CleanableResource.zsrc -> Source.cen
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
        } catch (Throwable th){
            res = null;
            cleanableResource = null;
            zsrc = null;
            source = null;
            cen = null;
            getCentralDirectory = null;
        }

        // The zip lookups and the HTTP lookups sit in separate try blocks, so a failure in one
        // leaves the other's results intact.
        try {
            connectionHttpsDelegateField = HttpsURLConnectionImpl.class.getDeclaredField("delegate");
            connectionHttpsDelegateField.setAccessible(true);
            connectionHttpField = HttpURLConnection.class.getDeclaredField("http");
            connectionHttpField.setAccessible(true);
        } catch (Throwable e) {
            // swallow
        }

        // Set even after failures, so lookups are never retried for this instance.
        initialized = true;
    }

    public byte[] getZipFileCentralDirectory(ZipFile f) throws UnsupportedOperationException, IllegalAccessException, InvocationTargetException {
        lazyInit();
        // Callers can check supportsGetZipCentralDirectory first to avoid this exception.
        if (!canGetCentralDirectory) {
            throw new IllegalStateException("initialization failure");
        }

        if (isJDK8) {
            return (byte[]) getCentralDirectory.invoke(f);
        } else {
            // java 9+
            // follow private field chain: ZipFile.res -> CleanableResource.zsrc -> Source.cen
            Object resource = res.get(f);
            Object zipSource = zsrc.get(resource);
            return (byte[]) cen.get(zipSource);
        }
    }

    public boolean supportsGetZipCentralDirectory() {
        lazyInit();
        return canGetCentralDirectory;
    }

    public List<String> getDnsResolverSearchList() throws IllegalAccessError {
        // The sun.net.dns package is among those the factory opens on Java 9+.
        ResolverConfiguration rc = ResolverConfiguration.open();
        return rc.searchlist();
    }

    // sun.net.www.protocol.https.HttpsURLConnectionImpl.delegate
    private static Field connectionHttpsDelegateField;
    // sun.net.www.protocol.http.HttpURLConnection.http
    private static Field connectionHttpField;

    public boolean isNotCachedHttpsURLConnection(HttpsURLConnection con) {
        if (connectionHttpsDelegateField != null && connectionHttpField != null) {
            try {
                // The HTTPS object wraps an HTTP connection in its delegate field, whose http
                // field holds the HttpClient. If that client is null, the NullPointerException is
                // caught and the method returns false.
                HttpClient http = (HttpClient) connectionHttpField.get(connectionHttpsDelegateField.get(con));

                if (http.isCachedConnection()) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                // swallow
            }
        }
        // It also returns false when either handle is missing or reflection fails, so false does
        // not prove the connection was cached.
        return false;
    }

    public String getHostNameViaReflection() throws InternalError {
        String result = null;
        try {
            // It uses the IPv4 implementation's private no-argument constructor and its
            // getLocalHostName method.
            Class clazz = Class.forName("java.net.Inet4AddressImpl");
            Method method = clazz.getDeclaredMethod("getLocalHostName");
            method.setAccessible(true);
            Constructor[] ctors = clazz.getDeclaredConstructors();
            for (Constructor ctor : ctors) {
                if (ctor.getParameterCount() == 0) {
                    ctor.setAccessible(true);
                    Object instance = ctor.newInstance();
                    Object str = method.invoke(instance);
                    if (str instanceof String) {
                        result = (String) str;
                    } else {
                        // Any non-String result, including null, aborts with the result's class in
                        // the message.
                        throw new InternalError("internal error " + (str == null ? null : str.getClass()));
                    }
                    break;
                }
            }
        } catch (ReflectiveOperationException | SecurityException e) {
            throw new InternalError(e);
        }
        // Stays null if the class has no no-argument constructor.
        return result;
    }
}
