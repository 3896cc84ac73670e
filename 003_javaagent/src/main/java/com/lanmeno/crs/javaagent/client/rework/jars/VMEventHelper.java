/*
 * Builds and sends the VM_JAR_LOADED event for a jar, in two stages that share the jar's cache.
 * prepareMinimalEvent creates an event holding identity fields and an empty entries map, and
 * stores both the event and the map in the cache. prepareDetailed then walks every jar entry once
 * through a set of visitors, chosen by flags, that fill that same map with per-entry hashes, class
 * method ids and Maven properties, and merges the results into the same event.
 * postVMJarLoadedEvent sends the event inline, or uploads it as an artifact first when its JSON is
 * too large. jarLoadEventWithError turns a partly built event into an error report.
 */
package com.lanmeno.crs.javaagent.client.rework.jars;

import com.lanmeno.crs.javaagent.client.Client;
import com.lanmeno.crs.javaagent.client.Inventory;
import com.lanmeno.crs.javaagent.client.Options;
import com.lanmeno.crs.javaagent.client.Tweaks;
import com.lanmeno.crs.javaagent.client.models.VMArtifact;
import com.lanmeno.crs.javaagent.client.models.VMEvent;
import com.lanmeno.crs.javaagent.client.rework.jars.classmethods.ClassMethodsDetector;
import com.lanmeno.crs.javaagent.client.rework.jars.utils.ThrowingBiConsumer;
import com.lanmeno.crs.javaagent.client.rework.jars.utils.Utils;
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
import java.util.function.Consumer;

public class VMEventHelper {

    /**
     * A logger is looked up on each call instead of being held in a static field.
     */
    static Logger logger() {
        return Logger.getLogger(VMEventHelper.class);
    }

    /**
     * Stored as the "error" value of an error event payload by jarLoadEventWithError.
     */
    public enum JarLoadProcessingError {
        TEMPFS_LIMIT,
        EXCEPTION,
        NESTED_JAR,
        SEND_FAILED,
        OTHER
    }

    /**
     * Keys of the per-entry DataEntriesMap; each jar entry name maps to a set of these keys with
     * string values.
     */
    enum Hashes {
        ENTRY_CRC32,
        ENTRY_SIZE,
        SHA256,
        CLASS_SHADED_HASH,
        ENTRY_CD,          // set on the parent's entry of a nested jar: the nested jar's central directory hash
        ENTRY_CD_LENGTH,   // set on the parent's entry of a nested jar: the nested jar's central directory length
        CLASS_ID           // present when class methods are sent
    }

    /**
     * If error happens during preparing the actual big VmJarLoadedEvent we want to send something.
     * <p>
     * If error happens early (i.e. already when preparing a minimal event), we once again create a minimal event.
     * <p>
     * To learn about the error, the cause of the failure is added to the event and the error type is added to the event.
     */
    public static VMEvent jarLoadEventWithError(VMEvent vmJarLoadedEvent, JarAccess jarAccess, JarLoadProcessingError error, Exception cause) {
        // A null event means the failure came before any event existed, so a minimal one is built,
        // which also replaces the event and entries map in the jar's cache.
        if (vmJarLoadedEvent == null)
            vmJarLoadedEvent = prepareMinimalEvent(jarAccess);
        Map<String, Object> eventPayload = (Map<String, Object>) vmJarLoadedEvent.getEventPayload();
        // Any partly filled entries are dropped and replaced by an empty set, so the error event
        // never carries partial entry data.
        eventPayload.remove("entries");
        eventPayload.put("entries", new HashSet<String>());
        // The cookie is removed, so the error event carries no requestCookie.
        eventPayload.remove("requestCookie");
        eventPayload.put("error", error);
        eventPayload.put("cause", Utils.toStringWithCause(cause));
        return vmJarLoadedEvent;
    }

    /**
     * One instance per pom.properties entry; as a Properties, equality is by content, so identical
     * files found twice collapse into one set element.
     */
    private static final class MavenComponent extends Properties {
    }

