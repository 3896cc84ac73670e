/*
 * Builds one ForwarderSettings from environment variables, an optional properties file named by
 * the forwarderSettings system property, and system properties, in that order of rising priority.
 */
package com.lanmeno.crs.forwarder.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the settings from the different prioritized sources.
 */
public class GeneralSettingsProvider extends SettingsProvider {

    private static final String SETTINGS_FILE_PROP = "forwarderSettings";

    private final List<SettingsProvider> prioritizedProviders = new ArrayList<>();

    public GeneralSettingsProvider() {
        // Order matters: settings from providers added later override those added earlier.
        prioritizedProviders.add(new EnvVariableSettingsProvider());

        String settingsFile = System.getProperty(SETTINGS_FILE_PROP);
        if (settingsFile != null) {
            prioritizedProviders.add(new FileSettingsProvider(settingsFile));
        }

        prioritizedProviders.add(new SystemPropSettingsProvider());
    }

    @Override
    protected ForwarderSettings buildSettings() {
        ForwarderSettings settings = null;
        for (SettingsProvider provider : prioritizedProviders) {
            // Non-null values from a later provider replace earlier ones. For example,
            // FORWARDER_PORT=8443 in the environment is overridden if the system-property provider
            // yields 9443, while a value set only in the environment survives.
            settings = settings == null ? provider.buildSettings() : settings.merge(provider.buildSettings());
        }
        return settings;
    }
}
