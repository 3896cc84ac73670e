package com.lanmeno.crs.javaagent.client.filter;

/**
 * Matches class names (internal form) that start with one of its prefixes.
 */
public class PrefixFilter {

    private final String[] prefixes;

    public PrefixFilter(String... prefixes) {
        this.prefixes = prefixes;
    }

    public boolean match(String className) {
        for (String prefix : prefixes) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
