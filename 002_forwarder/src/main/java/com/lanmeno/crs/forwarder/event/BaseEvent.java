package com.lanmeno.crs.forwarder.event;

/**
 * List base events dispatched by the forwarder core.
 */
public enum BaseEvent {

    /**
     * Event generated when a new HTTP request should be handled by the forwarder.
     * {@link HttpRequestHandlerLookupEvent} is provided as an argument for the event.
     */
    NEW_INCOMING_HTTP_REQUEST,
}
