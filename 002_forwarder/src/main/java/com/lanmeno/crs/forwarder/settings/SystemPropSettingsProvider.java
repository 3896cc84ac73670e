package com.lanmeno.crs.forwarder.settings;

/**
 * The implementation of {@code SettingsProvider} which reads settings from the system properties.
 */
public class SystemPropSettingsProvider extends SettingsProvider {

    /**
     * An unset property yields null, which the validator rejects for required settings.
     */
    @Override
    protected String getValue(Setting setting) {
        return System.getProperty(setting.getSystemPropName());
    }

}
