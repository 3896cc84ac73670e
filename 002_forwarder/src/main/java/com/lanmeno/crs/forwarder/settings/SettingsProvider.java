package com.lanmeno.crs.forwarder.settings;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Abstract settings provider.
 */
public abstract class SettingsProvider {

    /**
     * Commas with any whitespace around them. Whitespace before the first value and after the last
     * value is not consumed by the split, so it is trimmed separately below.
     */
    private static final String VALUES_DELIMITER = "\\s*,\\s*";

    /**
     * Builds {@code ForwarderSettings} from the settings source.
     * Ensures that all settings are valid (best effort).
     *
     * @return the built {@code ForwarderSettings} of this provider
     * @throws IllegalArgumentException if at least one provided setting is not valid
     */
    public ForwarderSettings getForwarderSettings() {
        // Build first, then validate, so callers never receive settings that failed validation.
        ForwarderSettings settings = buildSettings();
        SettingsValidator.ensureValid(settings);
        return settings;
    }

    /**
     * Composes settings entity from provided values
     *
     * @return the built {@code ForwarderSettings} of this provider
     */
    protected ForwarderSettings buildSettings() {
        return new ForwarderSettings(
                getValue(Setting.FORWARDER_PORT),
                getValue(Setting.FORWARDER_ACCESS_KEY),
                toSet(getValue(Setting.FORWARDER_DOMAIN_NAMES)),
                getValue(Setting.FORWARDER_KEYSTORE),
                getValue(Setting.FORWARDER_KEYSTORE_PASSWORD),
                getValue(Setting.IC_HOST),
                getValue(Setting.LOG_LEVEL),
                getValue(Setting.FORWARDER_STATE_REPORT),
                getValue(Setting.FORWARDER_STATE_CHECK_PERIOD),
                getValue(Setting.CLOUD_CONNECTION_POOL_SIZE),
                getValue(Setting.CLOUD_RESPONSE_MAX_CONTENT_LENGTH));
    }

    /**
     * Null stays null so the validator can report the missing setting. Example: " a , b,c ,a"
     * splits into [" a", "b", "c", "a"], which becomes [a, b, c] with order kept and the duplicate
     * dropped.
     */
    private Set<String> toSet(String value) {
        if (value == null) {
            return null;
        }
        String[] values = value.split(VALUES_DELIMITER);
        values[0] = values[0].trim();
        values[values.length - 1] = values[values.length - 1].trim();
        return new LinkedHashSet<>(Arrays.asList(values));
    }

    /**
     * Gets a settings value depending on the provider implementation
     *
     * @param setting setting to get the value for
     * @return the setting value (as a string)
     */
    protected String getValue(Setting setting) {
        // Subclasses must override this; the base class has no settings source.
        throw new IllegalStateException("Method must be overridden");
    }

}