    private static InputStream wrapStream(InputStream inputStream, Digest digest) {
        // Every byte read through the returned stream also updates the digest's MessageDigest.
        return new DigestInputStream(inputStream, digest.getMessageDigest()) {
            // skip() reads through the stream so that skipped bytes are included in the digest.
            @Override
            public long skip(long n) throws IOException {
                if (n <= 0)
                    return 0;
                long count = n;
                // Skipping works by reading in chunks of at most 2048 bytes; e.g. skip(5000) reads
                // 2048, 2048, then 904, and returns 5000 unless end of stream comes first.
                int size = (int) Math.min(2048, count);
                byte[] skipBuffer = new byte[size];
                int r;
                while ((count > 0)
                        && ((r = this.read(skipBuffer, 0, (int) Math.min(size, count))) >= 0)) {
                    count -= r;
                }
                return n - count;
            }

            // Mark and reset would make bytes be digested twice, so callers are told marking is
            // not available.
            @Override
            public boolean markSupported() {
                return false;
            }
        };
    }

    /**
     * Create a {@link VMEvent} for {@link VMEvent.Type#VM_JAR_LOADED}, filling provided values
     * in the event payload. Initialize new event if provided {@code jarLoadedEvent} is {@code null}.
     * <p>
     * NB: reentrancy expected!
     */
    private static VMEvent updateJarLoadedEvent(VMEvent jarLoadedEvent,
                                                String url, JarAccess.InitiatedBy initiatedBy, Integer recursionDepth,
                                                String jarName,
                                                Long eventTime,
                                                String hashString, // central directory hash
                                                String manifestHashString, // manifest hash
                                                String centralDirectoryProvider, // central directory extraction method, comes from the jar short digest
                                                Long centralDirectoryLength, // length of the central directory, comes from the jar short digest
                                                List<String> entries,
                                                Set<MavenComponent> mavenComponents,
                                                Map<String, Long> stats,
                                                String parentCentralDirectoryHash,
                                                Long parentCentralDirectoryLength,
                                                ClassMethodsMap classMethodsMap
    ) {
        // An existing event's payload map is changed in place, so the minimal and detailed stages
        // build up the same map.
        Map<String, Object> payload = (jarLoadedEvent == null) ? new HashMap<>() : (Map<String, Object>) jarLoadedEvent.getEventPayload();
        // Only non-null arguments are written, so a later call that passes null keeps the value
        // set by an earlier call; this is what lets prepareDetailed pass nulls for identity
        // fields.
        if (url != null)
            payload.put("url", url);
        if (jarName != null)
            payload.put("jarName", jarName);
        if (hashString != null)
            payload.put("centralDirectoryHash", hashString);
        if (manifestHashString != null)
            payload.put("manifestHash", manifestHashString);
        if (centralDirectoryProvider != null)
            payload.put("centralDirectoryExtractionMethod", centralDirectoryProvider);
        if (centralDirectoryLength != null)
            payload.put("centralDirectoryLength", centralDirectoryLength != null ? Long.toString(centralDirectoryLength) : null);
        if (entries != null) {
            payload.put("entries", entries);
        }
        // An empty methods map is left out, so "methods" appears only when at least one class
        // produced methods.
        if (classMethodsMap != null && !classMethodsMap.getMap().isEmpty()) {
            payload.put("methods", classMethodsMap.getMap());
        }
        if (initiatedBy != null)
            payload.put("initiatedBy", initiatedBy);
        if (recursionDepth != null)
            payload.put("recursionDepth", recursionDepth);
        if (mavenComponents != null)
            payload.put("mavenComponents", mavenComponents);
        if (stats != null)
            payload.put("stats", stats);
        if (parentCentralDirectoryHash != null)
            payload.put("parentCentralDirectoryHash", parentCentralDirectoryHash);
        if (parentCentralDirectoryLength != null)
            payload.put("parentCentralDirectoryLength", parentCentralDirectoryLength != null ? Long.toString(parentCentralDirectoryLength) : null);
        if (jarLoadedEvent == null) {
            jarLoadedEvent = new VMEvent();
        }
        // The type is set on every call, whether the event is new or reused.
        jarLoadedEvent
                .eventType(VMEvent.Type.VM_JAR_LOADED);
        if (eventTime != null)
            jarLoadedEvent.eventTime(eventTime);
        jarLoadedEvent
                .eventPayload(payload);
        return jarLoadedEvent;
    }

