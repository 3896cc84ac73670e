package com.lanmeno.crs.javaagent.client.agent;

/**
 * Interface for an entry in the event queue.
 */
public interface VmMessage {}
