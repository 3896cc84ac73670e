/*
 * Opens a jar archive from a URL and returns it together with the URL it was opened through. The
 * protocol picks the route: http and https go through a jar: URL connection, jar: URLs that name a
 * readable local archive are opened directly from disk, other jar: URLs use a JarURLConnection,
 * and anything else is treated as a file. Most expected failures return null instead of throwing,
 * but IOException from opening a connection or archive still reaches the caller.
 */
package com.lanmeno.crs.javaagent.client.jars;

import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.JarFile;
import java.util.zip.ZipError;
import java.util.zip.ZipException;

public class JarFileFactory {

    /**
     * Pairs an opened JarFile with the URL it was actually opened through, which can differ from
     * the URL the caller passed in.
     */
    public static class JarFileDescriptor {
        private final URL url;
        private final JarFile jarFile;

        public JarFileDescriptor(URL url, JarFile jarFile) {
            this.url = url;
            this.jarFile = jarFile;
        }

        /** return url that corresponds to jarFile provided by getJarFile() method */
        public URL getUrl() {
            return url;
        }

        public JarFile getJarFile() {
            return jarFile;
        }
    }

    private static final Logger logger = Logger.getLogger(JarFileFactory.class);

    /**
     * True only if the URL, after sanitizeURL, maps to a readable regular file. A non-file URI
     * makes the File constructor throw IllegalArgumentException, which is reported as false.
     */
    private static boolean isLocalFile(URL url) {
        try {
            URL sanitizedUrl = sanitizeURL(url);
            if (sanitizedUrl == null) {
                return false;
            }
            File file = new File(sanitizedUrl.toURI());
            return file.isFile() && file.canRead();
        } catch (IllegalArgumentException | URISyntaxException e) {
            return false;
        }
    }

    public static JarFileDescriptor createJarFile(URL url) throws IOException {
        // startsWith matches both http and https.
        if (url.getProtocol().startsWith("http")) {
            return createJarFileFromHttp(url);
        } else if (url.getProtocol().equals("jar")) {
            if (isLocalFile(url)) {
                return createJarFileFromFile(url);
            } else {
                return createJarFileFromJar(url);
            }
        } else { // may be local file
            return createJarFileFromFile(url);
        }
    }

    private static JarFileDescriptor createJarFileFromJar(URL url) throws IOException {
        if (!url.getPath().endsWith(".jar!/")) {
            return null;
        }
        URLConnection uc = url.openConnection();
        if (uc instanceof JarURLConnection) {
            JarURLConnection jarConnection = (JarURLConnection) uc;
            JarFile jarFile = jarConnection.getJarFile();
            return new JarFileDescriptor(url, jarFile);
        }
        return null;
    }

    private static JarFileDescriptor createJarFileFromHttp(URL url) throws IOException {
        String jar = "jar:" + url;
        if (!jar.endsWith("!/")) {
            jar += "!/";
        }
        URL jarUrl = new URL(jar);
        sun.net.www.protocol.jar.JarURLConnection urlConnection =
                (sun.net.www.protocol.jar.JarURLConnection) jarUrl.openConnection();
        return new JarFileDescriptor(jarUrl, urlConnection.getJarFile());
    }

    /**
     * The descriptor keeps the sanitized URL, so jar:file:/a/b.jar!/ is returned as file:/a/b.jar.
     */
    private static JarFileDescriptor createJarFileFromFile(URL url) throws IOException {
        URL sanitizedUrl = sanitizeURL(url);
        if (sanitizedUrl == null) {
            logger.trace("Can not sanitize URL %s", url);
            return null;
        }
        File file;
        try {
            file = new File(sanitizedUrl.toURI());
        } catch (IllegalArgumentException | URISyntaxException e) {
            logger.debug("Cannot create file from URL %s", url);
            return null;
        }
        if (!file.isFile() || !file.canRead()) {
            logger.trace("Expected jar on URL " + url + " (sanitized=" + sanitizedUrl + "): but corresponding file %s.",
                    !file.exists() ? "does not exist" : file.isDirectory() ? "is directory" : "is not normal file");
            return null;
        }
        try {
            // The second argument false opens the archive without verifying signatures.
            JarFile jarFile = new JarFile(file, false);
            return new JarFileDescriptor(sanitizedUrl, jarFile);
        } catch (ZipError | ZipException e) {
            logger.debug("Cannot open jar file %s: %s", file, e);
            return null;
        }
    }

    /**
     * Tries the text first as a URL and then as a file path. For example, /tmp/a.jar has no
     * protocol, so new URL fails and the file branch returns file:/tmp/a.jar. It returns null only
     * when both attempts fail.
     */
    public static URL getURLbySource(String source) {
        Exception urlException = null;
        Exception fileException = null;
        try {
            return new URL(source);
        } catch (Exception e) {
            urlException = e;
        }
        try {
            File file = new File(source);
            return file.toURI().toURL();
        } catch (Exception e) {
            fileException = e;
        }
        logger.trace("Source '%s', is not valid file or URL: %s ; %s", source, urlException, fileException);
        return null;
    }

    /**
     * Non-jar URLs come back unchanged. For jar:file:/a/b.jar!/, getPath gives file:/a/b.jar!/,
     * the trailing !/ is removed, and file:/a/b.jar is returned. A jar: URL naming an entry, or
     * one whose inner part is not a valid URL, gives null.
     */
    private static URL sanitizeURL(URL url) {
        if (!url.getProtocol().equals("jar")) {
            return url;
        }

        String jar = url.getPath();
        if (jar.endsWith("!/")) {
            jar = jar.substring(0, jar.length() - 2);
            try {
                return new URL(jar);
            } catch (MalformedURLException e) {
                logger.warning("malformed URL with jar: scheme: %s", jar);
                return null;
            }
        } else {
            logger.warning("unsupported URL with jar: scheme: %s", jar);
        }
        return null;
    }
}