    /**
     * Prepare the minimal event for a jar and store it, together with a fresh entries map, in the jar's cache.
     * For a nested jar, the parent's entry is also updated with the nested jar's central directory hash and length.
     *
     * @param jarAccess        -- JarAccess to create event for.
     * @return the minimal event.
     */
    public static VMEvent prepareMinimalEvent(JarAccess jarAccess) {

        Map<String, Long> stats = new HashMap<>();
        Set<MavenComponent> mavenComponents = new HashSet<>();

        String centralDirectoryHashString = null;
        String manifestHashString = null;
        String centralDirectoryProvider = null;
        Long centralDirectoryLength = null;
        String parentCentralDirectoryHashString = null;
        Long parentCentralDirectoryLength = null;

        // With this tweak off, the hashes, central directory details, parent fields and the
        // cookie's hash all stay null, and the parent's entries map is not touched.
        if (Tweaks.sendCentralDirectoryHash) {
            centralDirectoryHashString = jarAccess.getHash();
            manifestHashString = jarAccess.getManifestHash();
            if (jarAccess.getJarShortDigest() != null) {
                centralDirectoryProvider = jarAccess.getJarShortDigest().getProvider();
                centralDirectoryLength = jarAccess.getJarShortDigest().getCentralDirectoryLength();
            } else {
                // the short digest may be missing
                new RuntimeException("(no central directory hash in minimal event) debug me: " + jarAccess).printStackTrace();
            }

            // For a nested jar, the parent jar's central directory hash and length are copied into
            // this event.
            if (jarAccess.getParentJarAccess() != null) {
                parentCentralDirectoryHashString = jarAccess.getParentJarAccess().getHash();
                parentCentralDirectoryLength = jarAccess.getParentJarAccess().getJarShortDigest().getCentralDirectoryLength();
                // The parent's entry for this nested jar's name is marked with the nested jar's
                // own central directory hash and length, so the parent's detailed event can link
                // to it.
                DataEntriesMap.DataEntry entry = jarAccess.getParentJarAccess().getCache().entriesMap.getEntry(jarAccess.entryAccess().getName());
                entry.put(Hashes.ENTRY_CD, jarAccess.getHash());
                entry.put(Hashes.ENTRY_CD_LENGTH, String.valueOf(jarAccess.getJarShortDigest().getCentralDirectoryLength()));
            }

        }

        long vmEventTimestamp = com.lanmeno.crs.javaagent.client.Utils.currentTimeMillis();

        // The map starts empty; the minimal event gets its packed form as it is now, and the same
        // object is kept in the cache for prepareDetailed to fill.
        DataEntriesMap<Hashes> entriesMap = new DataEntriesMap<>(Hashes.class);

        VMEvent vmJarLoadedEvent = updateJarLoadedEvent(
                null, // event is new
                jarAccess.getUrlOrSourceOrNull(),
                jarAccess.getInitiatedBy(),
                jarAccess.getNestingLevel(),
                jarAccess.getJarName(),
                vmEventTimestamp,
                centralDirectoryHashString,    // "centralDirectoryHash": "c0ded143adab0f27b103df04e1a94045ba788f6a9116c692823559c305460269"
                manifestHashString,            // "manifestHash": "c0ded143adab0f27b103df04e1a94045ba788f6a9116c692823559c305460269"
                centralDirectoryProvider,
                centralDirectoryLength,
                entriesMap.pack().toExternalForm(),
                mavenComponents,
                stats,
                parentCentralDirectoryHashString,
                parentCentralDirectoryLength,
                null    // classMethodsMap is null here, it will be filled in the detailed event
                );

        // The cookie is built from jar name, path and central directory hash, and its encoded form
        // goes into the payload as "requestCookie".
        VmJarInfoRequestSupport.VmJarInfoRequestCookie cookie = new VmJarInfoRequestSupport.VmJarInfoRequestCookie(
                jarAccess.getJarName(), jarAccess.getPath(), centralDirectoryHashString);

        ((Map<String, Object>) vmJarLoadedEvent.getEventPayload()).put("requestCookie", cookie.encode());
        // Both cache fields are replaced on every call; prepareDetailed reads entriesMap from
        // here, so it must run after this has been done for the jar.
        jarAccess.getCache().entriesMap = entriesMap;
        jarAccess.getCache().vmEvent = vmJarLoadedEvent;

        return vmJarLoadedEvent;
    }

