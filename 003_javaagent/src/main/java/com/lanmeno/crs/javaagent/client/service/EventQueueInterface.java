package com.lanmeno.crs.javaagent.client.service;

import com.lanmeno.crs.javaagent.client.agent.EventEntry;

/**
 * Entry point producers use to hand events to a queueing service.
 */
public interface EventQueueInterface {
    /**
     * Notifies this service of an event.
     *
     * @param event the event to be queued.
     */
    void notifyWith(EventEntry event);
}
