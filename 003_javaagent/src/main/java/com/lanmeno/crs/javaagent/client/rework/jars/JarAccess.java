/*
 * Wraps one jar, either a top-level JarFile or an entry nested inside another jar, and gives
 * retrying access to its contents, digests and manifest class path. Nested accesses are made by
 * forEachJarEntry or forEachEntry with a parent and a JarEntry but no jar of their own. Their
 * bytes are read through the parent until acquireResources copies them to a temp file and opens
 * that file as the actual jar. Every read goes through doWithJarReopen, which reopens the actual
 * jar by file name and retries on I/O or closed-zip failures. releaseResources undoes
 * acquireResources, closing only jars this class opened, and drops the per-access Cache of
 * reporting state.
 */
package com.lanmeno.crs.javaagent.client.rework.jars;

import com.lanmeno.crs.javaagent.client.JDKAccessor;
import com.lanmeno.crs.javaagent.client.Tweaks;
import com.lanmeno.crs.javaagent.client.Utils;
import com.lanmeno.crs.javaagent.client.models.VMEvent;
import com.lanmeno.crs.javaagent.client.rework.jars.utils.JarAccessUtils;
import com.lanmeno.crs.javaagent.client.rework.jars.utils.ThrowingConsumer;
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

    final Logger logger = Logger.getLogger(getClass());

    /**
     * Identity string used as a lookup key alongside path and URL. For a nested access it is the
     * parent's source plus the entry name and '!/'.
     */
    private final String source;
    private InitiatedBy initiatedBy;

    private final JarAccessUtils jarAccessUtils;

    /**
     * Central directory hash, set only by getHash. getHashLazy returns it as is, so it reads null
     * until getHash has run.
     */
    private String hash;
    private ZipTools.JarShortDigest jarShortDigest;
    private JarEntry jarEntry;
    /**
     * Jar passed in at construction, null for nested accesses; this class never closes it.
     * actualJar starts as the same object and is replaced by acquireResources or reopenJar.
     */
    private final JarFile originJar;
    private final URL url;
    private String path;
    private JarFile actualJar;
    /**
     * Containing access for nested entries; entry bytes are read through its jar.
     */
    private JarAccess parent;
    /*package-private*/ Cache cache;
    private TempFilesFactory.TempFile tempFile;

    public TempFilesFactory.TempFile getTempFile() {
        return tempFile;
    }

    public enum InitiatedBy {
        CLASS_LOADING,
        JDK_NATIVE_LOADING,
        RECURSIVE_LOADING,
        SERVER_REQUEST,
        CLASS_PATH_ENTRY,
        CLASS_PATH_ENTRY_BY_MANIFEST,
        OTHER
    }

    /**
     * Top-level access: it has no parent or entry, and its source is the URL's string form.
     */
    public JarAccess(JarAccessUtils jarAccessUtils, JarFile jar, JarSource js, String path, InitiatedBy initiatedBy) {
        this(jarAccessUtils, null, jar, js.getUrl(), path, js.getUrl().toString(), initiatedBy, null);
    }

    public JarAccess(JarAccessUtils jarAccessUtils, JarAccess parent, JarFile jar, URL url, String path, String source, InitiatedBy initiatedBy, JarEntry jarEntry) {
        this.jarAccessUtils = jarAccessUtils;
        this.originJar = jar;
        this.url = url;
        this.actualJar = originJar;
        this.path = path;
        this.source = source;
        this.initiatedBy = initiatedBy;
        this.parent = parent;
        this.jarEntry = jarEntry;
    }

    public void setInitiatedBy(InitiatedBy initiatedBy) {
        this.initiatedBy = initiatedBy;
    }


    public JarFile getJarFile() {
        return actualJar;
    }

    public class EntryAccess {
        public String getName() {
            return jarEntry.getName();
        }

        public long getCrc() {
            return jarEntry.getCrc();
        }

        /**
         * The entry is captured at call time and read from the parent's jar inside the parent's
         * retry loop, so a failure reopens the parent's jar, not this one's. This needs a non-null
         * parent, which the forEach methods supply along with every entry.
         */
        public void withInputStream(ThrowingConsumer<InputStream, Exception> consumer) {
            final JarEntry thisJarEntry = jarEntry;
            JarAccess.this.parent.doWithJarReopen(parent -> {
                try (InputStream in = parent.getJarFile().getInputStream(thisJarEntry)) {
                    consumer.accept(in);
                }
            });
        }

        public long getSize() {
            return jarEntry.getSize();
        }
    }

    /*package-private*/ EntryAccess entryAccess() {
        if (jarEntry == null)
            return null;
        return new EntryAccess();
    }

    /**
     * For a nested access the consumer gets the entry's stream. For a top-level one it is called
     * with null inside the retry loop. Failures reach the caller wrapped in a RuntimeException
     * either way.
     */
    public void withInputStream(ThrowingConsumer<InputStream, Exception> consumer) {
        if (entryAccess() != null)
            entryAccess().withInputStream(consumer);
        else try {
            doWithJarReopen(j -> consumer.accept(null));
        } catch (Exception e) {
            throw new RuntimeException("wrap:", e);
        }
    }

    /**
     * Bytes needed to extract this entry to a temp file: 0 for a top-level access, otherwise the
     * entry's size, which JarEntry reports as -1 when unknown.
     */
    public Long requiredTempfsSpace() {
        return jarEntry == null ? 0L : entryAccess().getSize();
    }

    /**
     * Reads only an already computed digest and never triggers the calculation, so it stays null
     * until getJarShortDigest has succeeded.
     */
    public String getManifestHash() {
        return jarShortDigest == null ? null : Utils.encodeToStringOrNull(jarShortDigest.getManifestHash());
    }

    /**
     * Computed once and kept. A failed calculation is logged and leaves the field null, so the
     * next call tries again.
     */
    public ZipTools.JarShortDigest getJarShortDigest() {
        if (jarShortDigest != null)
            return jarShortDigest;
        try {
            jarShortDigest = jarAccessUtils.calculateJarShortDigest(this);
        } catch (Exception e) {
            logger.error("Failed to calculate jarShortDigset for (%s) with exception: %s", this, e);
        }
        return jarShortDigest;
    }

    public JarAccess getParentJarAccess() {
        return parent;
    }

    /**
     * Gives the temp file's path after acquireResources, otherwise the unified path.
     */
    public  String getJarName() {
        return this.tempFile != null ? this.tempFile.getPath() : getUnifiedPath();
    }

    /**
     * A plain path is returned as is; a nested one becomes a jar URL, e.g. '/a/x.jar!/lib/y.jar'
     * gives 'jar:file:/a/x.jar!/lib/y.jar!/'.
     */
    public String getUnifiedPath() {
        return !getPath().contains("!/") ? getPath() : "jar:file:" + getPath() + "!/";
    }

    public Cache getCache() {
        if (cache == null)
            cache = new Cache();
        return cache;
    }

    /**
     * Mutable reporting state attached to an access; its fields are public and written by callers.
     * Debug entries are recorded only when Tweaks.DEBUG_JARLOAD is on; otherwise both addDebugInfo
     * methods do nothing.
     */
    public static class Cache {

        public enum DebugInfo {
            NONE,
            BEFORE_TEMP_ALLOCATION,
            ON_TEMP_ALLOCATION_CALLBACK,
            ON_NOT_ENOUGH_TEMPFS_LIMIT,
            TEMPFILE_ALLOCATED,
            TEMPFILE_IS_DELETING,
            TEMPFILE_IS_NOT_REQUIRED,

            BEFORE_REPORT_MINIMAL_EVENT,
            MINIMAL_EVENT_FINALIZER,
            MINIMAL_EVENT_ON_COUNTDOWN,
            MINIMAL_EVENT_SENT_SUCCESSFULLY,
            MINIMAL_EVENT_WAS_NOT_SENT_DUE_TO_ERROR,

            JAR_DETAILS_RECEIVED,
            JAR_DETAILS_NONE,
            JAR_DETAILS_ALL_HASHES,

            BEFORE_REPORTING_NESTED,
            ALL_NESTED_REPORTED,
            NESTED_JAR_REPORTING_ERROR,

            BEFORE_REPORT_FULL_EVENT,
            FULL_EVENT_SENT_SUCCESFULLY,
            FULL_EVENT_WAS_NOT_SENT_DUE_TO_ERROR,

            BEFORE_REPORT_CLASS_PATH_ATTRIBUTE;
        }

        public VMEvent vmEvent;
        public DataEntriesMap<VMEventHelper.Hashes> entriesMap;
        public ClassMethodsMap classMethodsMap = new ClassMethodsMap();
        public DebugInfo lastDebugInfo = DebugInfo.NONE;
        public List<String> debugInfoList = new ArrayList<>();

        public void addDebugInfo(DebugInfo info, String comment) {
            if (!Tweaks.DEBUG_JARLOAD)
                return;
            this.lastDebugInfo = info;
            this.debugInfoList.add(Objects.toString(info) + ":" + comment);
        }

        public void addDebugInfo(DebugInfo info) {
            if (!Tweaks.DEBUG_JARLOAD)
                return;
            this.lastDebugInfo = info;
            this.debugInfoList.add(Objects.toString(info));
        }

        /**
         * Summarises the event payload for toString. When the payload is a Map, only its
         * centralDirectoryExtractionMethod and recursionDepth values are shown.
         */
        private String printEventDetails() {
            if (vmEvent == null) return  "null";
            if (vmEvent.getEventPayload() == null) return  "<no-payload>";
            if (!(vmEvent.getEventPayload() instanceof Map)) return  "<type:" + vmEvent.getEventPayload().getClass().getName() + ">";
            Map payload = (Map)vmEvent.getEventPayload();
            return "[extractionMethod=" + payload.get("centralDirectoryExtractionMethod") +
                    ", depth=" + payload.get("recursionDepth") +
                    "]";
        }

        @Override
        public String toString() {
            return "Cache[entries=" + (entriesMap == null ? null : entriesMap.size()) +
                    ", debug=[" + lastDebugInfo + "; " + debugInfoList.stream().collect(Collectors.joining(", ")) + "]" +
                    ", vmevent/details=" + printEventDetails() +
                    "]";
        }

    }

    /**
     * A nested access must go through this before it is read as a jar. The entry is copied through
     * the parent into the temp file, then that file is opened unverified and becomes the actual
     * jar, and from then on path points at the temp file. For a top-level access only the cache
     * and the temp file are recorded.
     */
    public void acquireResources(TempFilesFactory.TempFile tempFile) throws IOException {
        this.getCache();
        this.tempFile = tempFile;
        // a nested entry is extracted into the temp file, which is then opened as the actual jar
        if (this.jarEntry != null) {
            this.path = tempFile.getAbsolutePath();
            this.withInputStream(is -> {
                Files.copy(is, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            });
            actualJar = new JarFile(this.tempFile, false);
        }
    }

    /**
     * Only a jar this class opened is closed; the origin jar belongs to whoever passed it in. For
     * a nested access that was never acquired both jars are null, so nothing is closed. Afterwards
     * getCache builds a new, empty cache.
     */
    public void releaseResources() {
        if (actualJar != originJar) {
            try {
                actualJar.close();
            } catch (IOException e) {
                throw new RuntimeException("wrap:", e);
            }
        }
        if (tempFile != null)
            tempFile.delete();
        cache = null;
    }

    public String getPath() {
        return path;
    }

    public String getHashLazy() {
        return hash;
    }

    /**
     * Computes the central directory hash from the short digest once and caches it. A missing
     * digest throws inside the retry loop and so reaches the caller wrapped in a RuntimeException.
     * A digest that yields a null hash makes the second check throw directly.
     */
    public String getHash() throws CentralDirectoryHashNotInitializedException {
        if (hash != null)
            return hash;

        doWithJarReopen(self -> {
            if (self == null || self.getJarShortDigest() == null)
                throw new CentralDirectoryHashNotInitializedException("unexpected request: jarAccess=" + self + ", digest=" + (self != null ? self.getJarShortDigest() : null));

            this.hash = Utils.encodeToStringOrNull(self.getJarShortDigest().getCentralDirectoryHash());
        });

        if (hash != null)
            return hash;
        else
            throw new CentralDirectoryHashNotInitializedException("central directory hash not initialized yet.");
    }

    public URL getURL() {
        return url;
    }

    public String getSource() {
        return source;
    }

    public String getUrlOrSourceOrNull() {
        return (url != null) ? url.toString() : (source != null) ? source.toString() : null;
    }

    /**
     * Yields a child access for each entry that ZipTools.isJarFile accepts. For example, path
     * '/a/x.jar' with entry 'lib/y.jar' gives child path '/a/x.jar!/lib/y.jar' and source '<this
     * source>lib/y.jar!/'. Children have no jar until acquireResources. The entry list is taken
     * whole on each try, so a retry after an I/O failure starts again from the first entry and the
     * consumer may see entries twice.
     */
    public void forEachJarEntry(ThrowingConsumer<JarAccess, Exception> consumer) {
        doWithJarReopen(self -> {
            for (JarEntry je : Collections.list(self.getJarFile().entries())) {
                if (ZipTools.isJarFile(je.getName())) {
                    final JarAccess child = new JarAccess(jarAccessUtils, this, null, null, path + "!/" + je.getName(), source + je.getName() + "!/", InitiatedBy.RECURSIVE_LOADING, je);
                    consumer.accept(child);
                }
            }
        });
    }

    /**
     * Same walk and child naming as forEachJarEntry, but over every non-directory entry, handing
     * the consumer only the entry view.
     */
    public void forEachEntry(ThrowingConsumer<EntryAccess, Exception> consumer) {
        doWithJarReopen(self -> {
            for (JarEntry je : Collections.list(self.getJarFile().entries())) {
                if (!je.isDirectory()) {
                    final JarAccess child = new JarAccess(jarAccessUtils, this, null, null, path + "!/" + je.getName(), source + je.getName() + "!/", InitiatedBy.RECURSIVE_LOADING, je);
                    consumer.accept(child.entryAccess());
                }
            }
        });
    }

    /**
     * Resolves Class-Path and Boot-Class-Path entries against the jar file's directory. For
     * example, jar '/app/lib/x.jar' with Class-Path 'a.jar sub/b.jar' gives '/app/lib/a.jar' and
     * '/app/lib/sub/b.jar'. Every entry gets the prefix, even one that is already absolute; with
     * no parent directory the prefix is empty.
     */
    public void forEachManifestClassPathEntry(ThrowingConsumer<String, Exception> consumer) {
        doWithJarReopen(self -> {
            final File file = new File(self.getJarFile().getName());
            final File parentFile = file.getParentFile();
            final String absolutePath = parentFile != null ? parentFile.getAbsolutePath() + File.separator : "";
            for (String s : getJarLocalClassPath(getJarFile()).stream().map(suffix -> absolutePath + suffix).collect(Collectors.toList())) {
                consumer.accept(s);
            }
        });
    }

    public InitiatedBy getInitiatedBy() {
        return initiatedBy;
    }

    /**
     * Counts ancestors: 0 for a top-level access, 1 for its direct children, capped at 99.
     */
    public int getNestingLevel() {
        int level = 0;
        JarAccess c = this.parent;
        for (; level < 99 && c != null; level++, c = c.getParentJarAccess());
        return level;
    }

    /**
     * Sums requiredTempfsSpace over this access and all its ancestors; e.g. a 300-byte entry
     * inside a 500-byte entry inside a top-level jar needs 800.
     */
    public long requiredTempfsSpaceWithParents() {
        return this.requiredTempfsSpace() + (this.parent != null ? this.parent.requiredTempfsSpaceWithParents() : 0);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof JarAccess) {
            return Objects.equals(this.getPath(), ((JarAccess)o).getPath()) &&
                    Objects.equals(this.getURL(), ((JarAccess)o).getURL()) &&
                    Objects.equals(this.getSource(), ((JarAccess)o).getSource())
                    ;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.getPath()) ^ Objects.hashCode(this.getURL()) ^ Objects.hashCode(this.getSource());
    }

    /**
     * Unchecked, so it can be thrown from the retry closure, from which it escapes wrapped in a
     * RuntimeException.
     */
    private class CentralDirectoryHashNotInitializedException extends RuntimeException {
        public CentralDirectoryHashNotInitializedException(String s) {
            super(s);
        }
    }

    private static Logger logger() {
        return Logger.getLogger(JarAccess.class);
    }

    /**
     * Reopens by the current jar's file name, without verification, and makes that the actual jar.
     * The jar it replaces is closed unless that is the origin jar.
     */
    private void reopenJar() throws IOException {
        logger.trace("reopening jar: %s; by file name: %s", this, getJarFile().getName());
        JarFile previous = getJarFile();
        actualJar = new JarFile(previous.getName(), false);
        if (previous != originJar) {
            previous.close();
        }
    }

    /**
     * Runs the closure on this access. IOException, ZipFileInconsistentException and closed-zip
     * failures trigger a reopen and another try, for at most three tries. The third such failure,
     * any other exception, or a failing reopen, is wrapped in a RuntimeException.
     */
    private void doWithJarReopen(ThrowingConsumer<JarAccess, Exception> closure) {
        try {
            for (int count = 1; ; count++) {
                try {
                    // The closure always receives this access, so a reopen made below is seen on
                    // the next try through getJarFile.
                    closure.accept(this);
                    return;
                } catch (Exception e) {
                    if ((e instanceof IOException) || (e instanceof JDKAccessor.ZipFileInconsistentException) || ZipTools.ZipFileClosedException.isZipFileClosedException(e)) {
                        // The reopen runs before the count check, so the jar is reopened after the
                        // third failure too. A reopen that itself fails leaves the loop at once
                        // and is wrapped below.
                        reopenJar();
                        // The third failed try is rethrown, wrapped below.
                        if (count >= 3) // don't try forever
                            throw e;
                    } else {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            logger.debug("doWithJarReopen failed for url=%s with exception=%s", this.getURL(), e);
            throw new RuntimeException("Wrapper:", e);
        }
    }

    /**
     * Returns the main attribute value split on runs of spaces and colons, e.g. "a.jar  lib/b.jar"
     * gives ["a.jar", "lib/b.jar"]. A missing jar, manifest or
     * attribute, or any exception, gives an empty list.
     */
    private Collection<String> getJarManifestAttributeAsList(JarFile jarFile, String property) {
        try {
            if (jarFile == null)
                return Collections.emptyList();
            if (jarFile.getManifest() == null)
                return Collections.emptyList();
            if (jarFile.getManifest().getMainAttributes() == null)
                return Collections.emptyList();
            if (jarFile.getManifest().getMainAttributes().getValue(property) == null)
                return Collections.emptyList();
            return (Arrays.asList(jarFile.getManifest().getMainAttributes().getValue(property).trim().split("[ :]+")));

        } catch (Exception e) {
            logger.debug("Failed to get manifest attributes %s from jar %s due to exception: %s", property, com.lanmeno.crs.javaagent.client.rework.jars.utils.Utils.toStringWithIdentityHash(jarFile), e);
            return Collections.emptyList();
        }
    }

    /**
     * Class-Path values come first, then Boot-Class-Path; duplicates are kept.
     */
    private Collection<String> getJarLocalClassPath(JarFile jarFile) {
        final List<String> result = new ArrayList<>();
        result.addAll(getJarManifestAttributeAsList(jarFile, "Class-Path"));
        result.addAll(getJarManifestAttributeAsList(jarFile, "Boot-Class-Path"));
        return result;
    }

    @Override
    public String toString() {
        // Includes the parent's and the cache's own toString, so a nested access prints its whole
        // chain.
        return "JarAccess[parent=" + Objects.toString(this.parent) +
                ", url=" + this.url +
                ", originJar=" + this.originJar + ":" + (this.originJar == null ? null: this.originJar.getName()) +
                ", actualJar=" + this.actualJar + ":" + (this.actualJar == null ? null: this.actualJar.getName()) +
                ", className=" + (this.originJar == null ? null: this.originJar.getClass().getName()) +
                ", path=" + this.path +
                ", source=" + this.source +
                ", hash=" + this.hash +
                ", sizeRequired=" + this.requiredTempfsSpace() +
                ", cache=" + Objects.toString(this.cache) +
                ']';
    }
}
