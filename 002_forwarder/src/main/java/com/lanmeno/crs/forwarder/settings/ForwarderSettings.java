package com.lanmeno.crs.forwarder.settings;

import com.lanmeno.crs.forwarder.ForwarderConfig;
import com.lanmeno.crs.forwarder.ForwarderUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * ForwarderSettings represents an entity that lists all required properties for the forwarder settings.
 * It is used to hold the settings loaded from different source. Supports merging of several {@code ForwarderSettings}
 * configurations, but there is no merged source of default configuration values. Defaults for the forwarder port
 * and the keystore password are taken from {@link com.lanmeno.crs.forwarder.ForwarderConfig}.
 */
public class ForwarderSettings {

    private static final Integer DEFAULT_SSL_PORT = ForwarderConfig.getInteger("ssl.defaultPort");
    private static final String DEFAULT_KEYSTORE_PASSWORD = ForwarderConfig.getString("forwarder.keystore.password");

    private final Integer forwarderPort;
    private final String forwarderAccessKey;
    private final Set<String> forwarderDomainNames;
    private final Path forwarderKeystore;
    private final String forwarderKeystorePwd;
    private final String icHost;
    private final Integer icPort;
    private final String logLevel;
    private final Path forwarderStateReport;
    private final String forwarderStateCheckPeriod;
    private final Integer cloudConnectionPoolSize;
    private final Integer cloudResponseMaxContentLength;

    /**
     * Null in any field means not set. icPort always takes DEFAULT_SSL_PORT, whatever the
     * sources hold.
     */
    private ForwarderSettings(
            Integer forwarderPort, String forwarderAccessKey, Set<String> forwarderDomainNames,
            Path forwarderKeystorePath, String forwarderKeystorePwd,
            String icHost, String logLevel, Path forwarderStateReport, String forwarderStateCheckPeriod,
            Integer cloudConnectionPoolSize, Integer cloudResponseMaxContentLength) {

        this.forwarderPort = forwarderPort;
        this.forwarderAccessKey = forwarderAccessKey;
        // The set is copied, so later changes by the caller are not seen. Insertion order is kept
        // and the result is read-only; null stays null.
        this.forwarderDomainNames = forwarderDomainNames == null ? null :
                Collections.unmodifiableSet(new LinkedHashSet<>(forwarderDomainNames));
        this.forwarderKeystore = forwarderKeystorePath;
        this.forwarderKeystorePwd = forwarderKeystorePwd;
        this.icHost = icHost;
        this.icPort = DEFAULT_SSL_PORT;
        this.logLevel = logLevel;
        this.forwarderStateReport = forwarderStateReport;
        this.forwarderStateCheckPeriod = forwarderStateCheckPeriod;
        this.cloudConnectionPoolSize = cloudConnectionPoolSize;
        this.cloudResponseMaxContentLength = cloudResponseMaxContentLength;
    }

    /**
     * Empty strings count as not set. Numbers that are not numeric throw NumberFormatException
     * here, when the settings are built. Access key, password, host, log level and period are kept
     * as given, so an empty string for them is a value and will override in a merge.
     */
    ForwarderSettings(
            String forwarderPort, String forwarderAccessKey, Set<String> forwarderDomainNames,
            String forwarderKeystorePath, String forwarderKeystorePwd,
            String icHost, String logLevel, String forwarderStateReport, String forwarderStateCheckPeriod,
            String cloudConnectionPoolSize, String cloudResponseMaxContentLength) {
        this(
                ForwarderUtils.isNotEmpty(forwarderPort) ? Integer.valueOf(forwarderPort) : null,
                forwarderAccessKey, forwarderDomainNames,
                ForwarderUtils.isNotEmpty(forwarderKeystorePath) ? Paths.get(forwarderKeystorePath) : null,
                forwarderKeystorePwd,
                icHost, logLevel,
                ForwarderUtils.isNotEmpty(forwarderStateReport) ? Paths.get(forwarderStateReport) : null,
                forwarderStateCheckPeriod,
                ForwarderUtils.isNotEmpty(cloudConnectionPoolSize) ? Integer.valueOf(cloudConnectionPoolSize) : null,
                ForwarderUtils.isNotEmpty(cloudResponseMaxContentLength) ? Integer.valueOf(cloudResponseMaxContentLength) : null
        );
    }

    /**
     * @return a {@code Integer} that represents the forwarder port
     */
    public Integer getForwarderPort() {
        // The default applies only on read. Merges use the raw value, so a source that leaves the
        // port unset does not override an explicit port from a lower-priority source.
        return forwarderPort == null ? DEFAULT_SSL_PORT : forwarderPort;
    }

    /**
     * @return a {@code Integer} that represents the forwarder port as it was set in settings, no default values are applied
     */
    private Integer getRawForwarderPort() {
        return forwarderPort;
    }

    /**
     * @return a {@code String} that represents the forwarder access key
     */
    public String getForwarderAccessKey() {
        return forwarderAccessKey;
    }

