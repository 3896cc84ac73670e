/*
 * Turns class-load notifications into VM_CLASS_LOADED events for the event consumer. A
 * notification is dropped when the class-load feature flag is off or the class name matches the
 * class-load prefix filter; otherwise both hashes are encoded to strings, the time is read and a
 * payload map is built. The six-argument overload forwards with a first-call patching result of 0.
 */
package com.lanmeno.crs.javaagent.client.service;

import com.lanmeno.crs.javaagent.client.Utils;
import com.lanmeno.crs.javaagent.client.eventconsumer.VmEventConsumer;
import com.lanmeno.crs.javaagent.client.featureflags.FeatureFlagsConfiguration;
import com.lanmeno.crs.javaagent.client.filter.FiltersFactory;
import com.lanmeno.crs.javaagent.client.filter.PrefixFilter;
import com.lanmeno.crs.javaagent.client.models.VMEvent;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.util.HashMap;
import java.util.Map;

public class ClassLoadMonitor implements ClassLoadInterface {

    private final static Logger logger = Logger.getLogger(ClassLoadMonitor.class);

    private final VmEventConsumer eventConsumer;
    private final PrefixFilter filter;

    public ClassLoadMonitor(VmEventConsumer eventConsumer) {
        this.filter = FiltersFactory.getClassLoadFilter();
        this.eventConsumer = eventConsumer;
    }

    private VMEvent classLoadEvent(String className, String originalHashString, String hashString, int classId,
                                   int loaderId, String source, int firstCallPatchingResult, long eventTime) {
        Map<String, String> payload = new HashMap<>();
        payload.put("className", className);
        // With an original hash, hash carries the original and transformedHash the given one;
        // without it, only hash is sent. So original A with hash B gives hash=A,
        // transformedHash=B, while null with B gives hash=B.
        if (originalHashString != null) payload.put("transformedHash", hashString);
        payload.put("hash", originalHashString != null ? originalHashString : hashString);
        payload.put("classId", Integer.toString(classId));
        payload.put("loaderId", Integer.toString(loaderId));
        if (source != null) payload.put("source", source);

        // The patching result is included only while first-call notification is enabled.
        if (FeatureFlagsConfiguration.notifyFirstCall()) {
            payload.put("firstCallPatchingResult", Integer.toString(firstCallPatchingResult));
        }

        return new VMEvent()
            .eventType(VMEvent.Type.VM_CLASS_LOADED)
            .eventTime(eventTime)
            .eventPayload(payload);
    }

    @Override
    public void notifyClassLoad(String className, byte[] originalHash, byte[] hash, int classId, int loaderId, String source, int firstCallPatchingResult) {
        if (!FeatureFlagsConfiguration.notifyClassLoad()) return;

        // A match means the class is excluded from reporting.
        if (filter.match(className)) {
            logger.trace("filer out the class=%s", className);
            return;
        }

        long eventTime = Utils.currentTimeMillis();
        String originalHashString = Utils.encodeToStringOrNull(originalHash);
        String hashString = Utils.encodeToStringOrNull(hash);
        eventConsumer.consumeVMEvent(classLoadEvent(className, originalHashString, hashString, classId, loaderId, source, firstCallPatchingResult, eventTime));
    }

    @Override
    public void notifyClassLoad(String className, byte[] originalHash, byte[] hash, int classId, int loaderId, String source) {
        notifyClassLoad(className, originalHash, hash, classId, loaderId, source, 0);
    }
}
