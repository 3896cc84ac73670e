/*
 * Wraps one incoming Netty HTTP request so it can travel as the argument of a forwarder event; the
 * request is fixed once built.
 */
package com.lanmeno.crs.forwarder.event;

import io.netty.handler.codec.http.HttpRequest;

/**
 * Event used to pass-through incoming request parameters.
 */
public class HttpRequestHandlerLookupEvent {

    private final HttpRequest request;

    public HttpRequestHandlerLookupEvent(HttpRequest request) {
        this.request = request;
    }

    public HttpRequest getRequest() {
        return request;
    }
}
