package com.lanmeno.crs.javaagent.client.featureflags;

/**
 * Which kinds of reports the agent sends, as its options set them at start.
 */
public final class FeatureFlagsConfiguration {

    private static volatile boolean notifyJarLoad;
    private static volatile boolean notifyClassLoad;
    private static volatile boolean notifyFirstCall;
    private static volatile boolean sendClassMethods;

    private FeatureFlagsConfiguration() {
    }

    public static void initialize(boolean notifyJarLoad, boolean notifyClassLoad, boolean notifyFirstCall, boolean sendClassMethods) {
        FeatureFlagsConfiguration.notifyJarLoad = notifyJarLoad;
        FeatureFlagsConfiguration.notifyClassLoad = notifyClassLoad;
        FeatureFlagsConfiguration.notifyFirstCall = notifyFirstCall;
        FeatureFlagsConfiguration.sendClassMethods = sendClassMethods;
    }

    public static boolean notifyJarLoaded() {
        return notifyJarLoad;
    }

    public static boolean notifyClassLoad() {
        return notifyClassLoad;
    }

    public static boolean notifyFirstCall() {
        return notifyFirstCall;
    }

    public static boolean notifyClassMethods() {
        return sendClassMethods;
    }
}
