package com.lanmeno.crs.javaagent.client.service;

import com.lanmeno.crs.javaagent.client.Utils;
import com.lanmeno.crs.javaagent.client.eventconsumer.VmEventConsumer;
import com.lanmeno.crs.javaagent.client.models.VMEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the first call of a method as a VM_METHOD_FIRST_CALLED event.
 */
public class FirstCallMonitor implements FirstCallInterface {

    private final VmEventConsumer eventConsumer;

    public FirstCallMonitor(VmEventConsumer eventConsumer) {
        this.eventConsumer = eventConsumer;
    }

    /**
     * Called with the method's class id, class hash and name with descriptor.
     */
    @Override
    public void notifyMethodFirstCalled(int classId, String classHash, String methodNameAndDescriptor) {
        Map<String, String> payload = new HashMap<>();
        payload.put("classId", Integer.toString(classId));
        payload.put("classHash", classHash);
        payload.put("method", methodNameAndDescriptor);
        eventConsumer.consumeVMEvent(new VMEvent()
                .eventType(VMEvent.Type.VM_METHOD_FIRST_CALLED)
                .eventTime(Utils.currentTimeMillis())
                .eventPayload(payload));
    }
}
