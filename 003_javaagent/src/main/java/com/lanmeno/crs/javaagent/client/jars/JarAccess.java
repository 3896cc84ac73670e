/*
 * Represents one jar, either a top-level file or a jar nested inside another, and gives access to
 * its entries, manifest class path and digests. Nested instances come from forEachJarEntry and
 * forEachEntry with a parent link, a jar entry and no jar or URL. acquireResources copies such an
 * entry into a temp file and opens it, after which path and actualJar point at the copy. Reads of
 * jar contents go through doWithJarReopen, which reopens the jar by name and retries when it turns
 * out closed or inconsistent. Held objects are wrapped in References from the ReferenceFactory,
 * and heavier work runs under its OOM-safe run methods.
 */
package com.lanmeno.crs.javaagent.client.jars;

import com.lanmeno.crs.javaagent.client.JDKAccessor;
import com.lanmeno.crs.javaagent.client.Utils;
import com.lanmeno.crs.javaagent.client.jars.tracker.JarTracker;
import com.lanmeno.crs.javaagent.client.models.VMEvent;
import com.lanmeno.crs.javaagent.client.safeguards.InsufficientMemoryException;
import com.lanmeno.crs.javaagent.client.safeguards.Reference;
import com.lanmeno.crs.javaagent.client.safeguards.ReferenceFactory;
import com.lanmeno.crs.javaagent.client.util.JarAccessUtils;
import com.lanmeno.crs.javaagent.client.util.ThrowingConsumer;
import com.lanmeno.crs.javaagent.jar.ZipTools;
import com.lanmeno.crs.javaagent.runtime.utils.ClassMethodsMap;
import com.lanmeno.crs.javaagent.runtime.utils.DataEntriesMap;
import com.lanmeno.crs.javaagent.runtime.utils.TempFilesFactory;
import com.lanmeno.crs.javaagent.util.logging.Logger;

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

public class JarAccess {

    /**
     * Shared by all instances, so only the first failed digest calculation in the process logs at
     * error level, and later ones log as warnings.
     */
    private static boolean failedToCalculateDigestNotSent = true; // once

    final Logger logger = Logger.getLogger(this.getClass());
    private final ReferenceFactory referenceFactory;
    private final String source; // url.toString() in most recent pure jar form i.e. file+jars
    private InitiatedBy initiatedBy;
    private final JarAccessUtils jarAccessUtils;
    /**
     * Encoded central directory hash, set on the first successful getHash and returned as is
     * afterwards.
     */
    private String hash;
    /**
     * Cached digest. It stays null while the calculation has not run or has failed, so
     * getJarShortDigest tries again on the next call.
     */
    private ZipTools.JarShortDigest jarShortDigest;
    /**
     * Holds the entry inside the parent jar for nested jars and null for a top-level jar;
     * entryAccess and requiredTempfsSpace branch on that null.
     */
    private Reference<JarEntry> jarEntry;
    /**
     * The jar passed at construction. reopenJar compares against it so that this jar is never
     * closed here.
     */
    private final Reference<JarFile> originJar;
    private final URL url;
    /**
     * Starts as the given path and, for nested jars, is replaced by the temp file's absolute path
     * in acquireResources.
     */
    private String path;
    /**
     * The jar currently read from. It starts as the origin jar and is replaced by reopenJar and,
     * for nested jars, by the temp-file jar in acquireResources.
     */
    private Reference<JarFile> actualJar;
    public TempFilesFactory.TempFile getTempFile() {
        return tempFile;
    }
    private TempFilesFactory.TempFile tempFile;
    private final Reference<JarTracker> tracker;

    public enum InitiatedBy {
        CLASS_LOADING,
        JDK_NATIVE_LOADING,
        RECURSIVE_LOADING,
        SERVER_REQUEST,
        CLASS_PATH_ENTRY,
        CLASS_PATH_ENTRY_BY_MANIFEST,
        OTHER
    }