    /**
     * @return {@code Set<String>} that represents the domain names of the forwarder
     */
    public Set<String> getForwarderDomainNames() {
        return forwarderDomainNames;
    }

    /**
     * @return {@code Path} that represents the forwarder keystore file path
     */
    public Path getForwarderKeystore() {
        return forwarderKeystore;
    }

    /**
     * @return an {@code InputStream} for the forwarder keystore
     * @throws IllegalArgumentException if keystore file is not readable
     * @throws IllegalStateException if keystore file can't be opened
     */
    public InputStream getForwarderKeystoreInputStream() {
        // Requires a keystore path to be set. The caller owns the returned stream and must close
        // it.
        if (!Files.isReadable(forwarderKeystore)) {
            throw new IllegalArgumentException("Keystore cannot be read at the specified path: " + forwarderKeystore);
        }
        try {
            return Files.newInputStream(forwarderKeystore, StandardOpenOption.READ);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return a {@code String} that represents the forwarder keystore password
     */
    public String getForwarderKeystorePwd() {
        return forwarderKeystorePwd == null ? DEFAULT_KEYSTORE_PASSWORD : forwarderKeystorePwd;
    }

    /**
     * @return a {@code String} that represents the forwarder keystore password as it was set in settings, no default values are applied
     */
    private String getRawForwarderKeystorePwd() {
        return forwarderKeystorePwd;
    }

    /**
     * Strips the {@code https://} prefix from the IC host if present.
     *
     * @return a {@code String} that represents the Intelligence Cloud host name
     */
    public String getIcHost() {
        String httpsScheme = "https://";
        if (icHost != null && icHost.startsWith(httpsScheme)) {
            return icHost.substring(httpsScheme.length());
        } else {
            return icHost;
        }
    }

    /**
     * @return a {@code String} that represents the Intelligence Cloud host as it was set in settings
     */
    String getRawIcHost() {
        return icHost;
    }

    public Integer getIcPort() {
        return icPort;
    }

    /**
     * @return a {@code String} that represents the log level
     */
    public String getLogLevel() {
        return logLevel;
    }

    /**
     * @return {@code Path} that represents forwarder state report file path
     */
    public Path getForwarderStateReport() {
        return forwarderStateReport;
    }

    /**
     * @return the forwarder state check period as it was set in settings
     */
    public String getForwarderStateCheckPeriod() {
        return forwarderStateCheckPeriod;
    }

    /**
     * @return {@code Duration} object parsed from the forwarder state check period, or {@code null} if not set
     */
    public Duration getForwarderStateCheckPeriodAsDuration() {
        // The text is parsed on every call, so an invalid period surfaces here, not when the
        // settings are built.
        return forwarderStateCheckPeriod == null ? null : ForwarderUtils.parseSimpleDuration(forwarderStateCheckPeriod);
    }

    /**
     * @return the cloud connection pool size
     */
    public Integer getCloudConnectionPoolSize() {
        return cloudConnectionPoolSize;
    }

    /**
     * @return the cloud response max content length in bytes
     */
    public Integer getCloudResponseMaxContentLength() {
        return cloudResponseMaxContentLength;
    }

    /**
     * Merge with another {@code ForwarderSettings} object with the provided settings taking precedence.
     *
     * @param settings the provided {@code ForwarderSettings}
     * @return {@code ForwarderSettings} that represents the merged settings
     */
    ForwarderSettings merge(ForwarderSettings settings) {
        // Raw getters are used where a plain getter adds a default or strips the host. Example:
        // env sets port 9000 and system properties set none. The default from getForwarderPort
        // would override 9000; the null from the raw getter keeps it.
        return new ForwarderSettings(
                mergeValue(forwarderPort, settings.getRawForwarderPort()),
                mergeValue(forwarderAccessKey, settings.getForwarderAccessKey()),
                mergeValue(forwarderDomainNames, settings.getForwarderDomainNames()),
                mergeValue(forwarderKeystore, settings.getForwarderKeystore()),
                mergeValue(forwarderKeystorePwd, settings.getRawForwarderKeystorePwd()),
                mergeValue(icHost, settings.getRawIcHost()),
                mergeValue(logLevel, settings.getLogLevel()),
                mergeValue(forwarderStateReport, settings.getForwarderStateReport()),
                mergeValue(forwarderStateCheckPeriod, settings.getForwarderStateCheckPeriod()),
                mergeValue(cloudConnectionPoolSize, settings.getCloudConnectionPoolSize()),
                mergeValue(cloudResponseMaxContentLength, settings.getCloudResponseMaxContentLength())
        );
    }

    /**
     * A provided null keeps the current value. Any non-null value wins, including an empty set or
     * an empty string.
     */
    private <T> T mergeValue(T currentVal, T providedVal) {
        return providedVal == null ? currentVal : providedVal;
    }
}
