package com.lanmeno.crs.javaagent.digest;

import com.lanmeno.crs.javaagent.client.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A SHA-256 digest whose value is read as hex.
 */
public final class Digest {

    private final MessageDigest messageDigest;
    private byte[] value;

    private Digest(MessageDigest messageDigest) {
        this.messageDigest = messageDigest;
    }

    public static Digest get() {
        try {
            return new Digest(MessageDigest.getInstance("SHA-256"));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public MessageDigest getMessageDigest() {
        return messageDigest;
    }

    /**
     * Completes the digest on the first call; later calls give the same value.
     */
    public synchronized String asHexString() {
        if (value == null) {
            value = messageDigest.digest();
        }
        return Utils.encodeToStringOrNull(value);
    }
}
