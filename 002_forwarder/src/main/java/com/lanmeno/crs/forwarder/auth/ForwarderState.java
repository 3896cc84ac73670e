/*
 * Forwarder states that AuthClient derives from the IC's replies to its state request.
 */
package com.lanmeno.crs.forwarder.auth;

enum ForwarderState {
    ACTIVE, DISABLED, UNAUTHORIZED, NOT_FOUND, UNKNOWN
}
