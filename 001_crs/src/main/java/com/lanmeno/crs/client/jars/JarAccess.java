package com.lanmeno.crs.client.jars;

import com.lanmeno.crs.client.JDKAccessor;
import com.lanmeno.crs.client.Utils;
import com.lanmeno.crs.client.jars.tracker.JarTracker;
import com.lanmeno.crs.client.models.VMEvent;
import com.lanmeno.crs.client.safeguards.InsufficientMemoryException;
import com.lanmeno.crs.client.safeguards.Reference;
import com.lanmeno.crs.client.safeguards.ReferenceFactory;
import com.lanmeno.crs.client.util.JarAccessUtils;
import com.lanmeno.crs.client.util.ThrowingConsumer;
import com.lanmeno.crs.jar.ZipTools;
import com.lanmeno.crs.runtime.utils.ClassMethodsMap;
import com.lanmeno.crs.runtime.utils.DataEntriesMap;
import com.lanmeno.crs.runtime.utils.TempFilesFactory;
import com.lanmeno.crs.util.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

/**
 * An abstraction over a jar file that may be not only a top level jar file but a jar file that represents a nested jar
 * within a jar. It is also used to navigate to parent jar of the nested jar.
 */
public class JarAccess {
    final Logger logger = Logger.getLogger(getClass());
    private final ReferenceFactory referenceFactory;

    private final String source;

    private InitiatedBy initiatedBy;
    private final JarAccessUtils jarAccessUtils;
    private String hash;
    private ZipTools.JarShortDigest jarShortDigest;
    private Reference<JarEntry> jarEntry;
    /**
     * Jar file as it was passed on construction.
     */
    private final Reference<JarFile> originJar;

    /**
     * Jar URL (null for nested jars).
     */
    private final URL url;

    /**
     * Path of the jar. For a nested jar it is the path of the outer jar followed by {@code !/} and the entry name.
     * Once a nested jar is extracted, it is the absolute path of the temp file.
     */
    private String path;

    /**
     * The jar file that is actually read from: the origin jar, or the extracted temp file for a nested jar.
     */
    private Reference<JarFile> actualJar;

    private Reference<JarAccess> parent;

    private Reference<Cache> cache;


    private TempFilesFactory.TempFile tempFile;
    public TempFilesFactory.TempFile getTempFile() {
        return tempFile;
    }

    public enum InitiatedBy {
        /**
         * The jar file is used to load classes from it.
         */
        CLASS_LOADING,
        /**
         * The jar file is loaded natively by the jdk.
         */
        JDK_NATIVE_LOADING,

        /**
         * The jar file is nested in another jar file
         */
        RECURSIVE_LOADING,

        /**
         * The jar file is requested by the server.
         */
        SERVER_REQUEST,

        /**
         * The jar file is a class path entry.
         */
        CLASS_PATH_ENTRY,

        /**
         * The jar file is a class path entry listed in a manifest.
         */
        CLASS_PATH_ENTRY_BY_MANIFEST,

        /**
         * Any other reason.
         */
        OTHER,
    }

    public JarAccess(ReferenceFactory referenceFactory, JarAccessUtils jarAccessUtils, JarFile file, JarSource jarSource, String path, InitiatedBy initiatedBy) {
        // Top-level jar: no parent and no entry, and the URL string doubles as the source.
        this(referenceFactory, jarAccessUtils, null, file, jarSource.getUrl(), path, jarSource.getUrl().toString(), initiatedBy, null);
    }
    public JarAccess(ReferenceFactory referenceFactory, JarAccessUtils jarAccessUtils, JarAccess parent, JarFile originJar, URL url, String path, String source, InitiatedBy initiatedBy, JarEntry jarEntry) {
        this.referenceFactory = referenceFactory;
        this.jarAccessUtils = jarAccessUtils;
        // Both references start on the same jar. Only actualJar is ever replaced, on extraction or
        // reopen; originJar keeps the constructor argument.
        this.originJar = referenceFactory.createNewReference(originJar);
        this.url = url;
        this.actualJar = referenceFactory.createNewReference(originJar);
        this.path = path;
        this.source = source;
        this.initiatedBy = initiatedBy;
        this.parent = referenceFactory.createNewReference(parent);
        this.jarEntry = referenceFactory.createNewReference(jarEntry);
        // The tracker gets the values known at construction. For a nested jar these are a null
        // jar, a null URL and the "!/" path, and later extraction does not update it.
        this.tracker = referenceFactory.createNewReference(new JarTracker(originJar, url, path));
        this.cache = referenceFactory.createNewReference(new Cache());
    }
    public void setInitiatedBy(InitiatedBy initiatedBy) {
        this.initiatedBy = initiatedBy;
    }
    private final Reference<JarTracker> tracker;


