/*
 * Reads /forwarder.properties from the classpath once, when the class initializes, and offers
 * typed static getters for its values. Every lookup goes through the Properties.getProperty
 * override, which throws NullPointerException with the key as its message when a key is absent.
 * The defaulting overload always throws, so no property can be read with a fallback. Malformed
 * numbers surface as NumberFormatException.
 */
package com.lanmeno.crs.forwarder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * General configuration settings for the Forwarder
 */
public class ForwarderConfig {

    private static final String PROPS_FILE = "/forwarder.properties";
    /**
     * Created eagerly during class initialization, so a load failure shows up as an error on the
     * first use of any getter. If the resource is missing, getResourceAsStream gives null and
     * Properties.load(null) throws NullPointerException, which the IOException handler does not
     * wrap.
     */
    private static final ForwarderConfig instance = new ForwarderConfig();

    private final Properties forwarderProperties;

    private ForwarderConfig() {
        forwarderProperties = loadProperties();
    }

    public static Integer getInteger(String propertyName) {
        return instance.forwarderProperties.getInteger(propertyName);
    }

    public static Long getLong(String propertyName) {
        return instance.forwarderProperties.getLong(propertyName);
    }

    public static Double getDouble(String propertyName) {
        return instance.forwarderProperties.getDouble(propertyName);
    }

    public static List<String> getList(String propertyName) {
        return getList(propertyName, String.class);
    }

    /**
     * Returns the specified property parsed as a list of comma separated values
     * converted to the given type (Supports: String, Integer, Long and Double)
     */
    @SuppressWarnings("unchecked")
    public static <ItemT> List<ItemT> getList(String propertyName, Class<ItemT> itemType) {
        // Example: the value "1, 2 ,3" with Integer.class splits to ["1","2","3"] and gives [1, 2,
        // 3]. Each branch returns the type that itemType names, so the unchecked cast holds; an
        // unsupported type fails only when an item is converted. An empty value gives [""] for
        // String and NumberFormatException for the numeric types.
        return Arrays.stream(ForwarderConfig.getStringArray(propertyName))
                .map(item -> {
                    item = item.trim();
                    if (String.class.equals(itemType)) {
                        return item;
                    }
                    if (Integer.class.equals(itemType)) {
                        return Integer.valueOf(item);
                    }
                    if (Long.class.equals(itemType)) {
                        return Long.valueOf(item);
                    }
                    if (Double.class.equals(itemType)) {
                        return Double.valueOf(item);
                    }
                    throw new IllegalArgumentException("Unsupported item type provided: " + itemType);
                })
                .map(item -> (ItemT) item)
                .collect(Collectors.toList());
    }

    private static String[] getStringArray(String propertyName) {
        String property = getString(propertyName);
        // The regex removes whitespace around each comma; whitespace at the ends of the whole
        // value stays and is trimmed per item in getList.
        return property.split("\\s*,\\s*");
    }

    public static String getString(String propertyName) {
        return instance.forwarderProperties.getProperty(propertyName);
    }

    private Properties loadProperties() {
        try (InputStream resource = getClass().getResourceAsStream(PROPS_FILE)) {
            Properties properties = new Properties();
            properties.load(resource);
            return properties;
        } catch (IOException e) {
            throw new RuntimeException("Error occurred while reading properties file " + PROPS_FILE, e);
        }
    }

    /**
     * Nested so that the outer class can call its private typed getters; each of them parses the
     * checked value of getProperty.
     */
    private static class Properties extends java.util.Properties {

        private Integer getInteger(String propertyName) {
            String property = getProperty(propertyName);
            return Integer.valueOf(property);
        }

        private Long getLong(String propertyName) {
            String property = getProperty(propertyName);
            return Long.valueOf(property);
        }

        private Double getDouble(String propertyName) {
            String property = getProperty(propertyName);
            return Double.valueOf(property);
        }

        @Override
        public String getProperty(String key) {
            String property = super.getProperty(key);
            Objects.requireNonNull(property, key);
            return property;
        }

        @Override
        public String getProperty(String key, String defaultValue) {
            // Overridden so that a caller cannot get round the required-property check by passing
            // a default.
            throw new IllegalStateException("The forwarder configuration property cannot be absent, i.e. equals to null: property=" + key);
        }
    }
}
