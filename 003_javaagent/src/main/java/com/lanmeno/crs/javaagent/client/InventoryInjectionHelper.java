/*
 * Holds a process-wide tag string and the fixed JSON text that wraps an event batch with metadata
 * carrying that tag; init must run before getInstance.
 */
package com.lanmeno.crs.javaagent.client;

public class InventoryInjectionHelper {

    private static volatile InventoryInjectionHelper instance = null;

    private final String crsTags;
    private final String batchPrefix;
    private final String batchSuffix;

    private InventoryInjectionHelper(String appEnvTag) {
        this.crsTags = appEnvTag != null ? appEnvTag : "";
        // For a batch array A, prefix + A + suffix reads {"metadata":{"AppEnv":<serialized
        // tag>},"metrics":{},"batch":A}, and a null tag is serialized as an empty string.
        this.batchPrefix = String.format("{\"metadata\":{\"AppEnv\":%s},\"metrics\":{},\"batch\":",
                Utils.serializer.serialize(crsTags));
        this.batchSuffix = "}";
    }

    public static void init(String appEnvTag) {
        // Only the first call creates the instance, so later calls keep the first tag.
        if (instance == null) instance = new InventoryInjectionHelper(appEnvTag);
    }

    public static InventoryInjectionHelper getInstance() {
        if (instance == null) {
            throw new IllegalStateException("InventoryInjectionHelper is not initialized yet.");
        }

        return instance;
    }

    public String getCrsTags() {
        return crsTags;
    }

    public String getBatchPrefix() {
        return batchPrefix;
    }

    public String getBatchSuffix() {
        return batchSuffix;
    }
}