    public JarTracker getTracker() {
        return tracker.get();
    }

    public JarFile getJarFile() {
        return actualJar.get();
    }

    public class EntryAccess {

        public String getName() {
            return jarEntry.get().getName();
        }

        public long getCrc() {
            return jarEntry.get().getCrc();
        }

        public void withInputStream(ThrowingConsumer<InputStream, Exception> consumer) {
            // The consumer runs against the parent's current jar, so a reopen of the parent by
            // doWithJarReopen is picked up on retry.
            Reference<JarEntry> jarEntry = JarAccess.this.jarEntry;  // only the entry reference is captured
            // the entry is read from the parent jar
            parent.get().doWithJarReopen(access -> {
                try (InputStream inputStream = access.getJarFile().getInputStream(jarEntry.get())) {
                    consumer.accept(inputStream);
                } // the stream is closed, the jar itself stays open
            });
        }

        /**
         * @return the data's size after decompression, i.e., the uncompressed size (in bytes)
         */
        public long getSize() {
            return jarEntry.get().getSize();
        }

    }

    /**
     * get entry of the jar if it is an entry and not a top level jar
     */
    EntryAccess entryAccess() {
        // A null entry marks a top-level jar.
        if (jarEntry.get() == null) {
            return null;
        }
        return new EntryAccess();
    }

    /**
     * Passes the entry stream to the consumer for a nested jar, or null for a top level jar.
     * See {@link #entryAccess}.withInputStream
     */
    public void withInputStream(ThrowingConsumer<InputStream, Exception> consumer) {
        if (entryAccess() != null) {
            entryAccess().withInputStream(consumer);
        } else {
            // Runs through doWithJarReopen so the consumer's exceptions get the same retry and
            // wrapping as for nested jars.
            doWithJarReopen(access -> {
                consumer.accept(null);
            });
        }
    }


    /**
     * The required size in tempfs we will need for extracting this jar.
     * For a top level jar it is 0. For a nested jar this is the entry size.
     */
    public Long requiredTempfsSpace() {
        // JarEntry.getSize returns -1 when the size is unknown, so a nested jar can report -1
        // here.
        return jarEntry.get() == null ? 0 : entryAccess().getSize();
    }

    /**
     * @return the Manifest hash, or null if the digest is not calculated yet.
     */
    public String getManifestHash() {
        // Stays null until getJarShortDigest has succeeded at least once.
        return jarShortDigest == null ? null : Utils.encodeToStringOrNull(jarShortDigest.getManifestHash());
    }

    /**
     * Returns a short digest of Manifest and Central Directory hashes.
     * The digest is calculated lazily on first request.
     *
     * @return short digest of the jar file, or null if it could not be calculated
     */
    public ZipTools.JarShortDigest getJarShortDigest() {
        if (jarShortDigest != null) {
            return jarShortDigest;
        }
        try {
            // On failure the digest stays null, so the next call tries again.
            referenceFactory.oomSafeRun(() -> {
                this.jarShortDigest = jarAccessUtils.calculateJarShortDigest(this);
            });
        } catch (Exception e) {
            // The flag is static, so only the first failure across all instances is logged as an
            // error; later ones are warnings.
            if (failedToCalculateDigestNotSent) {
                logger.error("Failed to calculate jarShortDigset for (%s) with exception: %s", this, e);
                failedToCalculateDigestNotSent = false;
            } else {
                logger.warning("Failed to calculate jarShortDigset for (%s) with exception: %s", this, e);
            }
        }
        return jarShortDigest;
    }

    private static boolean failedToCalculateDigestNotSent = true;

    /**
     *
     * @return the parent jar in case of recursively loaded jar.
     */
    public JarAccess getParentJarAccess() {
        return this.parent.get();
    }

