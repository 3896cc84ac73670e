/*
 * Java agent entry point: premain checks access to java.management, refuses a second start,
 * obtains an optional JDK accessor backed by a jar extracted from the agent's resources, and drops
 * a deprecated accessor argument before creating the single instance and calling init. init parses
 * options through AgentBase, builds the message queue service and a chain of first-call and
 * class-load transformers, then calls finishInit and only afterwards registers the transformer.
 * The overridden AgentBase hooks share the delay state: startupSpecific0 waits on
 * agentDelayInitiationLock, and teardownSpecific1 sets the shutdown flag and notifies that lock to
 * end the wait early.
 */
package com.lanmeno.crs.javaagent.client;

import com.lanmeno.crs.javaagent.client.agent.ChainContext;
import com.lanmeno.crs.javaagent.client.agent.ChainTransformer;
import com.lanmeno.crs.javaagent.client.agent.MainMethodDetection;
import com.lanmeno.crs.javaagent.client.agent.MainMethodDetectionInterface;
import com.lanmeno.crs.javaagent.client.classLoad.ClassLoadReportingTransformer;
import com.lanmeno.crs.javaagent.client.firstCall.FirstCallReportingTransformer;
import com.lanmeno.crs.javaagent.client.service.JarLoadReporter;
import com.lanmeno.crs.javaagent.client.service.JarLoadReporterInterface;
import com.lanmeno.crs.javaagent.client.service.MessageQueueService;
import com.lanmeno.crs.javaagent.jar.ZipTools;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

public final class Agent002 extends AgentBase {

    /**
     * Only the argument form is checked; the warning prints the prefix without its trailing "=",
     * that is "accessor".
     */
    private static final String accessorArgumentPrefix = "accessor=";
    /**
     * A relative resource name, so getResourceAsStream resolves it inside this class's package.
     */
    private static final String BUNDLED_ACCESSOR_NAME = "accessor-jar";
    private final Instrumentation instrumentation;
    private final JDKAccessor jdkAccessor;
    private JarLoadReporterInterface jarLoadReporter;
    private MainMethodDetectionInterface mainMethodDetector;
    private MessageQueueService messageQueueService;
    /**
     * Set in premain before init runs, so even a failed init blocks any later premain call.
     */
    private static Agent002 instance;
    /**
     * Milliseconds read from Options in init; zero or less means startup does not wait.
     */
    private long delayInitiation;
    private final Object agentDelayInitiationLock = new Object();

    /**
     * For premain initialization.
     */
    private Agent002(Instrumentation inst, JDKAccessor jdkAccessor) {
        instrumentation = inst;
        this.jdkAccessor = jdkAccessor;
    }

    @Override
    public String agentType() {
        return "java";
    }

    public static void premain(String args, Instrumentation inst) {
        // Without java.management access, only a message on stdout is printed and nothing is
        // installed.
        if (!hasAccess()) {
            String limitedAccessErrorMsg = "Unable to initialize Azul IC Agent: not enough permissions - check access " +
                    "to the java.management module and see the documentation for details.";
            System.out.println(limitedAccessErrorMsg);
            return;
        }

        Logger logger = Logger.getLogger(Agent002.class);

        // Stays null when the accessor lookup fails; startupSpecific0 then keeps the generic zip
        // access method.
        JDKAccessor jdkAccessor = null;
        try {
            if (instance != null) {
                logger.warning("Azul IC Agent already initialized.");
                return;
            }
            try {
                jdkAccessor = JDKAccessFactory.getAccessor(inst, Agent002::prepareAccessorJar);
            } catch (RuntimeException e) {
                System.err.println("WARNING: [CRS agent] failed to get accessor: " + e.getMessage());
                // The prefix cut to 16 chars is "com.lanmeno.crs.", so the property read is
                // "com.lanmeno.crs.force.trace.logging"; only "true" adds the stack trace.
                if (Boolean.parseBoolean(System.getProperty("com.lanmeno.crs.javaagent.".substring(0, 16) +
                                                                    "force.trace.logging", "false"))) {
                    e.printStackTrace(System.err);
                }
                System.err.println("WARNING: [CRS agent] continues without JDK Accessor.");
            }

            // For "accessor=x,foo=1" the comma is at index 10, so args becomes "foo=1"; for
            // "accessor=x" there is no comma and args becomes "".
            if (args != null && args.startsWith(accessorArgumentPrefix)) {
                int comma = args.indexOf(',');
                args = (comma > 0) ? args.substring(comma + 1) : "";
                System.err.println("WARNING: \"" + accessorArgumentPrefix.substring(0, accessorArgumentPrefix.length() - 1)
                        + "\" parameter is deprecated and it has no effect anymore.");
            }
        } catch (Throwable th) {
            System.err.println("ERROR: [CRS agent] failed to initialize JDKAccessor: " + th.getMessage());
        }

        try {
            instance = new Agent002(inst, jdkAccessor);
            instance.init(args);
        } catch (Throwable th) {
            logger.error("%s", th.getMessage());
            logger.error("Failed to initialize agent with: %s", th);
            logger.debug("cause: %s", th);
        }
    }

