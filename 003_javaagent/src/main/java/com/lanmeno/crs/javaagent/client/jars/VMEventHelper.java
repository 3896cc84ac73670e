/*
 * Builds and sends VM_JAR_LOADED events describing a loaded JAR. prepareMinimalEvent builds a
 * first event from the JAR's central-directory digest and caches it, with an empty entries map, on
 * the JarAccess. prepareDetailed later walks the JAR's entries once with a list of visitors that
 * fill that cached map, the class-methods map, Maven pom.properties data and timing stats, then
 * merges them into the same payload. postVMJarLoadedEvent sends the event directly when its JSON
 * is small; otherwise it uploads the full event as an artifact and sends a reduced event that
 * points to it. jarLoadEventWithError turns an event into an error report by dropping its entries
 * and methods.
 */
package com.lanmeno.crs.javaagent.client.jars;

import com.lanmeno.crs.javaagent.client.Options;
import com.lanmeno.crs.javaagent.client.TagsMap;
import com.lanmeno.crs.javaagent.client.Tweaks;
import com.lanmeno.crs.javaagent.client.eventconsumer.VmEventConsumer;
import com.lanmeno.crs.javaagent.client.featureflags.FeatureFlagsConfiguration;
import com.lanmeno.crs.javaagent.client.jars.classmethods.ClassMethodsDetector;
import com.lanmeno.crs.javaagent.client.models.VMArtifact;
import com.lanmeno.crs.javaagent.client.models.VMEvent;
import com.lanmeno.crs.javaagent.client.service.DataWriter;
import com.lanmeno.crs.javaagent.client.util.ThrowingBiConsumer;
import com.lanmeno.crs.javaagent.client.util.Utils;
import com.lanmeno.crs.javaagent.digest.Digest;
import com.lanmeno.crs.javaagent.digest.ShadedClassHashCalculator;
import com.lanmeno.crs.javaagent.runtime.utils.ClassMethodsMap;
import com.lanmeno.crs.javaagent.runtime.utils.DataEntriesMap;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.DigestInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class VMEventHelper {

    /**
     * The logger is looked up on each call rather than held in a static field.
     */
    static Logger logger() {
        return Logger.getLogger(VMEventHelper.class);
    }

    /**
     * Compared against the character length of the event's JSON: 512 * 1024 = 524288, so a JSON of
     * 524289 characters or more is uploaded as an artifact.
     */
    private static final int VM_JAR_LOADED_EVENT_INLINE_PAYLOAD_THRESHOLD = 512 * 1024;

    /**
     * Stored under the payload's "error" key by jarLoadEventWithError; within this class only
     * SEND_FAILED is passed.
     */
    public enum JarLoadProcessingError {
        TEMPFS_LIMIT,
        EXCEPTION,
        NESTED_JAR,
        SEND_FAILED,
        OTHER,
    }

    /**
     * Keys for the per-entry values in a DataEntriesMap. ENTRY_CD and ENTRY_CD_LENGTH are written
     * into a parent JAR's map for the entry that holds a nested JAR, and CLASS_ID links a class
     * entry to its id in the ClassMethodsMap.
     */
    enum Hashes {
        ENTRY_CRC32,
        ENTRY_SIZE,
        SHA256,
        CLASS_SHADED_HASH,
        ENTRY_CD,
        ENTRY_CD_LENGTH,
        CLASS_ID
    }

    //The first failure of each kind is logged as an error, later ones only at debug level.
    private static boolean syncUploadFailedNotSent = true;
    /**
     * These flags are static, so they are shared by every JAR processed, and nothing here sets
     * them back to true.
     */
    private static boolean methodDetectionFailedNotSent = true;
    private static boolean calculatingShadedHashNotSent = true;

    /**
     * Turns a {@code VM_JAR_LOADED} event into one reporting that JAR data could not be collected:
     * entries and methods are dropped and the error and its cause are recorded.
     *
     * @param vmJarLoadedEvent event to update, or null to build a minimal one from {@code jarAccess}
     * @param jarAccess        jar the event is about
     * @param error            kind of the problem
     * @param cause            the cause of the problem that prevented us from collecting data
     * @return {@link VMEvent} describing the problem
     */
    public static VMEvent jarLoadEventWithError(VMEvent vmJarLoadedEvent, JarAccess jarAccess, JarLoadProcessingError error, Exception cause) {
        // With a null event, jarAccess must be non-null; the upload callback in
        // postVMJarLoadedEvent passes a null jarAccess but always a non-null event.
        if (vmJarLoadedEvent == null) {
            vmJarLoadedEvent = prepareMinimalEvent(jarAccess);
        }

        // The payload must be a mutable Map, as updateJarLoadedEvent builds it.
        Map<String, Object> eventPayload = (Map<String, Object>) vmJarLoadedEvent.getEventPayload();
        // "entries" stays present as an empty set, while "methods" is removed entirely.
        eventPayload.remove("entries");
        eventPayload.remove("methods");
        eventPayload.put("entries", new HashSet<>());

        // The request cookie is dropped together with the data.
        eventPayload.remove("requestCookie");
        eventPayload.put("error", error);
        // The cause is stored as a string, not as the Exception object.
        eventPayload.put("cause", Utils.toStringWithCause(cause));

        return vmJarLoadedEvent;
    }

    /**
     * Each instance holds one pom.properties file loaded via Properties.load; since Properties
     * inherits Hashtable equality, two files with identical key/value pairs collapse into one
     * element of the set.
     */
    private static final class MavenComponent extends Properties {
    }

    //skip() reads through the data instead of skipping it, so that skipped bytes are digested too.
    private static InputStream wrapStream(InputStream inputStream, Digest digest) {
        // DigestInputStream feeds every byte it returns from read into the digest, so anything
        // read through this wrapper counts toward the hash.
        return new DigestInputStream(inputStream, digest.getMessageDigest()) {
            @Override
            public long skip(final long n) throws IOException {
                // A non-positive count consumes nothing and reports 0.
                if (n <= 0) {
                    return 0;
                }
                long remaining = n;
                // The buffer is capped at 2048 bytes; for example, skip(5000) reads chunks of at
                // most 2048, such as 2048, 2048 and 904, until 5000 bytes are consumed.
                int size = (int) Math.min(2048, remaining);
                byte[] skipBuffer = new byte[size];
                while (remaining > 0) {
                    int r = read(skipBuffer, 0, (int) Math.min(size, remaining));
                    // At end of stream the loop stops early, so skip(Long.MAX_VALUE) with 3000
                    // bytes left returns 3000.
                    if (r < 0) {
                        break;
                    }
                    remaining -= r;
                }
                return n - remaining;
            }

            @Override
            public boolean markSupported() {
                return false;
            }
        };
    }

    /**
     * Merges only the non-null arguments into the payload, so a null argument keeps any value the
     * event already has; prepareDetailed relies on this to keep url, hashes and time from the
     * minimal event. It creates the event when given null and always sets the type to
     * VM_JAR_LOADED.
     */
    private static VMEvent updateJarLoadedEvent(
            VMEvent jarLoadedEvent, String url, JarAccess.InitiatedBy initiatedBy, Integer recursionDepth, String jarName, Long eventTime, String hashString,
            String manifestHash, String centralDirectoryProvider, Long centralDirectoryLength, List<String> entries,
            Set<MavenComponent> mavenComponents, Map<String, Long> stats, String parentCentralDirectoryHash, Long parentCentralDirectoryLength, ClassMethodsMap classMethodsMap) {

        // An existing event's payload map is modified in place and then set back on the same
        // event.
        Map<String, Object> payload = jarLoadedEvent == null ? new HashMap<>() : (Map<String, Object>) jarLoadedEvent.getEventPayload();
        if (url != null) {
            payload.put("url", url);
        }
        if (jarName != null) {
            payload.put("jarName", jarName);
        }
        if (hashString != null) {
            payload.put("centralDirectoryHash", hashString);
        }
        if (manifestHash != null) {
            payload.put("manifestHash", manifestHash);
        }
        if (centralDirectoryProvider != null) {
            payload.put("centralDirectoryExtractionMethod", centralDirectoryProvider);
        }
        if (centralDirectoryLength != null) {
            // Lengths are stored as decimal strings, e.g. 1234L becomes "1234".
            payload.put("centralDirectoryLength", centralDirectoryLength != null ? Long.toString(centralDirectoryLength) : null);
        }
        if (entries != null) {
            payload.put("entries", entries);
        }
        // An empty methods map adds no "methods" key.
        if (classMethodsMap != null && !classMethodsMap.getMap().isEmpty()) {
            payload.put("methods", classMethodsMap.getMap());
        }
        if (initiatedBy != null) {
            payload.put("initiatedBy", initiatedBy);
        }
        if (recursionDepth != null) {
            payload.put("recursionDepth", recursionDepth);
        }
        if (mavenComponents != null) {
            payload.put("mavenComponents", mavenComponents);
        }
        if (stats != null) {
            payload.put("stats", stats);
        }
        if (parentCentralDirectoryHash != null) {
            payload.put("parentCentralDirectoryHash", parentCentralDirectoryHash);
        }
        if (parentCentralDirectoryLength != null) {
            payload.put("parentCentralDirectoryLength", parentCentralDirectoryLength != null ? Long.toString(parentCentralDirectoryLength) : null);
        }

        // The event object is created only after its payload is filled, then given that payload at
        // the end.
        if (jarLoadedEvent == null) {
            jarLoadedEvent = new VMEvent();
        }
        jarLoadedEvent.eventType(VMEvent.Type.VM_JAR_LOADED);
        if (eventTime != null) {
            jarLoadedEvent.eventTime(eventTime);
        }

        jarLoadedEvent.eventPayload(payload);

        return jarLoadedEvent;
    }

    /**
     * Build a minimal {@link VMEvent} of type {@code VM_JAR_LOADED} with minimal info
     *
     * @param jarAccess jar to read
     */
    public static VMEvent prepareMinimalEvent(JarAccess jarAccess) {
        // Stats and Maven components stay empty in the minimal event; prepareDetailed supplies the
        // real ones.
        Map<String, Long> stats = new HashMap<>();
        Set<MavenComponent> mavenComponents = new HashSet<>();

        String centralDirectoryHashString = null;
        String manifestHashString = null;
        String centralDirectoryProvider = null;
        Long centralDirectoryLength = null;

        String parentCentralDirectoryHashString = null;
        Long parentCentralDirectoryLength = null;

        // With this tweak off, all hash and length fields stay null, so the payload gets none of
        // those keys and the cookie carries a null hash.
        if (Tweaks.sendCentralDirectoryHash) {
            // send hash of C.D. only
            centralDirectoryHashString = jarAccess.getHash();
            manifestHashString = jarAccess.getManifestHash();
            // Without a short digest, provider and length stay null and the event is still built.
            if (jarAccess.getJarShortDigest() != null) {
                centralDirectoryProvider = jarAccess.getJarShortDigest().getProvider();
                centralDirectoryLength = jarAccess.getJarShortDigest().getCentralDirectoryLength();
            } else {
                new RuntimeException("(no central directory hash in minimal event) debug me: " + jarAccess).printStackTrace();
            }
            // For a nested JAR, the parent's hash and length are recorded, and this JAR's
            // central-directory hash and length are written into the parent's cached entries map
            // under this JAR's entry name. This requires the parent's cache to already hold an
            // entries map, which prepareMinimalEvent sets.
            if (jarAccess.getParentJarAccess() != null) {
                //Get parent digest
                parentCentralDirectoryHashString = jarAccess.getParentJarAccess().getHash();
                parentCentralDirectoryLength = jarAccess.getParentJarAccess().getJarShortDigest().getCentralDirectoryLength();
                //Propagate digest to parent data hashmap
                DataEntriesMap.DataEntry entry = jarAccess.getParentJarAccess().getCache().entriesMap.getEntry(jarAccess.entryAccess().getName());
                entry.put(Hashes.ENTRY_CD, jarAccess.getHash());
                entry.put(Hashes.ENTRY_CD_LENGTH, String.valueOf(jarAccess.getJarShortDigest().getCentralDirectoryLength()));
            }
        }

        // Event time in milliseconds from the client Utils clock.
        final long vmEventTimestamp = com.lanmeno.crs.javaagent.client.Utils.currentTimeMillis();
        // The packed form of this still-empty map becomes the payload's entries, and the same map
        // is cached below so that prepareDetailed fills it.
        final DataEntriesMap<Hashes> entriesMap = new DataEntriesMap<>(Hashes.class);
        VMEvent vmJarLoadedEvent = updateJarLoadedEvent(null, jarAccess.getUrlOrSourceOrNull(), jarAccess.getInitiatedBy(), jarAccess.getNestingLevel(), jarAccess.getJarName(),
                vmEventTimestamp, centralDirectoryHashString, manifestHashString, centralDirectoryProvider, centralDirectoryLength, entriesMap.pack().toExternalForm(), mavenComponents, stats, parentCentralDirectoryHashString, parentCentralDirectoryLength, null);

        // The cookie combines jar name, path and central-directory hash; its encoded form stays in
        // the payload until prepareDetailed or jarLoadEventWithError removes it.
        VmJarInfoRequestSupport.VmJarInfoRequestCookie cookie = new VmJarInfoRequestSupport.VmJarInfoRequestCookie(jarAccess.getJarName(), jarAccess.getPath(), centralDirectoryHashString);
        ((Map<String, Object>) vmJarLoadedEvent.getEventPayload()).put("requestCookie", cookie.encode());

        // Calling this again for the same JarAccess replaces the cached entries map and event,
        // discarding any detail gathered earlier.
        jarAccess.getCache().entriesMap = entriesMap;
        jarAccess.getCache().vmEvent = vmJarLoadedEvent;

        return vmJarLoadedEvent;
    }

    /**
     * Walks the JAR's entries once and hands each entry to every enabled visitor in the order they
     * are added: CRC/size, shaded hash, methods, then pom.properties. Results go into the shared
     * entriesMap, classMethodsMap, mavenComponents and stats.
     */
    private static void prepareVMJarLoadedEventDetails(DataEntriesMap<Hashes> entriesMap, Set<MavenComponent> mavenComponents, Map<String, Long> stats, ClassMethodsMap classMethodsMap, JarAccess jarAccess) {

        List<Consumer<JarAccess.EntryAccess>> visitors = new ArrayList<>();

        AtomicLong sendJarEntriesHashesTime = new AtomicLong();

        boolean sendPOMProperties = Options.sendPOMData.isYes();

        // Class ids start at 1 and are given out in entry order by the methods visitor: the first
        // class opened gets 1, the next 2, and so on.
        AtomicLong artificialId = new AtomicLong(1);

        if (Tweaks.sendJarEntriesHashes) {
            visitors.add((JarAccess.EntryAccess e) -> {
                // Each visitor subtracts the start time and adds the end time, so its counter
                // accumulates total nanoseconds; for example, entries taking 10, 20 and 30 ns sum
                // to 60.
                sendJarEntriesHashesTime.addAndGet(-System.nanoTime());
                try {
                    DataEntriesMap.DataEntry entry = entriesMap.getEntry(e.getName());
                    // CRC as eight lowercase, zero-padded hex digits, e.g. 0x1a2b becomes
                    // "00001a2b".
                    entry.put(Hashes.ENTRY_CRC32, String.format("%08x", e.getCrc()));
                    entry.put(Hashes.ENTRY_SIZE, Long.toString(e.getSize()));
                } finally {
                    sendJarEntriesHashesTime.addAndGet(+System.nanoTime());
                }
            });
        }


        AtomicLong sendJarEntriesShadedHashesTime = new AtomicLong();

        if (Tweaks.sendJarEntriesShadedHashes) {
            visitors.add((JarAccess.EntryAccess e) -> {
                sendJarEntriesShadedHashesTime.addAndGet(-System.nanoTime());
                try {
                    final String name = e.getName();
                    if (name.endsWith(".class")) {
                        try {
                            // Two independent digests: one is fed by the wrapping stream with
                            // every byte read, the other by ShadedClassHashCalculator.
                            final Digest sha256 = Digest.get();
                            final Digest shadedHash = Digest.get();
                            e.withInputStream(is -> {
                                InputStream bis = new BufferedInputStream(is);
                                //Store original signature hash
                                bis = wrapStream(bis, sha256);
                                // Reading the class for the shaded hash also advances the
                                // full-class digest through the wrapper.
                                ShadedClassHashCalculator.updateHash(bis, shadedHash);
                                entriesMap.put(name, Hashes.CLASS_SHADED_HASH, shadedHash.asHexString());

                                //Cumbersome but ensure full stream digestion in case we haven't read full class
                                bis.skip(Long.MAX_VALUE);
                                //Store SHA-256 hash of the full class
                                entriesMap.put(name, Hashes.SHA256, sha256.asHexString());
                            });
                        } catch (Exception ex) {
                            if (calculatingShadedHashNotSent) {
                                logger().error("Calculating shaded hash of class %s failed with exception: %s", name, ex);
                                calculatingShadedHashNotSent = false;
                            } else {
                                logger().debug("Calculating shaded hash of class %s failed with exception: %s", name, ex);
                            }
                            // On failure a fixed placeholder is stored under SHA256;
                            // CLASS_SHADED_HASH is present only if the failure came after it was
                            // stored.
                            entriesMap.put(name, Hashes.SHA256, "0000000000000000000000000000000000000000000000000000000000000000");
                        }
                    }
                } finally {
                    sendJarEntriesShadedHashesTime.addAndGet(+System.nanoTime());
                }
            });
        }

        AtomicLong sendJarMethodsTime = new AtomicLong();
        // The same condition also decides whether "jarMethods" timing is added to the stats.
        if (Tweaks.sendClassMethods || FeatureFlagsConfiguration.notifyClassMethods()) {
            visitors.add((JarAccess.EntryAccess e) -> {
                sendJarMethodsTime.addAndGet(-System.nanoTime());
                try {
                    final String name = e.getName();
                    if (name.endsWith(".class")) {
                        try {
                            e.withInputStream(is -> {
                                // An id is consumed only once the stream is open; if detection
                                // then throws, that id is stored for no entry.
                                long id = artificialId.getAndIncrement();
                                List<String> methods = ClassMethodsDetector.detect(name, is);
                                // A class with no detected methods still gets a CLASS_ID, but has
                                // no row in the methods map.
                                if (!methods.isEmpty()) {
                                    classMethodsMap.add(id, methods);
                                }
                                entriesMap.put(name, Hashes.CLASS_ID, String.valueOf(id));
                            });
                        } catch (Exception ex) {
                            if (methodDetectionFailedNotSent) {
                                logger().error("Method detection for class %s failed with exception: %s", name, ex);
                                methodDetectionFailedNotSent = false;
                            } else {
                                logger().debug("Method detection for class %s failed with exception: %s", name, ex);
                            }
                        }
                    }
                } finally {
                    sendJarMethodsTime.addAndGet(+System.nanoTime());
                }
            });
        }

        AtomicLong pomPropertiesTime = new AtomicLong();

        if (sendPOMProperties) {
            visitors.add((JarAccess.EntryAccess e) -> {
                pomPropertiesTime.addAndGet(-System.nanoTime());
                try {
                    // Matches names such as META-INF/maven/g/a/pom.properties; a root-level
                    // "pom.properties" has no slash and is not matched.
                    if (e.getName().endsWith("/pom.properties")) {
                        MavenComponent mavenComponent = new MavenComponent();

                        try {
                            e.withInputStream(is -> {
                                // A component is added only after it loads fully; read failures
                                // are logged as warnings every time, not just once.
                                mavenComponent.load(is);
                                mavenComponents.add(mavenComponent);
                            });
                        } catch (Exception ex) {
                            logger().warning("Failed to read %s: %s", e.getName(), ex.toString());
                        }
                    }
                } finally {
                    pomPropertiesTime.addAndGet(+System.nanoTime());
                }
            });
        }

        // visitJarEntries is the wall time of the whole pass, including iteration itself, in
        // nanoseconds.
        long start_ts = System.nanoTime();
        jarAccess.forEachEntry((JarAccess.EntryAccess e) -> {
            for (Consumer<JarAccess.EntryAccess> v : visitors) {
                v.accept(e);
            }
        });

        long finish_ts = System.nanoTime();
        stats.put("visitJarEntries", finish_ts - start_ts);

        // These two are always recorded and are 0 when their tweak is off.
        stats.put("jarEntriesShaded", sendJarEntriesShadedHashesTime.get());
        stats.put("jarEntriesHashes", sendJarEntriesHashesTime.get());

        if (Tweaks.sendClassMethods || FeatureFlagsConfiguration.notifyClassMethods()) {
            stats.put("jarMethods", sendJarMethodsTime.get());
        }

        if (sendPOMProperties) {
            stats.put("pomProperties", pomPropertiesTime.get());
        }
    }

    /**
     * Update JarLoaderEvent, gather information from the JAR and put it in appropriate VM Event
     *
     * @param vmEvent   event to update, or null to build a minimal one first
     * @param jarAccess jar to read
     */
    public static void prepareDetailed(VMEvent vmEvent, JarAccess jarAccess) {
        // Without an event, the minimal one is built first, which also sets up the cached entries
        // map used below.
        if (vmEvent == null) {
            vmEvent = prepareMinimalEvent(jarAccess);
        }
        // Clears the event's success and error handlers before the payload is enlarged.
        vmEvent.onSuccess(null).onError(null);

        Map<String, Object> eventPayload = (Map<String, Object>) vmEvent.getEventPayload();
        // The detailed event carries no request cookie.
        eventPayload.remove("requestCookie");

        final Set<MavenComponent> mavenComponents = new HashSet<>();
        final Map<String, Long> stats = new HashMap<>();
        // Uses the entries map and ClassMethodsMap cached on the JarAccess, so prepareMinimalEvent
        // must have run for this JAR, and the methods map must exist whenever method detection is
        // enabled.
        prepareVMJarLoadedEventDetails(jarAccess.getCache().entriesMap, mavenComponents, stats, jarAccess.getCache().classMethodsMap, jarAccess);
        // Only entries, methods, initiatedBy, Maven components and stats are passed; the nulls
        // keep url, hashes and time from the minimal event, while stats replace the minimal
        // event's empty map.
        updateJarLoadedEvent(vmEvent, null, jarAccess.getInitiatedBy(), null, null, null, null, null, null, null, jarAccess.getCache().entriesMap.pack().toExternalForm(), mavenComponents, stats, null, null, jarAccess.getCache().classMethodsMap);
    }


    /**
     * Blocks the caller until the consumer either calls writeData and it finishes, or calls
     * handleException. The callback then runs on the calling thread with the artifact id and the
     * recorded exception, or null on success. The consumer must call one of the two, or the wait
     * never ends.
     */
    private static void syncUpload(VmEventConsumer eventConsumer, String name, VMArtifact.Type type, Map<String, Object> metadata,
            ThrowingBiConsumer<Integer, OutputStream, IOException> writer, BiConsumer<Integer, Exception> afterUploadCallback) {

        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<Exception> e = new AtomicReference<>(null);
        final AtomicBoolean success = new AtomicBoolean(false);
        // The id is created before the upload so that the writer and the callback see the same
        // value.
        int artifactId = eventConsumer.createArtifactId();

        eventConsumer.consumeVMArtifact(type, artifactId, metadata, new DataWriter() {
            @Override
            public void writeData(OutputStream output) throws IOException {
                try {
                    writer.accept(artifactId, output);
                    success.set(true);
                } catch (IOException ex) {
                    // An IOException is recorded and logged through handleException; the latch is
                    // counted down there and again in finally, and the extra countDown on a latch
                    // already at zero has no effect.
                    handleException(ex);
                    return;
                } finally {
                    latch.countDown();
                }
            }

            @Override
            public void handleException(Exception ex) {
                e.set(ex);
                if (syncUploadFailedNotSent) {
                    logger().error("syncUpload for %s failed: %s", name, ex);
                    syncUploadFailedNotSent = false;
                } else {
                    logger().debug("syncUpload for %s failed: %s", name, ex);
                }
                latch.countDown();
            }
        });

        try {
            latch.await();
            Exception ex = e.get();
            if (ex != null) {
                logger().trace("syncUpload after lock.await for %s with exception=%s", name, ex);
            }
        } catch (InterruptedException ex) {
            logger().warning("syncUpload for %s interrupted", name);
            Thread.currentThread().interrupt();
            // An exception already recorded by the upload is kept in preference to the
            // interruption.
            e.compareAndSet(null, ex);
        }

        afterUploadCallback.accept(artifactId, e.get());
    }


    /**
     * Decides between sending the event inline and uploading it as a LARGE_VM_EVENT artifact,
     * tagged with the event id and the instance tags, followed by a reduced event.
     */
    public static void postVMJarLoadedEvent(VmEventConsumer eventConsumer, VMEvent vmJarLoadedEvent) {

        if (Tweaks.DEBUG_JARLOAD) {
            logger().trace("postVMJarLoadedEvent: %s", vmJarLoadedEvent);
        }

        // The event is serialized to JSON here only to measure its size, which is counted in
        // characters, not bytes.
        int eventSize = vmJarLoadedEvent.toJson().length();
        boolean isHugeEvent = eventSize > VM_JAR_LOADED_EVENT_INLINE_PAYLOAD_THRESHOLD;
        if (isHugeEvent) {
            Map<String, Object> metadata = new HashMap<>();
            metadata.put("eventId", vmJarLoadedEvent.getEventId());
            metadata.put("tags", TagsMap.getInstance().getInstanceTags());

            // send VM_JAR_LOADED event separately and as ARTIFACT
            syncUpload(eventConsumer, "VM_JAR_LOADED event" + vmJarLoadedEvent.getEventId(), VMArtifact.Type.LARGE_VM_EVENT, metadata,
                    (artifactId, output) -> {
                        // The full event, still including entries and methods, is written as the
                        // artifact body.
                        PrintStream printStream = new PrintStream(output);
                        com.lanmeno.crs.javaagent.client.Utils.serializer.serialize(printStream, vmJarLoadedEvent);
                        // PrintStream keeps write errors to itself; they fail the upload here.
                        if (printStream.checkError()) {
                            throw new IOException("Failed to write " + vmJarLoadedEvent.getEventId());
                        }

                    }, (artifactId, e) -> {

                        // The same event object is reduced in place after the upload, so the
                        // stored artifact is the only copy holding entries and methods.
                        VMEvent event = vmJarLoadedEvent;
                        Map<String, Object> eventPayload = (Map<String, Object>) vmJarLoadedEvent.getEventPayload();
                        eventPayload.remove("entries");
                        eventPayload.remove("methods");
                        // The artifact id is added even when the upload failed.
                        eventPayload.put("STORED_VM_JAR_LOADED_EVENT", eventConsumer.artifactIdToString(artifactId));

                        if (e != null) {
                            // A non-null event lets jarLoadEventWithError run with a null
                            // jarAccess; it adds an empty entries set, SEND_FAILED and the cause,
                            // and either way the reduced event is then sent.
                            event = jarLoadEventWithError(event, null, JarLoadProcessingError.SEND_FAILED, e);
                        }

                        // send reduced VM_JAR_LOADED event with info about stored raw one as ARTIFACT
                        eventConsumer.consumeVMEvent(event);
                    });
        } else {
            // simply send VM JAR loaded event (without ARTIFACT)
            eventConsumer.consumeVMEvent(vmJarLoadedEvent);
        }
    }


}