    /** Actual jar name:
     *  * the temp file path if the jar was extracted
     *  * otherwise the unified path
     */
    public String getJarName() {
        // tempFile is set by acquireResources even for a top-level jar, so this may return a temp
        // path there too.
        return this.tempFile != null ? tempFile.getPath() : getUnifiedPath();
    }

    public String getUnifiedPath() {
        // For example "/a/app.jar!/lib/x.jar" becomes "jar:file:/a/app.jar!/lib/x.jar!/". After
        // extraction the path has no "!/" and is returned as is.
        return !this.getPath().contains("!/") ? getPath() :
                "jar:file:" + getPath() + "!/";
    }


    /**
     * Get cache
     */
    public Cache getCache() {
        return cache.get();
    }

    /**
     * Cached items
     */
    public static class Cache {
        public VMEvent vmEvent;
        public DataEntriesMap<VMEventHelper.Hashes> entriesMap;
        public ClassMethodsMap classMethodsMap;
        public Cache() {
            this.classMethodsMap = new ClassMethodsMap();
        }

        private String printEventDetails() {
            if (vmEvent == null) {
                return "null";
            }
            if (vmEvent.getEventPayload() == null) {
                return "<no-payload>";
            }
            if (!(vmEvent.getEventPayload() instanceof Map)) {
                return "<type:" + vmEvent.getEventPayload().getClass().getName() + ">";
            }
            Map eventPayloadMap = (Map)vmEvent.getEventPayload();
            return "[extractionMethod=" + eventPayloadMap.get("centralDirectoryExtractionMethod") + ", depth=" + eventPayloadMap.get("recursionDepth") + "]";
        }

        @Override
        public String toString() {
            return "Cache[" +
                    "entries=" + (entriesMap == null ? null : entriesMap.size()) +
                    ", vmevent/details=" + printEventDetails() +
                    "]";
        }
    }

