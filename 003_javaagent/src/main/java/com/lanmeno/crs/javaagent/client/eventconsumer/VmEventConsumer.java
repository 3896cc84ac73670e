/*
 * Contract for whatever receives the agent's VM events and artifacts. Lifecycle calls cover start,
 * inventory patches, single events, shutdown and a synchronous disconnect, and artifact calls are
 * built around int ids. Ids come from createArtifactId and are turned into wire strings by
 * artifactIdToString, which implementers must apply the same way across create, data, chunk and
 * patch calls.
 */
package com.lanmeno.crs.javaagent.client.eventconsumer;

import com.lanmeno.crs.javaagent.client.models.VMArtifact;
import com.lanmeno.crs.javaagent.client.models.VMEvent;
import com.lanmeno.crs.javaagent.client.service.DataWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface VmEventConsumer {
    void consumeVMStart(final Map<String, Object> inventory, final Map<String, String> crsArgs, final long startTime) throws IOException;
    void patchInventory(Map<String, Object> inventory);
    void consumeVMEvent(VMEvent event);
    void consumeVMShutdown(Collection<VMEvent> trailingEvents);
    void consumeVMDisconnectedSynchronously(VMEvent event);

    int createArtifactId();
    void consumeVMArtifactCreate(VMArtifact.Type type, int artifactId, Map<String, Object> attributes);
    void consumeVMArtifactData(Integer artifactId, String data);
    void consumeVMArtifact(VMArtifact.Type type, int artifactId, Map<String, Object> attributes, DataWriter dataWriter);
    String artifactIdToString(int artifactId);
    void consumeVMArtifactChunk(VMArtifact.Type artifactType,
                                Set<Integer> artifactIds,
                                Map<String, Object> attributes,
                                DataWriter dataWriter);

    /**
     * Ends a run of consumeVMArtifactChunk calls.
     */
    void finishVmArtifactChunk();

    void consumeVMArtifactPatch(VMArtifact.Type type, int artifactId, Map<String, Object> attributes);
}