    @Override
    public String toString() {
        return "JarAccess[parent=" + Objects.toString(parent) +
                ", url=" + url +
                ", originJar=" + originJar.get() + ":" + (originJar.get() == null ? null : originJar.get().getName()) +
                ", actualJar=" + actualJar.get() + ":" + (actualJar.get() == null ? null : actualJar.get().getName()) +
                ", className=" + (originJar.get() == null ? null : originJar.get().getClass().getName()) +
                ", path=" + path +
                ", source=" + source +
                ", hash=" + hash +
                ", sizeRequired=" + requiredTempfsSpace() +
                ", cache=" + Objects.toString(cache.get()) +
                "]";
    }

    public JarAccess(ReferenceFactory referenceFactory,
                     JarAccessUtils jarAccessUtils,
                     JarFile jar,
                     JarSource js,
                     String path,
                     InitiatedBy initiatedBy) {
        // Top-level form: no parent and no entry, with the source set to the URL's string form.
        this(referenceFactory, jarAccessUtils, null, jar, js.getUrl(), path, js.getUrl().toString(), initiatedBy, null);
    }

    public JarAccess(ReferenceFactory referenceFactory,
                     JarAccessUtils jarAccessUtils,
                     JarAccess parent,
                     JarFile jar,
                     URL url,
                     String path,
                     String source,
                     InitiatedBy initiatedBy,
                     JarEntry jarEntry) {
        this.referenceFactory = referenceFactory;
        this.jarAccessUtils = jarAccessUtils;
        // Origin and actual jar start as the same object. For children built by the forEach
        // methods this is null until acquireResources opens the temp copy.
        this.originJar = referenceFactory.createNewReference(jar);
        this.url = url;
        this.actualJar = referenceFactory.createNewReference(jar);
        this.path = path;
        this.source = source;
        this.initiatedBy = initiatedBy;
        this.parent = referenceFactory.createNewReference(parent);
        this.jarEntry = referenceFactory.createNewReference(jarEntry);
        this.tracker = referenceFactory.createNewReference(new JarTracker(jar, url, path));
        this.cache = referenceFactory.createNewReference(new Cache());
    }

    public void setInitiatedBy(InitiatedBy initiatedBy) {
        this.initiatedBy = initiatedBy;
    }

    public JarTracker getTracker() {
        return tracker.get();
    }

    public JarFile getJarFile() {
        return this.actualJar.get();
    }

    /**
     * View of the outer instance's entry. Each method reads jarEntry at call time, so it is only
     * usable on a nested instance, where the entry is not null.
     */
    public class EntryAccess {
        public String getName() {
            return jarEntry.get().getName();
        }

        public long getCrc() {
            return jarEntry.get().getCrc();
        }

        public void withInputStream(ThrowingConsumer<InputStream, Exception> consumer) {
            Reference<JarEntry> thisJarEntry = jarEntry;
            // Reads the entry through the parent's jar under the parent's reopen-and-retry, so a
            // closed parent jar is reopened before the read is retried. The lambda parameter here
            // is the parent.
            parent.get().doWithJarReopen(parent -> {
                try (InputStream inputStream = parent.getJarFile().getInputStream(thisJarEntry.get())) {
                    consumer.accept(inputStream);
                }
            });
        }

        public long getSize() {
            return jarEntry.get().getSize();
        }
    }

    EntryAccess entryAccess() {
        // A null entry marks a top-level jar, which has no entry view.
        if (jarEntry.get() == null) {
            return null; // top-level jar
        } else {
            return new EntryAccess();
        }
    }

    public void withInputStream(ThrowingConsumer<InputStream, Exception> consumer) {
        if (entryAccess() != null) {
            entryAccess().withInputStream(consumer);
        } else {
            // A top-level jar has no entry stream of its own, so the consumer is called with null,
            // still under the reopen-and-retry wrapper.
            doWithJarReopen(j -> {
                consumer.accept(null);
            });
        }
    }

    public Long requiredTempfsSpace() { // not including parent's tempfs space requirement
        // The size comes from the entry, and JarEntry.getSize gives -1 when the size is not known.
        return jarEntry.get() == null ? 0L : entryAccess().getSize();
    }

    public String getManifestHash() {
        return jarShortDigest == null ? null : Utils.encodeToStringOrNull(jarShortDigest.getManifestHash());
    }