    private static void prepareVMJarLoadedEventDetails(DataEntriesMap<Hashes> entriesMap, Set<MavenComponent> mavenComponents, Map<String, Long> stats, ClassMethodsMap classMethodsMap, JarAccess jarAccess) {
        // Each enabled feature adds one visitor, and all of them run, in the order added, on every
        // entry during a single pass over the jar.
        List<Consumer<JarAccess.EntryAccess>> visitors = new ArrayList<>();
        AtomicLong sendJarEntriesHashesTime = new AtomicLong();
        boolean sendPOMProperties = Options.sendPOMData.isYes();
        // Ids handed to classes start at 1 and grow by one per class file whose stream is opened,
        // e.g. the first class gets "1" and the second "2".
        AtomicLong artificialId = new AtomicLong(1);

        if (Tweaks.sendJarEntriesHashes) {
            visitors.add(e -> {
                // Timing adds minus the start time and then plus the end time, so the counter sums
                // time spent in this visitor, e.g. -100 then +130 adds 30 ns; the finally keeps
                // the sum right on early return or exception.
                sendJarEntriesHashesTime.addAndGet(-System.nanoTime());
                try {
                    DataEntriesMap.DataEntry entry = entriesMap.getEntry(e.getName());
                    // "crc32": "c0ded143"
                    entry.put(Hashes.ENTRY_CRC32, String.format("%08x", e.getCrc()));
                    // "size": 14
                    entry.put(Hashes.ENTRY_SIZE, Long.toString(e.getSize()));
                } finally {
                    sendJarEntriesHashesTime.addAndGet(System.nanoTime());
                }
            });
        }

        AtomicLong sendJarEntriesShadedHashesTime = new AtomicLong();
        if (Tweaks.sendJarEntriesShadedHashes) {
            visitors.add(e -> {
                sendJarEntriesShadedHashesTime.addAndGet(-System.nanoTime());
                try {
                    String name = e.getName();
                    // Only entries ending in ".class" get the shaded and SHA-256 hashes.
                    if (!name.endsWith(".class"))
                        return;
                    try {
                        Digest sha256 = Digest.get();
                        Digest shadedHash = Digest.get();
                        // The stream is buffered and then wrapped, so sha256 sees every byte the
                        // shaded hash calculator reads, as well as the bytes skipped afterwards.
                        e.withInputStream(is -> {
                            is = new BufferedInputStream(is);
                            is = wrapStream(is, sha256);
                            ShadedClassHashCalculator.updateHash(is, shadedHash);
                            entriesMap.put(name, Hashes.CLASS_SHADED_HASH, shadedHash.asHexString());
                            // The rest of the class file is read here, which brings sha256 to the
                            // end of the entry before its hex value is taken.
                            is.skip(Long.MAX_VALUE);
                            entriesMap.put(name, Hashes.SHA256, sha256.asHexString());
                        });
                    } catch (Exception ex) {
                        logger().error("Calculating shaded hash of class %s failed with exception: %s", name, ex);
                        // On failure a fixed value is stored under SHA256 and any shaded hash
                        // already written stays; the error is logged and the pass goes on with the
                        // next entry.
                        entriesMap.put(name, Hashes.SHA256, "0000000000000000000000000000000000000000000000000000000000000000");
                    }
                } finally {
                    sendJarEntriesShadedHashesTime.addAndGet(System.nanoTime());
                }
            });
        }

        AtomicLong sendJarMethodsTime = new AtomicLong();
        // Method detection runs if either the tweak or the option enables it; the same test
        // decides below whether "jarMethods" timing is reported.
        if (Tweaks.sendClassMethods || Options.sendClassMethods.isYes()) {
            visitors.add(e -> {
                sendJarMethodsTime.addAndGet(-System.nanoTime());
                try {
                    String name = e.getName();
                    if (!name.endsWith(".class"))
                        return;
                    try {
                        e.withInputStream(is -> {
                            // The id is taken before detection, so a class whose detection throws
                            // still uses up an id, and its entry gets no CLASS_ID.
                            long id = artificialId.getAndIncrement();
                            List<String> methods = ClassMethodsDetector.detect(name, is);
                            if (!methods.isEmpty()) {
                                classMethodsMap.add(id, methods);
                            }
                            // CLASS_ID is recorded even when no methods were found, while
                            // classMethodsMap only gets classes with at least one method.
                            entriesMap.put(name, Hashes.CLASS_ID, String.valueOf(id));
                        });
                    } catch (Exception ex) {
                        logger().error("Method detection for class %s failed with exception: %s", name, ex);
                    }
                } finally {
                    sendJarMethodsTime.addAndGet(System.nanoTime());
                }
            });
        }

        AtomicLong pomPropertiesTime = new AtomicLong();
        if (sendPOMProperties) {
            visitors.add(e -> {
                pomPropertiesTime.addAndGet(-System.nanoTime());
                try {
                    // Matches pom.properties at any depth, as long as a slash comes before the
                    // name, e.g. "META-INF/maven/g/a/pom.properties".
                    if (!e.getName().endsWith("/pom.properties"))
                        return;
                    MavenComponent mavenComponent = new MavenComponent();
                    try {
                        e.withInputStream(is -> {
                            // The component is added only after load returns, so a file that fails
                            // to parse is logged and left out of the set.
                            mavenComponent.load(is);
                            mavenComponents.add(mavenComponent);
                        });
                    } catch (Exception ex) {
                        logger().warning("Failed to read %s: %s", e.getName(), ex.toString());
                    }
                } finally {
                    pomPropertiesTime.addAndGet(System.nanoTime());
                }
            });
        }

        long start_ts = System.nanoTime();

        jarAccess.forEachEntry(e -> {
            for (Consumer<JarAccess.EntryAccess> v : visitors) {
                v.accept(e);
            }
        });
        // "visitJarEntries" is wall time for the whole pass; the two hash timings are always
        // reported, staying 0 when their tweaks are off, while the methods and POM timings are
        // only added when enabled.
        stats.put("visitJarEntries", System.nanoTime() - start_ts);
        stats.put("jarEntriesShaded", sendJarEntriesShadedHashesTime.get());
        stats.put("jarEntriesHashes", sendJarEntriesHashesTime.get());
        if (Tweaks.sendClassMethods || Options.sendClassMethods.isYes()) {
            stats.put("jarMethods", sendJarMethodsTime.get());
        }
        if (sendPOMProperties) {
            stats.put("pomProperties", pomPropertiesTime.get());
        }
    }

