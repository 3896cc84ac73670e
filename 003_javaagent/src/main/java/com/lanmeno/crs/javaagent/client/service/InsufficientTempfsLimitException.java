/*
 * Package-private MonitorServiceException subtype that carries only a message.
 */
package com.lanmeno.crs.javaagent.client.service;

class InsufficientTempfsLimitException extends MonitorServiceException {
    public InsufficientTempfsLimitException(String message) {
        super(message);
    }
}
