/*
 * Reads the agent's tunable settings from JVM system properties once, while the class initializes,
 * into public static final fields. Each field calls one of three getters with a short key. The
 * string getter prepends a fixed prefix, records the full name in a shared ordered set, and falls
 * back to the given default when the property is absent or reading it is denied; the boolean and
 * int getters parse its result. Because static initializers run in textual order, the prefix and
 * the set must be declared before the first reading field, and a later default may reuse an
 * earlier field's final value. dump later walks the recorded names and reports those actually set.
 */
package com.lanmeno.crs.javaagent.client;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * All values are computed once during class initialization and never change afterwards, so an
 * override must be set as a system property before the class is first initialized.
 */
public final class Tweaks {

    /**
     * substring runs at class initialization, not at compile time, so this field is assigned in
     * textual order. If it were declared after a reading field, it would still be null there, and
     * string concatenation would give that key the prefix "null".
     */
    private static final String PACKAGE_PREFIX = "com.lanmeno.crs.javaagent.".substring(0, 16); /* "com.lanmeno.crs." */

    /**
     * The full names of the properties read so far; it must come before every field that reads
     * one.
     */
    private static final Set<String> propertyNames = new LinkedHashSet<>();


    // --- JAR load specific

    // - debug
    
    public static final boolean DEBUG_JARLOAD = getBooleanProperty("jarload.debug", false);
    public static final boolean TRACE_CD_CONTENT = getBooleanProperty("jarload.debug.traceCDContent", false);

    // - emitting
    
    public static final boolean jarLoadByClassLoad = getBooleanProperty("jarload.jarLoadByClassLoad", true);
    
    // - enabling
    
    public static final boolean sendCentralDirectoryHash          = getBooleanProperty("jarload.sendCentralDirectoryHashOnRequest",        true);
    public static final boolean sendJarEntriesHashes              = getBooleanProperty("jarload.sendJarEntriesHashesOnRequest",            true);
    public static final boolean sendJarEntriesShadedHashes        = getBooleanProperty("jarload.sendJarEntriesShadedHashesOnRequest",      true);
    public static final boolean recursiveJarDiscovery             = getBooleanProperty("jarload.recursiveJarDiscoveryOnRequest",           true);
    public static final boolean proactiveJarDiscovery             = getBooleanProperty("jarload.proactiveRecursiveJarDiscoveryOnJarLoad",  false);
    public static final boolean nonBlockingJarDiscovery           = getBooleanProperty("jarload.nonBlockingJarDiscovery",                  false);
    public static final boolean postponeExitUntilNoUnconfirmedJars= getBooleanProperty("jarload.debug.postponeExitUntilNoUnconfirmedJars", false);
    /**
     * Read before tempfilesTimeToLive and the task-queue postpone timeout, whose defaults copy
     * whatever value this field finally holds.
     */
    public static final int     jarLoadedEventPreparingTimeout    = getIntProperty    ("jarload.jarLoadedEventPreparingTimeout",           1800000); // 0.5 hour
    /**
     * With -Dcom.lanmeno.crs.jarload.jarLoadedEventPreparingTimeout=60000 and no setting of its
     * own, this field is 60000 as well; with neither property set, both are 1800000.
     */
    public static final int     tempfilesTimeToLive               = getIntProperty    ("jarload.tempfilesTimeToLive",                      jarLoadedEventPreparingTimeout);

    public static final boolean forceFullJarLoadedEvents          = getBooleanProperty("jarload.forceFullJarLoadedEvents", false); 
    public static final boolean enableJarsFromClassLoaders        = getBooleanProperty("jarload.enableFromClassLoaders",   true);


