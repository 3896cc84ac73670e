/*
 * Lists each configurable forwarder setting with the three keys it is looked up by: an environment
 * variable name, a system property name and a properties-file key. Each provider uses the key that
 * matches its source. For example, the port is read as FORWARDER_PORT from the environment, but as
 * forwarder.port from the file.
 */
package com.lanmeno.crs.forwarder.settings;

import java.util.Objects;

// The list of configured settings
enum Setting {

    IC_HOST("IC_HOST", "icHost", "ic.host"),
    FORWARDER_ACCESS_KEY("FORWARDER_ACCESS_KEY", "forwarderAccessKey", "forwarder.access.key"),
    FORWARDER_DOMAIN_NAMES("FORWARDER_DOMAIN_NAMES", "forwarderDomainNames", "forwarder.domain.names"),
    /**
     * The constant name differs from its lookup keys: the environment variable is
     * FORWARDER_KEYSTORE_PATH, not FORWARDER_KEYSTORE.
     */
    FORWARDER_KEYSTORE("FORWARDER_KEYSTORE_PATH", "forwarderKeystorePath", "forwarder.keystore.path"),
    FORWARDER_KEYSTORE_PASSWORD("FORWARDER_KEYSTORE_PASSWORD", "forwarderKeystorePassword", "forwarder.keystore.password"),
    FORWARDER_PORT("FORWARDER_PORT", "forwarderPort", "forwarder.port"),
    LOG_LEVEL("LOG_LEVEL", "logLevel", "log.level"),
    /**
     * Like the keystore entry, the environment key adds _PATH to the constant name.
     */
    FORWARDER_STATE_REPORT("FORWARDER_STATE_REPORT_PATH", "forwarderStateReportPath", "forwarder.state.reportPath"),
    FORWARDER_STATE_CHECK_PERIOD("FORWARDER_STATE_CHECK_PERIOD", "forwarderStateCheckPeriod", "forwarder.state.checkPeriod"),
    CLOUD_CONNECTION_POOL_SIZE("CLOUD_CONNECTION_POOL_SIZE", "cloudConnectionPoolSize", "cloud.connection.poolSize"),
    CLOUD_RESPONSE_MAX_CONTENT_LENGTH("CLOUD_RESPONSE_MAX_CONTENT_LENGTH", "cloudResponseMaxContentLength", "cloud.response.maxContentLength");

    private final String envPropName;
    private final String systemPropName;
    private final String filePropName;

    /**
     * A null key throws at enum class initialization, so every constant always carries all three
     * names.
     */
    Setting(String envPropName, String systemPropName, String filePropName) {
        this.envPropName = Objects.requireNonNull(envPropName, "envPropName");
        this.systemPropName = Objects.requireNonNull(systemPropName, "systemPropName");
        this.filePropName = Objects.requireNonNull(filePropName, "filePropName");
    }

    public String getEnvPropName() {
        return envPropName;
    }

    public String getSystemPropName() {
        return systemPropName;
    }

    public String getFilePropName() {
        return filePropName;
    }
}
