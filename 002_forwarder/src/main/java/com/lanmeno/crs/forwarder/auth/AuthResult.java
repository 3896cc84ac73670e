/*
 * Outcomes of the manager's authorization and certificate reissue attempts.
 */
package com.lanmeno.crs.forwarder.auth;

public enum AuthResult {
    SUCCESS,
    CERT_EXPIRED,
    UNAUTHORIZED,
    FAILED
}
