package com.lanmeno.crs.javaagent.jar;

import com.lanmeno.crs.javaagent.client.JDKAccessor;
import com.lanmeno.crs.javaagent.client.Tweaks;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads what identifies a jar: the hash of its central directory and of its manifest. The central
 * directory comes from the JDK's own copy through the JDKAccessor when it is set and the jar is a
 * plain JarFile, else from the end of the jar's file, else from the jar's bytes in a stream (a
 * nested jar).
 */
public class ZipTools {

    private static final Logger logger = Logger.getLogger(ZipTools.class);
    private static final int END_SIGNATURE = 0x06054b50;
    private static final int END_LENGTH = 22;

    private static volatile JDKAccessor jdkAccessor;

    public static ZipTools createDefault() {
        return new ZipTools();
    }

    public static void setJdkAccessor(JDKAccessor accessor) {
        jdkAccessor = accessor;
    }

    /**
     * Whether an entry or file name is that of a jar (.jar, .war, .ear).
     */
    public static boolean isJarFile(String name) {
        String lower = name.toLowerCase();
        return lower.endsWith(".jar") || lower.endsWith(".war") || lower.endsWith(".ear");
    }

    /**
     * Whether the jar is the JDK's own JarFile, not a subclass of another loader.
     */
    public static boolean isJDKNative(JarFile jar) {
        return jar != null && jar.getClass() == JarFile.class;
    }

    /**
     * The jar's short digest: the stream is the jar's bytes for a nested jar, null for a top-level
     * one.
     */
    public JarShortDigest getDigest(MessageDigest digest, URL url, JarFile jarFile, InputStream in) throws IOException {
        byte[] centralDirectory;
        String provider;
        byte[] manifest = null;
        JDKAccessor accessor = jdkAccessor;
        File file = jarFile == null ? null : new File(jarFile.getName());
        if (accessor != null && accessor.supportsGetZipCentralDirectory() && isJDKNative(jarFile)) {
            try {
                centralDirectory = accessor.getZipFileCentralDirectory(jarFile);
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
            provider = "jdk";
        } else if (file != null && file.isFile()) {
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                centralDirectory = readCentralDirectory(raf);
            }
            provider = "generic";
        } else if (in != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[Tweaks.DEFAULT_BUFFER_SIZE];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            byte[] jar = bytes.toByteArray();
            centralDirectory = readCentralDirectory(jar);
            manifest = manifest(new ZipInputStream(new ByteArrayInputStream(jar)));
            provider = "stream";
        } else {
            throw new IOException("No way to read the central directory of " + url);
        }
        if (jarFile != null && manifest == null) {
            ZipEntry entry = jarFile.getEntry(JarFile.MANIFEST_NAME);
            if (entry != null) {
                try (InputStream manifestIn = jarFile.getInputStream(entry)) {
                    manifest = readAll(manifestIn);
                }
            }
        }
        if (Tweaks.DEBUG_ZIPTOOLS) {
            logger.trace("central directory of %s: %d bytes by %s", url, centralDirectory.length, provider);
        }
        byte[] manifestHash = null;
        if (manifest != null) {
            try {
                manifestHash = MessageDigest.getInstance(digest.getAlgorithm()).digest(manifest);
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
        }
        return new JarShortDigest(digest.digest(centralDirectory), manifestHash, provider, centralDirectory.length);
    }

    private static byte[] manifest(ZipInputStream zip) throws IOException {
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            if (JarFile.MANIFEST_NAME.equalsIgnoreCase(entry.getName())) {
                return readAll(zip);
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[Tweaks.DEFAULT_BUFFER_SIZE];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /**
     * Finds the end record in the last chunks of the file, at most genericCentralDirectoryMaxChunks
     * of DEFAULT_BUFFER_SIZE bytes, and reads the central directory it points at.
     */
    private static byte[] readCentralDirectory(RandomAccessFile raf) throws IOException {
        long length = raf.length();
        int window = (int) Math.min(length, (long) Tweaks.DEFAULT_BUFFER_SIZE * Tweaks.genericCentralDirectoryMaxChunks);
        byte[] tail = new byte[window];
        raf.seek(length - window);
        raf.readFully(tail);
        int end = findEnd(tail);
        long size = readInt(tail, end + 12) & 0xffffffffL;
        long offset = readInt(tail, end + 16) & 0xffffffffL;
        byte[] centralDirectory = new byte[(int) size];
        raf.seek(offset);
        raf.readFully(centralDirectory);
        return centralDirectory;
    }

    private static byte[] readCentralDirectory(byte[] jar) throws IOException {
        int end = findEnd(jar);
        int size = readInt(jar, end + 12);
        int offset = readInt(jar, end + 16);
        if (offset < 0 || size < 0 || offset + size > jar.length) {
            throw new IOException("Invalid central directory");
        }
        byte[] centralDirectory = new byte[size];
        System.arraycopy(jar, offset, centralDirectory, 0, size);
        return centralDirectory;
    }

    private static int findEnd(byte[] bytes) throws IOException {
        for (int i = bytes.length - END_LENGTH; i >= 0; i--) {
            if (readInt(bytes, i) == END_SIGNATURE) {
                return i;
            }
        }
        throw new IOException("No end of central directory record");
    }

    private static int readInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8 | (bytes[offset + 2] & 0xff) << 16 | (bytes[offset + 3] & 0xff) << 24;
    }

    /**
     * What identifies a jar.
     */
    public static final class JarShortDigest {
        private final byte[] centralDirectoryHash;
        private final byte[] manifestHash;
        private final String provider;
        private final long centralDirectoryLength;

        JarShortDigest(byte[] centralDirectoryHash, byte[] manifestHash, String provider, long centralDirectoryLength) {
            this.centralDirectoryHash = centralDirectoryHash;
            this.manifestHash = manifestHash;
            this.provider = provider;
            this.centralDirectoryLength = centralDirectoryLength;
        }

        public byte[] getCentralDirectoryHash() {
            return centralDirectoryHash;
        }

        /**
         * Null for a jar without a manifest.
         */
        public byte[] getManifestHash() {
            return manifestHash;
        }

        /**
         * How the central directory was read: jdk, generic or stream.
         */
        public String getProvider() {
            return provider;
        }

        public long getCentralDirectoryLength() {
            return centralDirectoryLength;
        }

        @Override
        public String toString() {
            return "JarShortDigest[provider=" + provider + ", centralDirectoryLength=" + centralDirectoryLength + "]";
        }
    }

    /**
     * The failure of a jar that was closed while it was read.
     */
    public static final class ZipFileClosedException extends RuntimeException {

        private ZipFileClosedException() {
        }

        public static boolean isZipFileClosedException(Throwable e) {
            return e instanceof ZipFileClosedException
                    || (e instanceof IllegalStateException && "zip file closed".equals(e.getMessage()));
        }
    }
}