    /**
     * In case of nested jar - extract jar to the temp file
     */
    public void acquireResources(TempFilesFactory.TempFile tempFile) throws IOException {
        getCache();
        // Kept for any jar, so getJarName and getTempFile reflect it whether or not anything is
        // extracted.
        this.tempFile = tempFile;
        if (jarEntry.get() != null) {
            // equals and hashCode use path, so from here this object compares and hashes
            // differently than before.
            path = tempFile.getAbsolutePath(); // from now on the jar is read from the temp file

            referenceFactory.oomSafeRun(() -> {
                // Reads the entry from the parent's actual jar. A nested parent must therefore
                // have acquired its resources first; before that, its actual jar is null.
                withInputStream(stream -> {
                    Files.copy(stream, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                });
            });

            // The jar is opened only after the copy is complete. false turns off signature
            // verification.
            actualJar = referenceFactory.createNewReference(new JarFile(tempFile, false));
        }
    }

    /**
     * The path of the jar, see {@link #path}.
     */
    public String getPath() {
        return path;
    }

    public String getHashLazy() {
        return this.hash;
    }

    /**
     * @return central dir hash.
     */
    public String getHash() throws CentralDirectoryHashNotInitializedException {
        if (this.hash != null) {
            return this.hash;
        }
        // access is always this. A CentralDirectoryHashNotInitializedException thrown inside is
        // not retried and reaches the caller wrapped in a RuntimeException.
        this.doWithJarReopen(access -> {
            if (access != null &&
                    access.getJarShortDigest() != null) {
                this.hash = Utils.encodeToStringOrNull(access.getJarShortDigest().getCentralDirectoryHash());
            } else {
                throw new CentralDirectoryHashNotInitializedException("unexpected request: jarAccess=" + access + ", digest=" + (access != null ? access.getJarShortDigest() : null));
            }
        });
        if (this.hash != null) {
            return this.hash;
        }
        // Reached when the digest exists but its central directory hash encodes to null.
        throw new CentralDirectoryHashNotInitializedException("central directory hash not initialized yet.");
    }

    public URL getURL() {
        return url;
    }

    public String getSource() {
        return source;
    }

    /**
     * @return URL, or Source if there is no URL, or null if both are missing
     */
    public String getUrlOrSourceOrNull() {
        if (this.url != null) {
            return this.url.toString();
        } else if (this.source != null) {
            return this.source.toString();
        }
        return null;
    }
    /**
     * Unlike calling {@link java.util.zip.ZipFile#entries()} on {@link #getJarFile()},
     * each nested jar entry is given as a JarAccess with a path to this entry within the outer jar.
     */
    public void forEachJarEntry(ThrowingConsumer<JarAccess, Exception> consumer) {

        this.doWithJarReopen(access -> {
            // On a retry after reopen the whole loop runs again, so the consumer can see the same
            // entries more than once.
            for (JarEntry entry : Collections.list(access.getJarFile().entries())) {
                if (ZipTools.isJarFile(entry.getName())) {
                    // The child has no origin jar and no URL; its actual jar stays null until
                    // acquireResources. For example, path "/x/app.jar" and entry "lib/a.jar" give
                    // "/x/app.jar!/lib/a.jar".
                    consumer.accept(new JarAccess(referenceFactory, jarAccessUtils, this, null, null,
                            this.path + "!/" + entry.getName(), source + entry.getName() + "!/", InitiatedBy.RECURSIVE_LOADING, entry));
                }
            }
        });
    }

    public void forEachEntry(ThrowingConsumer<EntryAccess, Exception> consumer) {
        this.doWithJarReopen(access -> {
            for (JarEntry entry : Collections.list(access.getJarFile().entries())) {
                if (!entry.isDirectory()) {
                    // The entry is non-null, so entryAccess() never returns null here.
                    consumer.accept(new JarAccess(referenceFactory, jarAccessUtils, this, null, null,
                            this.path + "!/" + entry.getName(), source + entry.getName() + "!/", InitiatedBy.RECURSIVE_LOADING, entry).entryAccess());
                }
            }
        });

    }


    public void forEachManifestClassPathEntry(ThrowingConsumer<String, Exception> consumer) {
        this.doWithJarReopen(access -> {
            // Uses the directory of the jar actually read. For an extracted nested jar that is the
            // temp file's directory.
            File f = new File(access.getJarFile().getName()).getParentFile();
            String prefix = null != f ? f.getAbsolutePath() + File.separator : "";
            // For example, "/opt/app/main.jar" with Class-Path "lib/a.jar lib/b.jar" yields
            // "/opt/app/lib/a.jar" and "/opt/app/lib/b.jar".
            for (String entry : getJarLocalClassPath(getJarFile()).stream().map(s -> prefix + s).collect(Collectors.toList())) {
                consumer.accept(entry);
            }
        });
    }


    public InitiatedBy getInitiatedBy() {
        return initiatedBy;
    }

    /**
     * @return the level of nesting a jar is associated with.
     * 0 - top level
     * 1- nested
     * 2- nested in a nested
     * etc.
     */
    public int getNestingLevel() {
        int level = 0;
        JarAccess temp = this.parent.get();
        // The count stops at 99 even if the parent chain is longer.
        while (level < 99 && temp != null) {
            level++;
            temp = temp.getParentJarAccess();
        }
        return level;
    }

    /**
     * Size in bytes required on the disk for this jar file and its parents.
     */
    public long requiredTempfsSpaceWithParents() {
        // Sums the entry sizes up the whole parent chain. The top-level jar adds 0.
        return requiredTempfsSpace() + (this.parent.get() != null ? this.parent.get().requiredTempfsSpaceWithParents() : 0);
    }

    @Override
    public boolean equals(Object other) {
        // Identity is path, URL and source only; jars, entries and hashes are not compared.
        if (other instanceof JarAccess) {
            return Objects.equals(this.getPath(), ((JarAccess)other).getPath()) &&
                    Objects.equals(this.getURL(), ((JarAccess)other).getURL()) &&
                    Objects.equals(this.getSource(), ((JarAccess)other).getSource());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.getPath()) ^  Objects.hashCode(this.getURL()) ^  Objects.hashCode(this.getSource());
    }

    private void reopenJar() throws IOException {
        this.logger.trace("reopening jar: %s; by file name: %s", this, actualJar.get().getName());
        JarFile previous = this.getJarFile();
        actualJar = referenceFactory.createNewReference(new JarFile(previous.getName(), false));
        // The origin jar may be the class loader's own, so only a jar opened here is closed.
        if (previous != originJar.get()) {
            previous.close();
        }
    }

    // Runs the consumer, reopening the jar and retrying (up to 3 attempts) on IO, zip inconsistency or closed zip errors
    private void doWithJarReopen(ThrowingConsumer<JarAccess, Exception> consumer) {

        // At most 3 attempts. InsufficientMemoryException always propagates unwrapped; every other
        // failure leaves as a RuntimeException.
        int attempt = 0;
        try {
            do {
                Exception exception = null;
                attempt++;
                try {
                    referenceFactory.oomSafeRunThrowing(() -> {
                        consumer.accept(JarAccess.this);
                    });
                } catch (InsufficientMemoryException e) {
                    // Rethrown before the generic catch so it is neither retried nor wrapped.
                    throw e;
                } catch (Exception e) {
                    exception = e;
                }
                if (exception == null) { // OK
                    break;
                }
                if (exception instanceof IOException ||
                        exception instanceof JDKAccessor.ZipFileInconsistentException ||
                        ZipTools.ZipFileClosedException.isZipFileClosedException(exception)) {
                    // The jar is reopened even after the third failure, before that failure is
                    // thrown.
                    reopenJar();
                    if (attempt >= 3) {
                        throw exception;
                    }
                } else { //we are not handling other exceptions yet for analysis
                    // Only IO, zip inconsistency and closed-zip failures are retried.
                    throw exception;
                }
            } while (attempt < 3);
        } catch (InsufficientMemoryException e) {
            throw e;
        } catch (Exception e) {
            this.logger.debug("doWithJarReopen failed for url=%s after %d attempt with exception=%s", this.getURL(), attempt, e);
            throw new RuntimeException("Wrapper:",e);
        }


    }

    private Collection<String> getJarManifestAttributeAsList(JarFile jarFile, String attributeName) {
        try {
            if (jarFile == null) {
                return Collections.emptyList();
            }
            if (jarFile.getManifest() == null) {
                return Collections.emptyList();
            }
            if (jarFile.getManifest().getMainAttributes() == null) {
                return Collections.emptyList();
            }
            if (jarFile.getManifest().getMainAttributes().getValue(attributeName) == null) {
                return Collections.emptyList();
            }
            // Splits on runs of spaces and colons, so consecutive separators yield no empty items.
            return Arrays.asList(jarFile.getManifest().getMainAttributes().getValue(attributeName).trim().split("[ :]+"));
        } catch (Exception e) {
            this.logger.debug("Failed to get manifest attributes %s from jar %s due to exception: %s", attributeName, com.lanmeno.crs.client.util.Utils.toStringWithIdentityHash(jarFile), e);
            return Collections.emptyList();
        }
    }


    /**
     * Jar#Manifest Class-Path and Boot-Class-Path items,
     * relative to the folder of the jar.
     */
    private Collection<String> getJarLocalClassPath(JarFile jarFile) {
        List<String> res = new ArrayList<>();
        // Class-Path items come first, then Boot-Class-Path items.
        res.addAll(getJarManifestAttributeAsList(jarFile, "Class-Path"));
        res.addAll(getJarManifestAttributeAsList(jarFile, "Boot-Class-Path"));
        return res;
    }


    @Override
    public String toString() {
        // requiredTempfsSpace reads the entry size, so a nested jar's entry is touched when
        // printing.
        return "JarAccess[" +
                "parent=" + Objects.toString(parent) +
                ", url=" + url +
                ", originJar=" + originJar.get() + ":" + (originJar.get() == null ? null : originJar.get().getName()) +
                ", actualJar=" + actualJar.get() + ":" + (actualJar.get() == null ? null : actualJar.get().getName()) +
                ", className=" + (originJar.get() == null ? null : originJar.get().getClass().getName()) +
                ", path=" + path +
                ", source=" + source +
                ", hash=" + hash +
                ", sizeRequired=" + requiredTempfsSpace() +
                ", cache=" + Objects.toString(cache.get()) +
                ']';
    }


    private class CentralDirectoryHashNotInitializedException extends RuntimeException {

        public CentralDirectoryHashNotInitializedException(String message) {
            super(message);
        }
    }

    private static Logger logger() {
        return Logger.getLogger(JarAccess.class);
    }
}
