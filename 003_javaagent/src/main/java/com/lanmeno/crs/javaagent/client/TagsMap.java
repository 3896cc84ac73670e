/*
 * Collects name/value tags into one map from the CRS_TAGS environment variable, a system property
 * and a raw string, parsed in that order, so a later source overwrites an earlier tag of the same
 * name. The Builder picks which sources apply. The constructor parses them and then publishes
 * itself as the static instance that getInstance returns. Each source is a ';'-separated list of
 * name=value pairs. Quote marks are dropped, and names and values are cut down to allowed
 * characters.
 */
package com.lanmeno.crs.javaagent.client;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class TagsMap {
    private static final String ALLOWED_NAME_EXTRA_CHARS = "-_.";
    private static final String ALLOWED_VALUE_EXTRA_CHARS = "-_. :/@";
    /**
     * Takes the first 16 characters, "com.lanmeno.crs.", so the system property read is
     * "com.lanmeno.crs.instance.tags".
     */
    private static final String PACKAGE_PREFIX = "com.lanmeno.crs.javaagent.".substring(0, 16);
    private static final String SYSTEM_PROPERTY_KEY = "instance.tags";
    private static final String OS_ENV_KEY = "CRS_TAGS";
    private static final String APP_ENV_TAG = "AppEnv";
    private final Map<String, String> tags = new HashMap<>();
    private String instanceTags;

    /**
     * Set only at the end of the constructor, so getInstance throws until a build has run. Each
     * later build replaces it.
     */
    public static volatile TagsMap instance = null;

    private TagsMap(Builder builder) {
        if (builder.withOsEnvironment) {
            parseOsEnvironment();
        }
        if (builder.withSystemProperty) {
            parseSystemProperties();
        }
        if (builder.rawString != null) {
            parseRawTags(builder.rawString);
        }

        instance = this;
    }

    private void parseRawTags(String rawValue) {
        if (rawValue == null || rawValue.trim().isEmpty()) {
            return;
        }

        // Ignore all quotation marks and apostrophes so they won't be parsed as a tag value
        rawValue = rawValue.replaceAll("[\\'\"]+", "");

        // Split pairs by ';'
        String[] pairs = rawValue.split(";");

        // Split name and value by '='
        // Special case, "a=b=c" will be parsed as name 'a' with value 'b'
        Arrays.stream(pairs)
                .map(v -> v.split("=", 2))
                .filter(nv -> nv.length == 2) // Need at least two parts: name, value
                .forEach(nv -> parseRawTag(nv[0], nv[1]));
    }

    /**
     * A pair whose name or value reduces to empty is dropped silently. The pair is not stored and
     * no error is raised.
     */
    private void parseRawTag(String name, String value) {
        String n = ignoreInvalidNamePart(name);
        if (n == null || n.isEmpty()) {
            return;
        }
        String v = ignoreInvalidValuePart(value);
        if (v == null || v.isEmpty()) {
            return;
        }
        tags.put(n, v);
    }

    /**
     * Keeps the value up to its first disallowed character, then trims it. For example, "prod#1"
     * gives "prod", while "#x" gives "" and the pair is dropped.
     */
    private String ignoreInvalidValuePart(String value) {
        value = value.replaceAll("[\\'\"]+", ""); // Redundant when called from parseRawTags
        int idx = value.length();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!(Character.isLetterOrDigit(c) || ALLOWED_VALUE_EXTRA_CHARS.indexOf(c) >= 0)) {
                idx = i;
                break;
            }
        }
        return value.substring(0, idx).trim();
    }

    /**
     * Scans from the end and keeps only the last run of allowed characters. Spaces are not allowed
     * in names, so "my env" gives "env".
     */
    private String ignoreInvalidNamePart(String name) {
        // Spaces around the name, as in "env = prod", are not part of it.
        name = name.trim();
        int idx = -1;
        for (int i = name.length() - 1; i >= 0; i--) {
            char c = name.charAt(i);
            if (!(Character.isLetterOrDigit(c) || ALLOWED_NAME_EXTRA_CHARS.indexOf(c) >= 0)) {
                idx = i;
                break;
            }
        }

        String result = name.substring(idx + 1).trim();
        // For example, "env." is rejected here, and the caller then discards the whole pair.
        if (!result.isEmpty() && ALLOWED_NAME_EXTRA_CHARS.indexOf(result.charAt(result.length() - 1)) >= 0) {
            // Name can't end with an extra (non-alphanumeric) char
            return "";
        }

        // Skip leading extra (non-alphanumeric) chars
        for (idx = 0; idx < result.length(); idx++) {
            if (ALLOWED_NAME_EXTRA_CHARS.indexOf(result.charAt(idx)) < 0) {
                break;
            }
        }

        return result.substring(idx);
    }

    private void parseSystemProperties() {
        // Keeps the raw property text, not the parsed tags. It stays null when the property is
        // unset or this source was not selected.
        instanceTags = System.getProperty(PACKAGE_PREFIX + SYSTEM_PROPERTY_KEY);
        if (instanceTags != null) {
            parseRawTags(instanceTags);
        }
    }

    public String getInstanceTags() {
        return instanceTags;
    }

    private void parseOsEnvironment() {
        String crsTags = System.getenv(OS_ENV_KEY);
        if (crsTags != null) {
            parseRawTags(crsTags);
        }
    }

    public static TagsMap getInstance() {
        if (instance == null) {
            throw new RuntimeException("TagsMap is not initialized yet!");
        }
        return instance;
    }

    /**
     * Returns null when no tag named AppEnv was parsed from any source.
     */
    public String getAppEnv() {
        return tags.get(APP_ENV_TAG);
    }

    /**
     * Returns the live internal map, so changes made by callers also show in getAppEnv and
     * toString.
     */
    public Map<String, String> getTags() {
        return tags;
    }

    @Override
    public String toString() {
        if (tags.isEmpty()) {
            return "TagsMap{}";
        }

        // Sorting by name makes the output independent of HashMap iteration order.
        String parsedContent = tags.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(e -> "    " + e.getKey() + " = " + e.getValue())
                .collect(Collectors.joining("\n"));
        return "TagsMap{\n" + parsedContent + "\n}";
    }

    public static class Builder {
        private boolean withSystemProperty = false;
        private boolean withOsEnvironment = false;
        private String rawString = null;

        public Builder withSystemProperty() {
            this.withSystemProperty = true;
            return this;
        }

        public Builder withOsEnvironment() {
            this.withOsEnvironment = true;
            return this;
        }

        /**
         * Package-private, so only code in this package can supply a raw string. It is parsed
         * last, so its tags win over both other sources.
         */
        Builder withRawString(String rawString) {
            this.rawString = rawString;
            return this;
        }

        public TagsMap build() {
            return new TagsMap(this);
        }
    }

}
