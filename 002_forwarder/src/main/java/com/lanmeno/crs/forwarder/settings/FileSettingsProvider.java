/*
 * Reads forwarder settings from a .properties file whose path is given at construction, looking up
 * each Setting by its file key. The file is checked for readability and extension, then loaded
 * once, so later edits to the file are not seen.
 */
package com.lanmeno.crs.forwarder.settings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

/**
 * Used to obtain settings from the properties file.
 */
public class FileSettingsProvider extends SettingsProvider {

    private final Properties settingProps;

    public FileSettingsProvider(String settingsFile) {
        Path file = Paths.get(settingsFile);
        SettingsValidator.ensureReadable("Forwarder Settings", file);
        SettingsValidator.ensureExtension(file, "properties");
        this.settingProps = loadProperties(file);
    }

    @Override
    protected String getValue(Setting setting) {
        // Returns null when the key is absent from the file.
        return settingProps.getProperty(setting.getFilePropName());
    }

    private Properties loadProperties(Path file) {
        try (InputStream is = Files.newInputStream(file, StandardOpenOption.READ)) {
            Properties properties = new Properties();
            properties.load(is);
            return properties;
        } catch (IOException e) {
            // An I/O failure while loading is rethrown unchecked, so construction fails instead of
            // yielding a provider with no values.
            throw new RuntimeException(
                    "Error occurred while reading properties file " + file, e
            );
        }
    }
}
