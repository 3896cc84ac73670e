/*
 * Turns VM lifecycle and artifact calls into VMEvent objects queued on the client's EventService,
 * and posts artifact chunks to its UploadService. The constructor reads the agent version and
 * revision from Version, and takes the owner from the Client's connection mailbox. Artifacts use
 * int ids from a shared counter, and these are converted to base-36 strings wherever they leave
 * this class. That way a create, its data, chunks and patches all refer to the same id string.
 * Chunk uploads are flushed by finishVmArtifactChunk.
 */
package com.lanmeno.crs.javaagent.client.eventconsumer;

import com.lanmeno.crs.javaagent.client.Client;
import com.lanmeno.crs.javaagent.client.PerformanceMetrics;
import com.lanmeno.crs.javaagent.client.Utils;
import com.lanmeno.crs.javaagent.client.Version;
import com.lanmeno.crs.javaagent.client.models.VMArtifact;
import com.lanmeno.crs.javaagent.client.models.VMArtifactChunk;
import com.lanmeno.crs.javaagent.client.models.VMEvent;
import com.lanmeno.crs.javaagent.client.models.VMInstance;
import com.lanmeno.crs.javaagent.client.service.DataWriter;
import com.lanmeno.crs.javaagent.client.service.EventService;
import com.lanmeno.crs.javaagent.client.service.UploadService;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class PostVmData implements VmEventConsumer {
    private final String revision;
    private final String version;
    private final String owner;
    private final EventService eventService;
    private final UploadService uploadService;

    /**
     * Starts at 0 and is incremented before each read, so the first id is 1; because it is atomic,
     * concurrent callers never receive the same id.
     */
    private final AtomicInteger nextArtifactId = new AtomicInteger();

    public PostVmData(Client client) {
        Version version = new Version();
        this.revision = version.clientRevision();
        this.version = version.clientVersion();
        this.owner = client.getConnectionManager().getMailbox();
        this.eventService = client.getEventService();
        this.uploadService = client.getUploadService();
    }

    @Override
    public void consumeVMStart(final Map<String, Object> inventory, final Map<String, String> crsArgs, final long startTime) {
        VMEvent event = new VMEvent()
                .eventType(VMEvent.Type.VM_CREATE)
                .eventPayload(new VMInstance()
                        .agentVersion(version)
                        .agentRevision(revision)
                        .owner(owner)
                        .inventory(inventory)
                        .crsArgs(crsArgs)
                        .startTime(startTime));

        // The start event goes through addVmStart instead of add, unlike the other events queued
        // here.
        eventService.addVmStart(event.randomEventId());
    }

    @Override
    public void patchInventory(Map<String, Object> inventory) {
        consumeVMEvent(new VMEvent()
                .eventType(VMEvent.Type.VM_PATCH)
                .eventPayload(new VMInstance().inventory(inventory)));
    }

    @Override
    public void consumeVMEvent(VMEvent event) {
        eventService.add(event.randomEventId());
    }

    @Override
    public void consumeVMShutdown(Collection<VMEvent> trailingEvents) {
        // Trailing events are queued first, so the VM_SHUTDOWN event, stamped with the current
        // time, comes after them; they are added as given, without randomEventId.
        eventService.addAll(trailingEvents);
        eventService.add(new VMEvent()
                .randomEventId()
                .eventType(VMEvent.Type.VM_SHUTDOWN)
                .eventTime(Utils.currentTimeMillis())
        );
    }

    @Override
    public void consumeVMDisconnectedSynchronously(VMEvent event) {
        // Hands the event to sendSynchronously rather than add, and unlike consumeVMEvent assigns
        // no random event id.
        eventService.sendSynchronously(event);
    }

    @Override
    public int createArtifactId() {
        return nextArtifactId.incrementAndGet();
    }

    @Override
    public void consumeVMArtifactCreate(VMArtifact.Type type, int artifactId, Map<String, Object> attributes) {
        consumeVMArtifactCreate(type, artifactId, attributes, null);
    }

    private void consumeVMArtifactCreate(VMArtifact.Type type, int artifactId, Map<String, Object> attributes, DataWriter dataWriter) {
        VMEvent event = new VMEvent().eventType(VMEvent.Type.VM_ARTIFACT_CREATE)
                .eventPayload(new VMArtifact().artifactType(type).artifactId(artifactIdToString(artifactId)).metadata(attributes));
        if (dataWriter != null) {
            // Errors reported for the create event are passed to the data writer's
            // handleException.
            event.onError(e -> dataWriter.handleException(e));
        }
        consumeVMEvent(event);
    }

    @Override
    public void consumeVMArtifactData(Integer artifactId, String data) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("artifactId", artifactIdToString(artifactId));
        payload.put("data", data);
        consumeVMEvent(new VMEvent()
                .eventType(VMEvent.Type.VM_ARTIFACT_DATA)
                .eventPayload(payload));
        // Counts data.length(), the number of UTF-16 chars in the string, not encoded bytes.
        PerformanceMetrics.logArtifactBytes(data.length());
    }

    @Override
    public void consumeVMArtifact(VMArtifact.Type type, int artifactId, Map<String, Object> attributes, DataWriter dataWriter) {
        // The create event is queued before the chunk is posted. The chunk carries the single id
        // and empty metadata, since the attributes already travel on the create event.
        consumeVMArtifactCreate(type, artifactId, attributes, dataWriter);
        consumeVMArtifactChunk(type, Collections.singleton(artifactId), Collections.emptyMap(), dataWriter);
    }

    @Override
    public String artifactIdToString(int artifactId) {
        // Character.MAX_RADIX is 36, so ids print with digits and lowercase letters: 35 becomes
        // "z" and 36 becomes "10".
        return Integer.toString(artifactId, Character.MAX_RADIX);
    }

    @Override
    public void consumeVMArtifactChunk(VMArtifact.Type artifactType,
                                       Set<Integer> artifactIds,
                                       Map<String, Object> attributes,
                                       DataWriter dataWriter) {
        // Ids are collected into a HashSet, so the order sent does not follow the order of the
        // caller's set.
        Set<String> ids = new HashSet<>();
        artifactIds.forEach(id -> ids.add(artifactIdToString(id)));
        uploadService.post(new VMArtifactChunk().artifactIds(ids).metadata(attributes).artifactType(artifactType),
                dataWriter);
    }

    @Override
    public void finishVmArtifactChunk() {
        uploadService.sync();
    }

    @Override
    public void consumeVMArtifactPatch(VMArtifact.Type type, int artifactId, Map<String, Object> attributes) {
        // Patch events reuse the VMArtifact payload shape with only the given metadata, and go
        // through consumeVMEvent, so they get a random event id like the create event does.
        consumeVMEvent(new VMEvent().eventType(VMEvent.Type.VM_ARTIFACT_PATCH)
                .eventPayload(new VMArtifact().artifactType(type).artifactId(artifactIdToString(artifactId)).metadata(attributes)));
    }
}