    public ZipTools.JarShortDigest getJarShortDigest() {
        if (jarShortDigest != null) {
            return jarShortDigest;
        }
        try {
            // The lambda assigns the field directly, so a successful run is cached for later
            // calls.
            this.referenceFactory.oomSafeRun(() -> jarShortDigest = this.jarAccessUtils.calculateJarShortDigest(this));
        } catch(Exception e){
            if (failedToCalculateDigestNotSent) {
                logger.error("Failed to calculate jarShortDigset for (%s) with exception: %s", this, e);
                failedToCalculateDigestNotSent = false;
            } else{
                logger.warning("Failed to calculate jarShortDigset for (%s) with exception: %s", this, e);
            }
        }
        // Null when the calculation failed.
        return this.jarShortDigest;
    }

    private Reference<JarAccess> parent;
    public JarAccess getParentJarAccess() {
        return this.parent.get();
    }

    public String getJarName() {
        // Once a temp file is acquired, its path names the jar; before that, the unified path
        // does.
        return (tempFile == null) ? getUnifiedPath() : tempFile.getPath();
    }
    public String getUnifiedPath() {
        // A nested path becomes a jar URL string: "/a/x.war!/lib/y.jar" turns into
        // "jar:file:/a/x.war!/lib/y.jar!/", while "/a/x.jar" is returned unchanged.
        return (getPath().contains("!/")) ? ("jar:file:" + getPath() + "!/") : getPath();
    }

    private Reference<Cache> cache;

    public Cache getCache() {
        return cache.get();
    }

    /**
     * Per-jar holder for results computed about this jar. It is created with the instance, empty
     * apart from a new ClassMethodsMap.
     */
    public static class Cache {
        public VMEvent vmEvent;
        public DataEntriesMap<VMEventHelper.Hashes> entriesMap;
        public ClassMethodsMap classMethodsMap = new ClassMethodsMap();

        /**
         * Reads only the centralDirectoryExtractionMethod and recursionDepth keys from a Map
         * payload, for logging.
         */
        private String printEventDetails(){
            if (vmEvent == null){
                return  "null"; 
            }
            if (vmEvent.getEventPayload() == null){
                return "<no-payload>";
            }
            if (!(vmEvent.getEventPayload() instanceof Map)){
                return "<type:"+ vmEvent.getEventPayload().getClass().getName()+">";
            }
            Map payload = (Map)vmEvent.getEventPayload();
            return "[extractionMethod="+ payload.get("centralDirectoryExtractionMethod")+", depth="+ payload.get("recursionDepth")+"]";
        }

        @Override 
        public String toString() {
            return "Cache[entries=" + (entriesMap == null ? null : entriesMap.size()) + ", vmevent/details="+ printEventDetails()+"]";
        }
    }

