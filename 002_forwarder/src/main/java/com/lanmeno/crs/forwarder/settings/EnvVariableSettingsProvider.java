package com.lanmeno.crs.forwarder.settings;

/**
 * Used to obtain settings from the environment variables.
 */
public class EnvVariableSettingsProvider extends SettingsProvider {

    /**
     * An undefined variable yields null, which the merge treats as not set.
     */
    @Override
    protected String getValue(Setting setting) {
        return System.getenv(setting.getEnvPropName());
    }
}
