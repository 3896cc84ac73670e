package com.lanmeno.crs.forwarder.system;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Provides the forwarder version based on
 * version.properties file lying on the classpath.
 */
public class ForwarderVersionProvider {

    private static final String PROPERTIES_FORWARDER_VERSION = "/version.properties";
    /**
     * Loaded once when the class is initialised. A read failure is thrown from the static
     * initialiser, so the first use of this class fails.
     */
    private static final Properties versionProperties = loadForwarderVersion();

    private static Properties loadForwarderVersion() {
        try (InputStream resource = ForwarderVersionProvider.class.getResourceAsStream(PROPERTIES_FORWARDER_VERSION))  {
            Properties properties = new Properties();
            properties.load(resource);
            return properties;
        } catch (IOException e) {
            throw new RuntimeException("Error occurred while reading properties file " + PROPERTIES_FORWARDER_VERSION, e);
        }
    }

    /**
     * Gets version of the forwarder from version.properties.
     * @return version of the forwarder
     */
    public static String getForwarderVersion() {
        return versionProperties.getProperty("forwarder.version");
    }

    /**
     * Gets revision of the forwarder from version.properties.
     * @return revision of the forwarder
     */
    public static String getForwarderRevision() {
        return versionProperties.getProperty("forwarder.revision");
    }

    /**
     * Gets full version (version+revision) of the forwarder from version.properties.
     * @return full version of the forwarder
     */
    public static String getFullForwarderVersion() {
        // Example: version "1.4.0" and revision "abc123" give "1.4.0+abc123". A missing key is
        // formatted as "null".
        return String.format("%s+%s", getForwarderVersion(), getForwarderRevision());
    }
}