    public static final boolean ENABLE_NOTIFY_JAR_LOAD_BY_CLASSLOAD = getBooleanProperty("jarload.enableNotifyByClassLoad",        true);
    public static final boolean ENABLE_NOTIFY_JAR_LOAD_CALLBACK   = getBooleanProperty("jarload.enableNotifyCallback",             true);
    public static final boolean ENABLE_NOTIFY_JAR_LOAD_CLASS_PATH = getBooleanProperty("jarload.enableNotifyClassPath",            true);
    public static final boolean WAIT_ALL_JAR_REQUESTS             = getBooleanProperty("jarload.waitAllJarRequests",               false);
    public static final boolean keepNestedToParentOrderOnForceFull= getBooleanProperty("jarload.keepNestedToParentOrderOnForceFull", false);
    public static final boolean requestFullJarLoadedEvents        = getBooleanProperty("jarload.requestFullJarLoadedEvents",       false);
    public static final boolean sendClassMethods                  = getBooleanProperty("jarload.sendClassMethods",                 false);


    // - configuration (case-specific)

    /* data provider */
    public static final int jarCacheSize                          = getIntProperty("jarload.dedupSize",                               500); 

    /* task queue */
    public static final int jarLoadMonitorTaskQueueSize           = getIntProperty("jarload.jarLoadMonitorTaskQueueSize",             1000);
    public static final int jarLoadMonitorTaskQueuePostponeLimit  = getIntProperty("jarload.jarLoadMonitorTaskQueuePostponeLimit",    10_000_000);
    /**
     * Defaults to the value finally chosen for jarLoadedEventPreparingTimeout, not to its literal
     * default, so overriding that one key also moves this timeout.
     */
    public static final int jarLoadMonitorTaskQueuePostponeTimeout= getIntProperty("jarload.jarLoadMonitorTaskQueuePostponeTimeout",  jarLoadedEventPreparingTimeout);
    public static final int jarLoadMonitorTaskQueuePollTimeout    = getIntProperty("jarload.jarLoadMonitorTaskQueuePollTimeout",      10);
    public static final int jarLoadMonitorTaskQueueIdleTimeout    = getIntProperty("jarload.jarLoadMonitorTaskQueueIdleTimeout",      5_000);
    /**
     * These keys start with "client." and not "jarload.", so the full name is
     * "com.lanmeno.crs.client.jarload.concurrency".
     */
    public static final int jarLoadMonitorTaskQueueInitialConcurrency = getIntProperty("client.jarload.concurrency",                      1);
    public static final int jarLoadMonitorTaskQueueConcurrencyOnShutdown = getIntProperty("client.jarload.concurrencyOnExit",             8);
    
    /* polling */
    public static final long HEARTBEAT_SLEEP                      = getIntProperty("jarload.pollingBackendSleepOnShutdown",           2000);
    public static final long YIELD_SLEEP                          = getIntProperty("jarload.yieldSleepOnShutdown",                   10);
    public static final long LAST_HEARTBEAT_BEFORE_DEADLINE       = getIntProperty("jarload.moreOfternPollingsForLastMS",            1000);

    // - configuration (generic)

    public static final int dedupSize = getIntProperty("jarload.dedupSize", 500);

    
    // --- "Event Service"
    
    public static final int     MAX_QUEUE_SIZE                = getIntProperty("eventService.maxQueueSize",    50_000);
    public static final int     MAX_WORKERS                   = getIntProperty("eventService.maxWorkers",      1);
    public static final int     BATCH_SIZE                    = getIntProperty("eventService.batchSize",       1000);
    public static final int     EVENT_MAX_RETRIES             = getIntProperty("eventService.maxRetries",      3);
    public static final long    EVENT_RETRY_SLEEP             = getIntProperty("eventService.retrySleep",      100);
    public static final boolean DEBUG_EVENT_SERVICE           = getBooleanProperty("eventService.debug",       false);


    // -- JAR load

    public static final int DEFAULT_BUFFER_SIZE                         = getIntProperty("jarload.genericProvider.bufferSize", 8192);
    public static final int genericCentralDirectoryMaxChunks            = getIntProperty("jarload.genericProvider.maxBuffers", 128);

    public static final boolean DEBUG_ZIPTOOLS                    = getBooleanProperty("jarload.debug.ziptools", false);


    // -- First method calls

