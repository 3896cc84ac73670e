/*
 * A single entry point through which in-VM messages reach the message queue service.
 */
package com.lanmeno.crs.javaagent.client.service;

import com.lanmeno.crs.javaagent.client.agent.VmMessage;

public interface MessageQueueServiceInterface {
    void notifyWith(VmMessage message);
}
