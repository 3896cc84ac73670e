/*
 * Builds key filters for system properties and environment variables from pipe-separated allow and
 * deny lists, which are read from a properties resource loaded once per instance.
 */
package com.lanmeno.crs.javaagent.datafilter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class SensitiveDataFilterFactory {
    private static final String INV_ENV_ALLOW = "inventory.environment.allow";
    private static final String INV_ENV_DENY = "inventory.environment.deny";

    private static final String INV_SYS_PROPS_ALLOW = "inventory.system.properties.allow";
    private static final String INV_SYS_PROPS_DENY = "inventory.system.properties.deny";

    private final Properties props = new Properties();

    public SensitiveDataFilterFactory() {
        final String propertiesFileName = "data-filter.properties";
        // A relative name, resolved against this class's package; a missing resource throws
        // IllegalStateException, which the IOException catch does not handle.
        try (InputStream stream = SensitiveDataFilterFactory.class.getResourceAsStream(propertiesFileName)) {
            if (stream == null) {
                throw new IllegalStateException("File not found: " + propertiesFileName);
            }
            props.load(stream);
        } catch (IOException ex) {
            // On a read error the instance keeps whatever properties were loaded.
            ex.printStackTrace();
        }
    }

    public Predicate<String> createSystemPropertyFilter() {
        return new PropertiesFilter((String) props.get(INV_SYS_PROPS_ALLOW), (String) props.get(INV_SYS_PROPS_DENY));
    }

    public Predicate<String> createEnvironmentFilter() {
        return new PropertiesFilter((String) props.get(INV_ENV_ALLOW), (String) props.get(INV_ENV_DENY));
    }

    private static class PropertiesFilter implements Predicate<String> {
        private final Set<String> allow;
        private final Set<String> deny;

        private PropertiesFilter(String allow, String deny) {
            // Entries are trimmed; an empty value yields a set holding only the empty string.
            this.allow = Arrays.stream(allow.split("\\|")).map(String::trim).collect(Collectors.toSet());
            this.deny = Arrays.stream(deny.split("\\|")).map(String::trim).collect(Collectors.toSet());
        }

        @Override
        public boolean test(String key) {
            // Exact match: with allow "PATH | HOME" and deny "HOME", PATH passes while HOME and
            // USER fail.
            return allow.contains(key) && !deny.contains(key);
        }
    }
}