    public static final boolean BYPASS                            = getBooleanProperty("firstCall.bypass", false);
    public static final boolean DEBUG_FIRST_CALLS                 = getBooleanProperty("firstCall.debug", false);
    public static final boolean PRINT_FIRST_METHODS               = getBooleanProperty("firstCall.printFirstMethods", false);
    public static final boolean DUMP_TRANSFORMATION               = getBooleanProperty("firstCall.dumpTransformation", false);
    /**
     * java.io.tmpdir is read here without the prefix and outside getStringProperty, so it is not
     * recorded in propertyNames and dump never lists it. The default path is fixed when the class
     * initializes.
     */
    public static final String  DUMP_TRANSFORMATION_DIRECTORY     = getStringProperty("firstCall.dumpTransformationDirectory",
                                                                        System.getProperty("java.io.tmpdir") + "/crs-transformed");
    /**
     * The adapters tried in turn on each class: CONDY, INDY, MIRROR.
     */
    public static final String  FIRST_CALL_PROCESSING_CHAIN       = getStringProperty("firstCall.processingChain", "CONDY,INDY,MIRROR");


    // -- Safeguards and utilities

    public static final boolean DEBUG_SAFEGUARDS                  = getBooleanProperty("safeguards.debug", false);
    public static final boolean DEBUG_ASYNC_UTILS                 = getBooleanProperty("asyncUtils.debug", false);
    /**
     * Whether the VM_DISCONNECTED event is sent when the agent halts to leave memory to the
     * application.
     */
    public static final boolean VM_DISCONNECT_ALLOWED             = getBooleanProperty("client.vmDisconnectAllowed", true);


    // -- HTTP Client

    public static final boolean PRETTY_PRINT_JSON                           = getBooleanProperty("client.enablePrettyPrint",               false);
    public static final int     MAX_RETRIES                                 = getIntProperty("client.getRuntimeTokenNumberOfRetries",      5);
    public static final long    RETRY_SLEEP                                 = getIntProperty("client.getRuntimeTokenSleepBetweenRetries",  3000);
    public static final long    POLL_TIMEOUT                                = getIntProperty("service.queuePollTimeout",                   50);
    public static final boolean DEBUG_REQUEST_ANY_JSON                      = getBooleanProperty("client.traceTraffic",                    false);
    
    public static final String malformedClassHash = "0000000000000000000000000000000000000000000000000000000000000000";


    /**
     * Gives the full name of each tweak property that is set.
     */
    public static void dump(Consumer<String> propertyNameConsumer) {
        // Iteration follows the LinkedHashSet's insertion order, which is the order the fields
        // were declared. A key read by two fields, such as jarload.dedupSize, is stored and
        // reported only once.
        for (String name : propertyNames) {
            try {
                // Only presence is checked, so a property set to its default value or to an
                // unparsable string is still reported; the value itself is never passed to the
                // consumer.
                if (System.getProperty(name) != null) {
                    propertyNameConsumer.accept(name);
                }
            } catch (SecurityException ignored) {
                // not readable, so not set by the user
            }
        }
    }

    private static boolean getBooleanProperty(final String prop, boolean defaultVal) {
        // Boolean.parseBoolean yields true only for "true" in any letter case, so an override of
        // "1" or "yes" gives false even where the default is true.
        return Boolean.parseBoolean(getStringProperty(prop, Objects.toString(defaultVal)));
    }

    private static int getIntProperty(final String prop, int defaultVal) {
        // A value that is not a decimal int, such as "5s", makes Integer.parseInt throw
        // NumberFormatException while the class initializes, so the default is not used in that
        // case.
        return Integer.parseInt(getStringProperty(prop, Objects.toString(defaultVal)));
    }

    private static String getStringProperty(final String prop, String defaultVal) {
        // The name is recorded before the lookup, so a key whose read is denied is still listed in
        // propertyNames; dump then skips it when the same SecurityException recurs.
        propertyNames.add(PACKAGE_PREFIX + prop);
        try {
            // Each key is looked up under the prefix, e.g. "jarload.debug" is read as
            // "com.lanmeno.crs.jarload.debug".
            return System.getProperty(PACKAGE_PREFIX + prop, defaultVal);
        } catch (SecurityException ex) {
            // A denied lookup is treated exactly like an absent property, so the caller's default
            // is parsed instead.
            return defaultVal; 
        }
    }
}