    /**
     * Prepare a detailed event.
     *
     * @param vmEvent  -- event to fill details into. May be {@code null}, then a minimal event is prepared first.
     * @param jarAccess -- JarAccess to create event for.
     */
    public static void prepareDetailed(VMEvent vmEvent, JarAccess jarAccess) {
        // A null event leads to a new minimal event, which also sets the cache's entries map that
        // the pass below fills.
        if (vmEvent == null)
            vmEvent = prepareMinimalEvent(jarAccess);
        // Success and error callbacks are set to null on the event before its details are filled
        // in.
        vmEvent.onSuccess(null).onError(null);
        Map<String, Object> eventPayload = (Map<String, Object>) vmEvent.getEventPayload();
        // The detailed event carries no requestCookie, which only the minimal event has.
        eventPayload.remove("requestCookie");
        Set<MavenComponent> mavenComponents = new HashSet<>();
        Map<String, Long> stats = new HashMap<>();
        // Entries from the cache map already hold any nested-jar ENTRY_CD values set by nested
        // jars' minimal events; the pass adds this jar's own hashes to them.
        prepareVMJarLoadedEventDetails(jarAccess.getCache().entriesMap, mavenComponents, stats,
                jarAccess.getCache().classMethodsMap,
                jarAccess
                );
        // Identity fields are passed as null so the values from the minimal event stay; entries
        // are replaced by the packed, filled map, and stats and mavenComponents by the new
        // collections.
        updateJarLoadedEvent(
                vmEvent,
                null,                // String url,
                jarAccess.getInitiatedBy(), // JarAccess.InitiatedBy
                null,                // Integer recursionDepth,
                null,                // String jarName,
                null,                // Long eventTime,
                null,                // String hashString,
                null,                // String manifestHashString,
                null,                // String centralDirectoryProvider,
                null,                // Long centralDirectoryLength,
                jarAccess.getCache().entriesMap.pack().toExternalForm(), // List<String> entries,
                mavenComponents,     // Set<MavenComponent> mavenComponents,
                stats,               // Map<String, Long> stats,
                null,                // String parentCentralDirectoryHash,
                null,                  // parentCentralDirectoryLength,
                jarAccess.getCache().classMethodsMap);
    }

