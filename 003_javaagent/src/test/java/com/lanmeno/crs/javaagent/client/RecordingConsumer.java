/*
 * Records what a Client hands to its consumer so tests can inspect it afterwards: events and
 * synchronous disconnect events go into events, inventory patches into patches, and whole
 * artifacts with their written data into artifacts. The lists are copy-on-write, so a test can
 * read them while the client's threads are still adding. The remaining callbacks do nothing.
 * waitFor lets a test poll for a condition for a bounded time.
 */
package com.lanmeno.crs.javaagent.client;

import com.lanmeno.crs.javaagent.client.eventconsumer.VmEventConsumer;
import com.lanmeno.crs.javaagent.client.models.VMArtifact;
import com.lanmeno.crs.javaagent.client.models.VMEvent;
import com.lanmeno.crs.javaagent.client.service.DataWriter;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * A VmEventConsumer of the tests that keeps the events and inventory patches it gets.
 */
public class RecordingConsumer implements VmEventConsumer {

    public final List<VMEvent> events = new CopyOnWriteArrayList<>();
    public final List<Map<String, Object>> patches = new CopyOnWriteArrayList<>();
    /**
     * The artifacts: their type, attributes and data.
     */
    public final List<Object[]> artifacts = new CopyOnWriteArrayList<>();

    /**
     * Casts each payload to Map, so an event of this type whose payload is a model such as
     * VMInstance would throw ClassCastException.
     */
    public List<Map<?, ?>> payloads(VMEvent.Type type) {
        return events.stream().filter(e -> e.getEventType() == type).map(e -> (Map<?, ?>) e.getEventPayload()).collect(Collectors.toList());
    }

    /**
     * Waits up to 5 seconds for the condition.
     */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 100 tries at 50 ms apart come to about 5 seconds. On timeout it returns without failing,
        // so callers must assert the condition themselves.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    @Override
    public void consumeVMStart(Map<String, Object> inventory, Map<String, String> crsArgs, long startTime) {
    }

    @Override
    public void patchInventory(Map<String, Object> inventory) {
        patches.add(inventory);
    }

    /**
     * Keeps the event and tells it that it was delivered.
     */
    @Override
    public void consumeVMEvent(VMEvent event) {
        events.add(event);
        event.callOnSuccess();
    }

    @Override
    public void consumeVMShutdown(Collection<VMEvent> trailingEvents) {
    }

    @Override
    public void consumeVMDisconnectedSynchronously(VMEvent event) {
        // Recorded like a normal event, but callOnSuccess is not called here.
        events.add(event);
    }

    @Override
    public int createArtifactId() {
        // Ids count up from 1 as artifacts are kept. Two ids created before any artifact is added
        // come out equal.
        return artifacts.size() + 1;
    }

    @Override
    public void consumeVMArtifactCreate(VMArtifact.Type type, int artifactId, Map<String, Object> attributes) {
    }

    @Override
    public void consumeVMArtifactData(Integer artifactId, String data) {
    }

    @Override
    public void consumeVMArtifact(VMArtifact.Type type, int artifactId, Map<String, Object> attributes, DataWriter dataWriter) {
        // The writer's output is kept in memory. If writing fails, the writer handles the
        // exception and whatever was written so far is stored.
        java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
        try {
            dataWriter.writeData(data);
        } catch (java.io.IOException e) {
            dataWriter.handleException(e);
        }
        artifacts.add(new Object[] {type, attributes, data.toString()});
    }

    @Override
    public String artifactIdToString(int artifactId) {
        // The id's decimal text, e.g. 3 gives "3".
        return Integer.toString(artifactId);
    }

    @Override
    public void consumeVMArtifactChunk(VMArtifact.Type artifactType, Set<Integer> artifactIds, Map<String, Object> attributes, DataWriter dataWriter) {
    }

    @Override
    public void finishVmArtifactChunk() {
    }

    @Override
    public void consumeVMArtifactPatch(VMArtifact.Type type, int artifactId, Map<String, Object> attributes) {
    }
}
