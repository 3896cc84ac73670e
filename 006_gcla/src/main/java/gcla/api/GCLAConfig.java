package gcla.api;

import java.nio.file.Path;

/**
 * Where the analyser keeps its files, and its switches: system properties {@code gcla.configDir}
 * (default {@code ~/.gcla}) and {@code gcla.<NAME>} for a switch (default on).
 */
public final class GCLAConfig {

    private GCLAConfig() {
    }

    public static Path getConfigDir() {
        return Path.of(System.getProperty("gcla.configDir", Path.of(System.getProperty("user.home"), ".gcla").toString()));
    }

    /**
     * Whether a switch such as DRAW_EVENT_PHASES or USE_GC_TYPE_SPECIFIC_SHAPES is on.
     */
    public static boolean isActive(String name) {
        return Boolean.parseBoolean(System.getProperty("gcla." + name, "true"));
    }
}
