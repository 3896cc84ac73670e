package com.lanmeno.crs.javaagent.client.filter;

/**
 * The filters of what the agent reports.
 */
public final class FiltersFactory {

    private FiltersFactory() {
    }

    /**
     * Matches the classes whose loading is not reported: the agent's own and the classes it
     * generates.
     */
    public static PrefixFilter getClassLoadFilter() {
        return new PrefixFilter("com/lanmeno/crs/javaagent/", "azul/GENERATED/");
    }
}