    public void acquireResources(TempFilesFactory.TempFile tempFile) throws IOException {
        getCache();
        this.tempFile = tempFile;
        // Top-level jars only record the temp file. Nested jars are copied into it from the parent
        // and reopened from the copy.
        if (jarEntry.get() != null) {
            // The path is switched first, so anything built from getPath afterwards names the temp
            // file.
            this.path = tempFile.getAbsolutePath();
            // The copy runs under the OOM-safe run, and REPLACE_EXISTING lets it overwrite a file
            // already at that location.
            this.referenceFactory.oomSafeRun(() -> withInputStream(
                    is -> Files.copy(is, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
            ));
            // The copy is opened without signature verification and becomes actualJar, while
            // originJar keeps the object it was given.
            this.actualJar = referenceFactory.createNewReference(new JarFile(tempFile, false));
        }
    }

    public String getPath() { // path to jar including all layers of parent jars for jars in jars
        return path;
    }

    public String getHashLazy() {
        // Returns the hash only if getHash has already computed it, without starting any work.
        return hash;
    }

    public String getHash() throws CentralDirectoryHashNotInitializedException {
        if (hash != null) {
            return hash;
        }
        // A missing digest throws inside the closure. That exception is not retryable, so it
        // reaches the caller wrapped in a RuntimeException by doWithJarReopen.
        doWithJarReopen(self -> {
            if (self == null || self.getJarShortDigest() == null) {
                throw new CentralDirectoryHashNotInitializedException("unexpected request: jarAccess=" + self + ", digest=" + (self != null ? self.getJarShortDigest() : null));
            }
            this.hash = Utils.encodeToStringOrNull(self.getJarShortDigest().getCentralDirectoryHash());
        });
        if (hash != null) {
            return hash;
        }
        // Reached when the encoded hash came back null.
        throw new CentralDirectoryHashNotInitializedException("central directory hash not initialized yet.");
    }

    private class CentralDirectoryHashNotInitializedException extends RuntimeException {
        public CentralDirectoryHashNotInitializedException(String s) {
            super(s);
        }
    }

    public URL getURL() {
        return url;
    }

    public String getSource() {
        return source;
    }

    public String getUrlOrSourceOrNull() {
        if (url != null) return url.toString();
        // nested jars are created without a URL, only with a source
        if (source != null) return source.toString();
        return null;
    }

    public void forEachJarEntry(ThrowingConsumer<JarAccess, Exception> consumer) {
        doWithJarReopen(self -> {
            // All entries are listed first, and only those that ZipTools.isJarFile accepts become
            // children.
            for (JarEntry je : Collections.list(self.getJarFile().entries())) {
                if (ZipTools.isJarFile(je.getName())) {
                    // Each child adds one layer. With path "/a/x.war", source
                    // "jar:file:/a/x.war!/" and entry "lib/y.jar", the child gets path
                    // "/a/x.war!/lib/y.jar" and source "jar:file:/a/x.war!/lib/y.jar!/", with no
                    // jar or URL.
                    JarAccess child = new JarAccess(referenceFactory, jarAccessUtils, this, null, null,
                            this.path + "!/" + je.getName(), this.source + je.getName() + "!/", InitiatedBy.RECURSIVE_LOADING, je);
                    // A retry after a reopen runs the whole loop again, so the consumer may
                    // receive entries it already got.
                    consumer.accept(child);
                }
            }
        });
    }

    public void forEachEntry(ThrowingConsumer<EntryAccess, Exception> consumer) {
        doWithJarReopen(self -> {
            for (JarEntry je : Collections.list(self.getJarFile().entries())) {
                if (!je.isDirectory()) {
                    // A temporary child is built only to hand out its entry view, and directories
                    // are skipped.
                    JarAccess child = new JarAccess(referenceFactory, jarAccessUtils, this, null, null,
                            this.path + "!/" + je.getName(), this.source + je.getName() + "!/", InitiatedBy.RECURSIVE_LOADING, je);
                       consumer.accept(child.entryAccess());
                }
            }
        });
    }

    public void forEachManifestClassPathEntry(ThrowingConsumer<String, Exception> consumer) {
        doWithJarReopen(self -> {
            // Manifest entries are resolved against the jar file's directory. For jar
            // "/opt/app/a.jar" with Class-Path "lib/b.jar c.jar", the consumer gets
            // "/opt/app/lib/b.jar" and then "/opt/app/c.jar"; with no parent directory the names
            // pass unchanged.
            File file = new File(self.getJarFile().getName());
            File parentFile = file.getParentFile();
			String zeroSegment = parentFile != null ? parentFile.getAbsolutePath() + File.separator : "";

            for (String s : getJarLocalClassPath(getJarFile())
                                 .stream()
                                 .map(s -> zeroSegment + s)
                                 .collect(Collectors.toList())) {
                consumer.accept(s);
            }
        });
    }

    public InitiatedBy getInitiatedBy() {
        return initiatedBy;
    }

    public int getNestingLevel() {
        int level = 0;
        JarAccess c = parent.get();
        // Counts ancestors up the parent chain, stopping at 99 so that a cyclic chain cannot loop
        // forever.
        while (level < 99 && c != null) {
            level++;
            c = c.getParentJarAccess();
        }
        return level;
    }

    public long requiredTempfsSpaceWithParents() {
        // Sums entry sizes up the whole parent chain. A 10-byte jar inside a 100-byte war entry
        // inside a top-level file needs 110.
        return requiredTempfsSpace() + (parent.get() != null ? parent.get().requiredTempfsSpaceWithParents() : 0);
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses path, URL and source, matching hashCode. acquireResources rewrites the
        // path of nested jars, so equality and hash taken before and after it differ.
        if (o instanceof JarAccess) {
            return Objects.equals(getPath(), ((JarAccess) o).getPath()) &&
                    Objects.equals(getURL(), ((JarAccess) o).getURL()) &&
                    Objects.equals(getSource(), ((JarAccess) o).getSource());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getPath()) ^
                Objects.hashCode(getURL()) ^
                Objects.hashCode(getSource());
    }

    /**
     * Reopens by the current jar's file name, without signature verification. It replaces
     * actualJar and closes the one it replaces unless that is the origin jar.
     */
    private void reopenJar() throws IOException {
        logger.trace("reopening jar: %s; by file name: %s", this, getJarFile().getName());
        JarFile previous = getJarFile();
        this.actualJar = referenceFactory.createNewReference(new JarFile(previous.getName(), false));
        // The origin jar may be the class loader's own, so only a jar opened here is closed.
        if (previous != originJar.get()) {
            previous.close();
        }
    }

    private void doWithJarReopen(ThrowingConsumer<JarAccess, Exception> closure) {
        // Counts the attempts made, starting from one on the first pass.
        int count = 0;
        try {
            while (true) {
                Exception lastException = null;
                count++;
                try {
                    // The closure always receives this instance.
                    this.referenceFactory.oomSafeRunThrowing(() -> closure.accept(this));
                    break; // success
                } catch (InsufficientMemoryException e) {
                    throw e; // in the compute safeguards case rethrow oom exception
                } catch (Exception e) {
                    lastException = e;
                    // handle retryable only; vital but not successful => rethrow;
                    if (e instanceof IOException || e instanceof JDKAccessor.ZipFileInconsistentException || ZipTools.ZipFileClosedException.isZipFileClosedException(e)) {
                        reopenJar();
                        // The first two retryable failures loop again. On the third, after one
                        // more reopen, the saved exception is thrown, so the closure runs at most
                        // three times.
                        if (count < 3) {
                            continue;
                        }
                    } else {
                        // Any other exception ends the loop at once.
                        throw e;
                    }
                }
                if (lastException != null) {
                    throw lastException;
                }
            }
        } catch (InsufficientMemoryException e) {
            throw e;
        } catch (Exception e) {
            logger.debug("doWithJarReopen failed for url=%s after %d attempt with exception=%s", getURL(), count, e);
            throw new RuntimeException("Wrapper:", e);
        }
    }

    private Collection<String> getJarManifestAttributeAsList(JarFile jar, String property) {
        try {
            if (jar == null) {
                return Collections.emptyList();
            }
            if (jar.getManifest() == null) {
                return Collections.emptyList();
            }
            if (jar.getManifest().getMainAttributes() == null) {
                return Collections.emptyList();
            }
            if (jar.getManifest().getMainAttributes().getValue(property) == null) {
                return Collections.emptyList();
            }
            // Values are split on each space or colon, so "a.jar b.jar" gives two names.
            return Arrays.asList(jar.getManifest().getMainAttributes().getValue(property).split("[ :]"));
        } catch (Exception e) {
            // Any failure reading the manifest is logged and yields an empty list.
            logger.debug("Failed to get manifest attributes %s from jar %s due to exception: %s",
                    property, com.lanmeno.crs.javaagent.client.util.Utils.toStringWithIdentityHash(jar), e);
            return Collections.emptyList();
        }
    }

    private Collection<String> getJarLocalClassPath(JarFile jar) {
        final List<String> result = new ArrayList<>();

        // Class-Path entries come first, followed by Boot-Class-Path entries.
        result.addAll(getJarManifestAttributeAsList(jar, "Class-Path"));
        result.addAll(getJarManifestAttributeAsList(jar, "Boot-Class-Path"));

        return result;
    }

    private static Logger logger() {
        return Logger.getLogger(JarAccess.class);
    }
}
