/*
 * Checks a built ForwarderSettings and throws IllegalArgumentException at the first rule it
 * breaks, so a caller gets either no exception or one message naming one setting. ensureValid runs
 * the checks in a fixed order, and each small ensure helper tests one condition and builds its
 * message from the setting name it is given. The state check period, pool size and maximum content
 * length are optional and are checked only when present.
 */
package com.lanmeno.crs.forwarder.settings;

import com.lanmeno.crs.forwarder.ForwarderUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * A helper class for settings validation purposes.
 */
class SettingsValidator {

    private SettingsValidator() {
        // prevent instantiation
    }

    static void ensureValid(ForwarderSettings settings) {
        ensureNotEmpty("Forwarder port", settings.getForwarderPort());
        ensureNotEmpty("Forwarder access key", settings.getForwarderAccessKey());
        // Must run before the per-name loop below, since a null set would otherwise fail inside
        // forEach instead of giving this message.
        ensureNotEmpty("Forwarder Domain Names", settings.getForwarderDomainNames());
        settings.getForwarderDomainNames()
                .forEach(it -> ensureNotEmpty("Each Domain Name (spaces do not count)", it));
        ensureKeystoreValid(settings.getForwarderKeystore());
        ensureNotEmpty("Forwarder keystore password", settings.getForwarderKeystorePwd());
        ensureIcHost(settings.getRawIcHost());
        // The IC port must be exactly 443; any other value returned by getIcPort is rejected with
        // a message naming the IC host.
        ensureEqual("IC host", settings.getIcPort(), 443);
        if (ForwarderUtils.isNotEmpty(settings.getForwarderStateCheckPeriod())) {
            ensureDuration("Forwarder state period", settings.getForwarderStateCheckPeriod());
        }
        // Null means the setting was not given and is accepted; 0 or below is rejected, so 1 is
        // the smallest valid pool.
        if (settings.getCloudConnectionPoolSize() != null && settings.getCloudConnectionPoolSize() < 1) {
            throw new IllegalArgumentException("Cloud connection pool size must be positive");
        }
        // Zero is accepted here, unlike the pool size; only negative lengths fail.
        if (settings.getCloudResponseMaxContentLength() != null &&
                settings.getCloudResponseMaxContentLength() < 0) {
            throw new IllegalArgumentException("Maximum allowed cloud response content length cannot be negative");
        }
    }

    static void ensureNotEmpty(String name, Object value) {
        if (ForwarderUtils.isNullOrEmpty(value)) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
    }

    static void ensureEqual(String name, Object value, Object expected) {
        if (!Objects.equals(value, expected)) {
            throw new IllegalArgumentException(name + " must be equal to " + expected);
        }
    }

    static void ensureKeystoreValid(Path keystorePath) {
        if (keystorePath == null) {
            throw new IllegalArgumentException("Path to keystore must be specified");
        }
        ensureExtension(keystorePath, "jks");
    }

    static void ensureReadable(String type, Path file) {
        if (file == null) {
            throw new IllegalArgumentException("Path to " + type + " file must be specified");
        }
        if (!Files.isReadable(file)) {
            throw new IllegalArgumentException("File cannot be read at the specified path: " + file);
        }
    }

    static void ensureExtension(Path file, String extension) {
        String stringRepr = file.toString();
        // Compares the path's string form with the extension in all lower or all upper case only,
        // so for "jks" both keystore.jks and keystore.JKS pass while keystore.Jks fails.
        if (!stringRepr.endsWith("." + extension.toLowerCase()) &&
                !stringRepr.endsWith("." + extension.toUpperCase())) {
            throw new IllegalArgumentException(
                    "File must have the %s extension: file=%s".formatted(extension.toUpperCase(), stringRepr));
        }
    }

    static void ensureIcHost(String host) {
        ensureNotEmpty("IC host", host);
        try {
            URI uri = new URI(host);
            if (uri.isAbsolute() && !"https".equalsIgnoreCase(uri.getScheme())) {
                throw new IllegalArgumentException("Only HTTPS scheme is supported for IC host");
            }
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Provided IC host is not a valid URL resource");
        }
    }

    static void ensureDuration(String name, String duration) {
        try {
            ForwarderUtils.parseSimpleDuration(duration);
        } catch (IllegalArgumentException e) {
            // Keeps the parser's message and puts the setting name in front, so the message shows
            // which setting held the bad duration.
            throw new IllegalArgumentException(name + " has the " + e.getMessage());
        }
    }

}