    /**
     * Blocks the calling thread until the client has run the writer callback, which counts the
     * latch down whether writing succeeded or failed.
     */
    private static void syncUpload(Client client, String name, VMArtifact.Type type, Map<String, Object> metadata, ThrowingBiConsumer<Integer, OutputStream, IOException> writer) {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean success = new AtomicBoolean(false);
        int artifactId = client.createArtifactId();
        client.postVMArtifact(type, artifactId, metadata, (OutputStream output) -> {
            try {
                // The writer gets the id created above, so it can point at the artifact it is
                // writing.
                writer.accept(artifactId, output);
                success.set(true);
            } catch (IOException ex1) {
                logger().error("syncUpload for %s failed: %s", name, ex1);
            } finally {
                latch.countDown();
            }
        });
        try {
            // If the wait is interrupted, a warning is logged and the method returns without
            // waiting for the upload to finish.
            latch.await();
        } catch (InterruptedException ex) {
            logger().warning("syncUpload for %s interrupted", name);
        }
    }


    /**
     * Measured in characters of the event's JSON: 512 * 1024 = 524288.
     */
    private static final int VM_JAR_LOADED_EVENT_INLINE_PAYLOAD_THRESHOLD = 512 * 1024;

    public static void postVMJarLoadedEvent(Client client, VMEvent vmJarLoadedEvent) {
        if (Tweaks.DEBUG_JARLOAD) {
            logger().trace("postVMJarLoadedEvent: %s", vmJarLoadedEvent);
        }
        //Evaluate payload size by producing JSON;
        //the size of payload determines how the event is delivered.
        int eventSize = vmJarLoadedEvent.toJson().length();
        boolean isHugeEvent = eventSize > VM_JAR_LOADED_EVENT_INLINE_PAYLOAD_THRESHOLD;
        if (!isHugeEvent) {
            client.postVMEvent(vmJarLoadedEvent);
            return;
        }
        //Huge events are stored as an artifact and the event refers to it
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("eventId", vmJarLoadedEvent.getEventId());
        metadata.put("tags", Inventory.instanceTags());
        syncUpload(client, "VM_JAR_LOADED event" + vmJarLoadedEvent.getEventId(), VMArtifact.Type.LARGE_VM_EVENT, metadata, (artifactId, output) -> {
            PrintStream printStream = new PrintStream(output);
            // The full event is written to the artifact before the large fields are removed; this
            // order is what keeps entries and methods in the stored copy.
            com.lanmeno.crs.javaagent.client.Utils.serializer.serialize(printStream, vmJarLoadedEvent);
            Map<String, Object> eventPayload = (Map<String, Object>) vmJarLoadedEvent.getEventPayload();
            eventPayload.remove("entries");
            eventPayload.remove("methods");
            // The event posted afterwards is sent without entries and methods, and instead holds
            // the id of the artifact with the full content.
            eventPayload.put("STORED_VM_JAR_LOADED_EVENT", Client.artifactIdToString(artifactId));
            client.postVMEvent(vmJarLoadedEvent);
        });
    }

}
