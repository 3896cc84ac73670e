/*
 * The properties are loaded once, as the class initializes, and shared by every instance; a
 * missing resource leaves them empty, so both getters then answer "unknown".
 */
package com.lanmeno.crs.javaagent.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The agent's version and revision, from the version.properties that the build writes.
 */
public class Version {

    private static final Properties properties = load();

    private static Properties load() {
        Properties properties = new Properties();
        // A relative name, so it is looked up in this class's own package.
        try (InputStream in = Version.class.getResourceAsStream("version.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException ignored) {
            // unknown version
        }
        return properties;
    }

    public String clientVersion() {
        return properties.getProperty("client.version", "unknown");
    }

    public String clientRevision() {
        return properties.getProperty("client.revision", "unknown");
    }
}