    private static String prepareAccessorJar() {
        // The stream is closed by try-with-resources; a missing resource yields null and an
        // exception.
        try (InputStream source = Agent002.class.getResourceAsStream(BUNDLED_ACCESSOR_NAME)) {
            if (source == null) {
                throw new RuntimeException("Cannot find the accessor in a-agent.jar!");
            }
            // The bundled bytes are copied over the new temp file, which deleteOnExit removes when
            // the JVM exits normally, and its path string is returned to the factory.
            Path tmpAccessorJarName = FileUtils.createTempFile("tmp_", ".jar");
            Files.copy(source, tmpAccessorJarName, StandardCopyOption.REPLACE_EXISTING);
            tmpAccessorJarName.toFile().deleteOnExit();
            return tmpAccessorJarName.toString();
        } catch (IOException e) {
            throw new RuntimeException("Can not create accessor.jar in temporary folder.", e);
        }
    }

    private static boolean hasAccess() {
        try {
            // Any Throwable from this call counts as no access, not just security errors.
            ManagementFactory.getRuntimeMXBean();
        } catch (Throwable e) {
            System.out.println("[Azul IC Agent] An exception occurred while checking the access to module java.management: " +
                                       e.getMessage());
            return false;
        }

        return true;
    }

    void init(String args) {
        // Set before super.init parses args.
        Options.mode.set("on", Options.Origin.ERGONOMIC);
        super.init(args, this::isSupportedOption);
        // Option handling that failed ended super.init silently: the agent stays off.
        if (referenceFactory == null) return;

        // Stays null if building the queue service or the chain throws; finishInit still runs, but
        // no transformer is registered.
        ChainTransformer transformer = null;
        try {
            Version version = new Version();
            logger.info("%s %s (%s) started with args='%s' and %s accessor.",
                        AGENT_NAME, version.clientVersion(), version.clientRevision(),
                        args, jdkAccessor == null ? "disabled" : "enabled");

            messageQueueService = MessageQueueService.builder()
                .withReferenceFactory(referenceFactory)
                .withNotifyJarLoad(Options.notifyJarLoad.isYes())
                .withNotifyClassLoad(Options.notifyClassLoad.isYes())
                .withNotifyFirstCall(Options.notifyFirstCall.isYes())
                .build();

            // Both reporting transformers feed the same messageQueueService, which
            // startupSpecific2 later wires to the monitors.
            transformer = ChainTransformer.getInstance(ChainContext.contextFactory(instrumentation),
                                                       FirstCallReportingTransformer.getInstance(messageQueueService),
                                                       ClassLoadReportingTransformer.getInstance(messageQueueService));
        } catch(Exception e) {
            logger.error("Failed to initialize: %s", e);
        }
        delayInitiation = Options.delayInitiation.getLong();

        // Runs before addTransformer, so no class is transformed until this returns.
        finishInit(jdkAccessor);

        if (transformer != null) {
            transformer.warmUp();
            instrumentation.addTransformer(transformer);
        }
    }

    @Override
    public boolean isSupportedOption(Options option) {
        // Returns false for these three options and true for every other; super.init receives this
        // as its filter.
        switch(option) {
            case forceSyncTimeout:
            case lifetimejfr:
            case sendJVMLogs:
                return false;
        }
        return true;
    }

    private boolean delayInitiation() {
        try {
            synchronized(agentDelayInitiationLock) {
                // With delayInitiation 5000 this waits up to 5 s, or less if teardownSpecific1
                // notifies; a notify still returns true, and only an interrupt returns false.
                if (delayInitiation > 0L && !Client.isVMShutdownInitiated()) {
                    agentDelayInitiationLock.wait(delayInitiation);
                }
            }
        } catch (InterruptedException ex) {
            logger.info(  "Received interrupt for delay of initiation, shutdown has been started.");
            return false;
        }

        return true;
    }

    @Override
    boolean startupSpecific0() {
        // Returning false reports that startup stopped because shutdown interrupted the delay.
        if (!delayInitiation()) {
            return false;
        }

        if (jdkAccessor == null) {
            logger.debug("no access to protected JDK functionality. using generic zip central directory access method");
        } else {
            logger.debug("obtained access to protected JDK functionality. using %s zip central directory access method",
                         jdkAccessor.supportsGetZipCentralDirectory() ? "optimized" : "generic");
            // ZipTools gets the accessor only after the delay has passed.
            ZipTools.setJdkAccessor(jdkAccessor);
        }

        return true;
    }

    @Override
    void startupSpecific2() throws IOException {
        jarLoadReporter = new JarLoadReporter(jarLoadService);
        mainMethodDetector = new MainMethodDetection(eventConsumer);

        // Null when init failed to build it, in which case no queue is started.
        if (messageQueueService != null) {
            messageQueueService.init(firstCallMonitor, classLoadMonitor, jarLoadReporter, mainMethodDetector);
            messageQueueService.start();
        }
    }

    @Override
    void teardownSpecific1(Utils.Deadline deadline) throws InterruptedException {
        // The flag is set and the notify sent under the lock, so a thread already waiting wakes
        // up, and one not yet waiting sees the flag and skips the wait.
        synchronized(agentDelayInitiationLock) {
            Client.setVMShutdownInitiated(deadline);
            agentDelayInitiationLock.notify();
        }
    }

    @Override
    void teardownSpecific2(Utils.Deadline deadline) {
        logger.debug("drain load class event queue");
        // The queue is drained within the given deadline.
        stopServices(deadline, messageQueueService);
    }

    @Override
    void terminateBecauseOOMSpecific() {
        try {
            // A zero deadline ends any startup delay at once; exceptions are ignored so
            // terminateServices still runs.
            teardownSpecific1(Utils.Deadline.in(0, TimeUnit.MILLISECONDS));
        } catch (Exception ignored) {

        }

        terminateServices(messageQueueService);
    }
}
