/*
 * Models one VM event as a fluent builder holding id, type, time and payload, plus success and
 * error callbacks that a sender runs after delivery. The callbacks are volatile and are read once
 * into a local before they run, so a null callback is skipped. toJsonArrays packs serialized
 * events into JSON arrays bounded by a byte size for sending, and counts the events of each type
 * in every array.
 */
package com.lanmeno.crs.javaagent.client.models;

import com.lanmeno.crs.javaagent.client.Utils;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * An event of the VM, with the callbacks to run when it is delivered or fails.
 */
public class VMEvent {

    public enum Type {
        VM_CREATE,
        VM_PATCH,
        VM_SHUTDOWN,
        VM_DISCONNECTED,
        VM_PERFORMANCE_METRICS,
        VM_CLASS_LOADED,
        VM_JAR_LOADED,
        VM_METHOD_FIRST_CALLED,
        VM_ARTIFACT_CREATE,
        VM_ARTIFACT_DATA,
        VM_ARTIFACT_PATCH,
        VM_HEARTBEAT,
        VM_LOG_ENTRY
    }

    private String vmId;
    private String eventId;
    private Type eventType;
    private Long eventTime;
    private Object eventPayload;
    /**
     * Volatile so that a callback set or wrapped on one thread is seen by the thread that delivers
     * the event.
     */
    private volatile Runnable onSuccess;
    private volatile Consumer<RuntimeException> onError;

    public VMEvent eventId(String eventId) {
        this.eventId = eventId;
        return this;
    }

    /**
     * A random UUID string, for an event that has no id of its own.
     */
    public VMEvent randomEventId() {
        this.eventId = UUID.randomUUID().toString();
        return this;
    }

    public VMEvent eventType(Type eventType) {
        this.eventType = eventType;
        return this;
    }

    /**
     * Boxed into the Long field, which stays null until this runs; EventService checks for that
     * null and stamps the current time.
     */
    public VMEvent eventTime(long eventTime) {
        this.eventTime = eventTime;
        return this;
    }

    public VMEvent eventPayload(Object eventPayload) {
        this.eventPayload = eventPayload;
        return this;
    }

    public VMEvent onSuccess(Runnable onSuccess) {
        this.onSuccess = onSuccess;
        return this;
    }

    public VMEvent onError(Consumer<RuntimeException> onError) {
        this.onError = onError;
        return this;
    }

    /**
     * Replaces the success callback with one made from it (which may be null).
     */
    public VMEvent onSuccessAppend(Function<Runnable, Runnable> wrapper) {
        // The wrapper gets the current callback, possibly null, and its result replaces it; a
        // wrapper r -> () -> { step(); if (r != null) r.run(); } runs a new step before the old
        // callback.
        this.onSuccess = wrapper.apply(onSuccess);
        return this;
    }

    public VMEvent onErrorAppend(Function<Consumer<RuntimeException>, Consumer<RuntimeException>> wrapper) {
        this.onError = wrapper.apply(onError);
        return this;
    }

    public void callOnSuccess() {
        // Read into a local once, so a change to onSuccess between the null check and the call
        // cannot lead to a NullPointerException.
        Runnable callback = onSuccess;
        if (callback != null) {
            callback.run();
        }
    }

    public void callOnError(RuntimeException exception) {
        Consumer<RuntimeException> callback = onError;
        if (callback != null) {
            callback.accept(exception);
        }
    }

    public String getVmId() {
        return vmId;
    }

    public String getEventId() {
        return eventId;
    }

    public Type getEventType() {
        return eventType;
    }

    public Long getEventTime() {
        return eventTime;
    }

    public Object getEventPayload() {
        return eventPayload;
    }

    public String toJson() {
        return Utils.serializer.serialize(this);
    }

    /**
     * The events as JSON arrays of at most maxBytes UTF-8 bytes each (an event larger than that
     * goes alone), with the number of events of each type in each array.
     */
    public static Iterator<Payload.DataWithCounters> toJsonArrays(Collection<VMEvent> events, int maxBytes) {
        Iterator<VMEvent> source = events.iterator();
        return new Iterator<Payload.DataWithCounters>() {
            // An event already serialized but left out of an array because it would overflow it;
            // it opens the next array, so no event is serialized twice or lost.
            private String carried;
            private Type carriedType;

            @Override
            public boolean hasNext() {
                return carried != null || source.hasNext();
            }

            @Override
            public Payload.DataWithCounters next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                StringBuilder array = new StringBuilder("[");
                // Counts the two bracket bytes up front.
                int bytes = 2;
                Map<Type, Integer> counters = new EnumMap<>(Type.class);
                while (carried != null || source.hasNext()) {
                    String json;
                    Type type;
                    if (carried != null) {
                        json = carried;
                        type = carriedType;
                        carried = null;
                    } else {
                        VMEvent event = source.next();
                        json = event.toJson();
                        type = event.getEventType();
                    }
                    // Each event after the first costs one more byte for its separating comma, and
                    // sizes are counted in UTF-8 bytes, not chars.
                    int size = json.getBytes(StandardCharsets.UTF_8).length + (counters.isEmpty() ? 0 : 1);
                    // An empty array always takes the event, so an event bigger than maxBytes goes
                    // out alone instead of looping forever. Example with maxBytes 10: a 5-byte
                    // event brings bytes to 7; a next 3-byte event costs 4, and 11 > 10, so it is
                    // carried into the next array.
                    if (!counters.isEmpty() && bytes + size > maxBytes) {
                        carried = json;
                        carriedType = type;
                        break;
                    }
                    // A length above 1 means something already follows the opening bracket, so a
                    // comma is needed.
                    array.append(array.length() > 1 ? "," : "").append(json);
                    bytes += size;
                    counters.merge(type, 1, Integer::sum);
                }
                return new Payload.DataWithCounters(array.append(']').toString(), counters);
            }
        };
    }
}
