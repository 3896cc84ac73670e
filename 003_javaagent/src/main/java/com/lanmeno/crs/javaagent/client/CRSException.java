package com.lanmeno.crs.javaagent.client;

import java.io.IOException;

/**
 * A failure of the agent's exchange with the cloud, with its code: an HTTP status from the cloud,
 * or a negative code of the agent's own.
 */
public class CRSException extends IOException {

    /**
     * The cloud refuses the VM by its redundancy control.
     */
    public static final int REDUNDANCY_CONTROL = 409;
    /**
     * The cloud does not understand the agent's requests.
     */
    public static final int PROTOCOL_FAILURE = 400;

    private final int code;

    public CRSException(int code) {
        this(code, describe(code), null);
    }

    public CRSException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    private static String describe(int code) {
        switch (code) {
            case -1:
                return "No API URL given and none found in DNS";
            case -6:
                return "The API URL must be an https URL";
            case REDUNDANCY_CONTROL:
                return "The VM is refused by redundancy control";
            case PROTOCOL_FAILURE:
                return "The cloud does not accept the agent's request";
            default:
                return "Failure code " + code;
        }
    }

    public int getCode() {
        return code;
    }

    public boolean isRedundancyControl() {
        return code == REDUNDANCY_CONTROL;
    }

    public boolean isProtocolFailure() {
        return code == PROTOCOL_FAILURE;
    }

    @Override
    public String toString() {
        return "CRSException(" + code + "): " + getMessage();
    }
}
