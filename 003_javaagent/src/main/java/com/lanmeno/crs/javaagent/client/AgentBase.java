/*
 * Implements the lifecycle shared by every agent variety. init reads and checks options, logs the
 * configuration and builds the reference factory; finishInit then starts the agent at once in "on"
 * mode, or leaves it for mainMethodDetected in "auto" mode. activateAgent runs startupAgent once
 * on a daemon thread, which builds the Client, posts VM start and starts the services. A shutdown
 * hook runs teardownAgent, which spends one delayTermination budget on joining startup, stopping
 * services and posting VM shutdown. The static deadline, the startup thread and its lock, and the
 * service fields are shared between these paths.
 */
package com.lanmeno.crs.javaagent.client;

import com.lanmeno.crs.javaagent.client.Utils.Deadline;
import com.lanmeno.crs.javaagent.client.eventconsumer.VmEventConsumer;
import com.lanmeno.crs.javaagent.client.featureflags.FeatureFlagsConfiguration;
import com.lanmeno.crs.javaagent.client.models.VMEvent;
import com.lanmeno.crs.javaagent.client.safeguards.ReferenceFactory;
import com.lanmeno.crs.javaagent.client.service.CRSLogService;
import com.lanmeno.crs.javaagent.client.service.ClassLoadMonitor;
import com.lanmeno.crs.javaagent.client.service.ClientService;
import com.lanmeno.crs.javaagent.client.service.FirstCallMonitor;
import com.lanmeno.crs.javaagent.client.service.HeartbeatService;
import com.lanmeno.crs.javaagent.client.service.JarLoadService;
import com.lanmeno.crs.javaagent.client.service.MaCSService;
import com.lanmeno.crs.javaagent.runtime.utils.TempFilesFactory;
import com.lanmeno.crs.javaagent.util.logging.Logger;
import com.lanmeno.crs.javaagent.util.logging.LoggingHelper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

import static com.lanmeno.crs.javaagent.client.Utils.currentTimeCount;
import static com.lanmeno.crs.javaagent.client.Utils.currentTimeMillis;
import static com.lanmeno.crs.javaagent.client.Utils.elapsedTimeMillis;
import static com.lanmeno.crs.javaagent.util.logging.Logger.Level.DEBUG;
import static com.lanmeno.crs.javaagent.util.logging.Logger.Level.INFO;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

/**
 * Subclasses supply agentType and terminateBecauseOOMSpecific, and can hook into startup and
 * teardown through the startupSpecific and teardownSpecific methods, which do nothing here.
 */
abstract class AgentBase {

    protected static final String AGENT_NAME = "Azul IC Agent";
    /**
     * Replaces any SecurityException raised in init, so the caller sees this fixed message instead
     * of the original exception.
     */
    private static final String SM_RELATED_ERR_MSG = "Unable to initialize " + AGENT_NAME +
            ": not enough permissions - please check security settings and see the documentation for details.";

    MaCSService maCSService;
    JarLoadService jarLoadService;
    ClassLoadMonitor classLoadMonitor;
    FirstCallMonitor firstCallMonitor;
    HeartbeatService heartbeatService;
    /**
     * Shared by every syncFailed callback, so only the first sync failure of the agent's life is
     * logged as an error and later ones go to debug.
     */
    private boolean syncFailedNotSent = true;
    Client client;
    VmEventConsumer eventConsumer;
    /**
     * Guarded by agentStartupThreadLock. The first activateAgent call sets it, and later
     * activations and teardown join it.
     */
    private Thread agentStartupThread;
    private final Lock agentStartupThreadLock = new ReentrantLock();
    /**
     * Milliseconds. It stays 0 until finishInit reads the option, and teardown builds its deadline
     * from it.
     */
    private long delayTermination;
    final Logger logger;
    final CRSLogService crslogService = new CRSLogService();
    ReferenceFactory referenceFactory;

    /**
     * Static and volatile because teardown sets it on the shutdown-hook thread while hardstop
     * reads it from other threads.
     */
    private static volatile Deadline deadline;

    AgentBase() {
        logger = Logger.getLogger(getClass());

        // Only array writes are forwarded; single-byte writes are dropped. The sendCRSLogs option
        // is checked on every write, so log entries reach crslogService only while it is yes.
        Logger.addUpstreamOutput(new OutputStream() {
            @Override public void write(final int b) throws IOException {}
            @Override public void write(final byte[] b, final int off, final int len) throws IOException {
                if (!Options.sendCRSLogs.isYes()) return;
                crslogService.notifyCRSLogEntry(b, off, len);
            }
        });
    }

    /**
     * @return the type of the agent variety (attach,premain etc.)
     */
    public abstract String agentType();

    /**
     * @return the agent type suffixed with the agent version and revision
     */
    public String fullName() {
        // Produces the agent name, client version, revision in parentheses and agent type in
        // parentheses, e.g. "<name> <version> (<revision>) (attach)".
        Version version = new Version();
        return String.format("%s %s (%s) (%s)", AGENT_NAME, version.clientVersion(), version.clientRevision(), agentType());
    }

    /** Dump a system property.
     *
     * @param name system property name.
     * @return formatted property line.
     */
    private String dumpProperty(final String name) {
        // Each entry starts with a newline and two spaces so the properties list under the header;
        // a property that is not set prints as "null".
        return String.format("\n  %s: %s", name, System.getProperty(name));
    }

    /** Dump system properties of the target JVM. */
    private void dumpProperties() {
        StringBuilder sb = new StringBuilder();
        sb.append("system properties:");
        sb.append(dumpProperty("java.vm.version"));
        sb.append(dumpProperty("java.vm.name"));
        sb.append(dumpProperty("java.vm.vendor"));
        sb.append(dumpProperty("java.vm.info"));
        sb.append(dumpProperty("java.vm.specification.name"));
        sb.append(dumpProperty("java.vm.specification.vendor"));
        sb.append(dumpProperty("java.vm.specification.version"));
        // Tweaks supplies its own property names, and each one is appended in the same indented
        // form.
        Tweaks.dump(p -> sb.append(dumpProperty(p)));
        logger.info(sb.toString());
    }

    void init(final String args, final Predicate<Options> isSupportedOption) {
        try {
            long agentStartTimestamp = currentTimeCount();
            // The hook is registered before any option parsing, so teardown runs even when init
            // returns early. The captured timestamp feeds the running time logged at termination.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> teardownAgent(agentStartTimestamp)));
            Options.read(args);
            Options.checkIntegrity(isSupportedOption);
            Options.dump(fullName(), isSupportedOption);
            dumpProperties();
            FeatureFlagsConfiguration.initialize(
                    Options.notifyJarLoad.isYes(),
                    Options.notifyClassLoad.isYes(),
                    Options.notifyFirstCall.isYes(),
                    Options.sendClassMethods.isYes()
            );
            // The protectAppResources option selects the factory variety, and the factory receives
            // terminateBecauseOOM as the action it can invoke.
            referenceFactory = ReferenceFactory
                    .getReferenceFactoryFactory(Options.protectAppResources.isYes())
                    .apply(this::terminateBecauseOOM);
        } catch (IllegalStateException ignored) {
            // Init ends quietly here: referenceFactory stays null and no extra log file is added,
            // which teardownAgent allows for at its end.
            return;
        } catch (SecurityException ex) {
            throw new SecurityException(SM_RELATED_ERR_MSG);
        }
        addExtraLogFileToLogger();
    }

    /** Adds the file given by the extraLogFile option as an additional log output. */
    private void addExtraLogFileToLogger(){
        String optionExtraLogFile = Options.extraLogFile.get();
        if(optionExtraLogFile != null) {
            try {
                // A missing or unopenable file only produces a warning; the agent keeps logging to
                // its other outputs.
                Logger.addDownstreamOutput(new FileOutputStream(optionExtraLogFile));
            } catch (FileNotFoundException e) {
                logger.warning("Can not open extra log file: " + optionExtraLogFile);
            }
        }
    }

    void finishInit(final JDKAccessor jdkAccessor) {
        PerformanceMetrics.init(jdkAccessor);
        delayTermination = Options.delayTermination.getLong();
        // Publishing the value makes it readable through System.getProperty by code that cannot
        // reach Options.
        System.setProperty("com.lanmeno.crs.javaagent.instance.options.delayTermination", Long.toString(delayTermination));

        String mode = Options.mode.get();
        // "on" activates now with no main method known; "auto" waits for mainMethodDetected; any
        // other mode starts nothing here.
        if ("on".equals(mode)) {
            activateAgent(null);
        } else if ("auto".equals(mode)) {
            // nothing to do at this point, shall wait for main method detection
        }
    }

    private void activateAgent(String mainMethod) {
        // Once the shutdown deadline has run out, no new startup may begin.
        if (hardstop()) return;
        agentStartupThreadLock.lock();
        try {
            // The first activation starts the startup and passes its main method along, which is
            // null in "on" mode.
            if (agentStartupThread == null) {
                // Startup the agent in a separate thread
                agentStartupThread = new Thread(referenceFactory.getThreadGroup(), () -> startupAgent(mainMethod), "CRSStartThread");
                agentStartupThread.setDaemon(true);
                agentStartupThread.start();
            } else {
                // This is the "on" mode case where startup already began without a main method.
                // The code waits for startup to finish while holding the lock, then patches the
                // inventory with the name. Calls with a null main method just return.
                if (mainMethod != null) {
                    try {
                        agentStartupThread.join();
                    } catch (InterruptedException ex) {
                        Thread.interrupted();
                        // An interrupted wait gives up without posting the main method.
                        return;
                    }
                    // A startup that failed leaves no event consumer to post to.
                    if (eventConsumer != null) {
                        postMainMethodName(mainMethod);
                    }
                }
            }
        } finally {
            agentStartupThreadLock.unlock();
        }
    }

    void startupAgent(String mainMethod) {
        // VM start time estimated as current time minus VM uptime
        long startTime = Utils.currentTimeMillis() - ManagementFactory.getRuntimeMXBean().getUptime();

        try {
            // A subclass can stop startup by returning false, before any client or service is
            // created.
            if (!startupSpecific0()) return;

            TagsMap tags = new TagsMap.Builder()
                    .withOsEnvironment().withSystemProperty().build();

            // This throws when no endpoint can be found or the configured URL is not https; the
            // catch below then disables the agent.
            ClientProperties clientProps = new ClientProperties(Options.getClientProps(), delayTermination, tags.getAppEnv());
            clientProps.validate();

            client = new Client(clientProps.getProperties(), new Client.ClientListener() {

                // Per-listener flag, so client.connectionEstablished runs only on the first
                // successful authentication; later authentications only log.
                private boolean connectionEstablished = false;

                public void authenticated() {
                    if (client.getVmId() != null) {
                        logger.info("Agent authenticated: vmId=%s", client.getVmId());
                        if (logger.isEnabled(DEBUG))
                            logger.debug(" VM uptime %dms", ManagementFactory.getRuntimeMXBean().getUptime());
                        if(!connectionEstablished) {
                            client.connectionEstablished();
                        }
                        connectionEstablished = true;
                    } else {
                        // An authentication without a vmId cancels the agent.
                        disableCRS("Backend malfunction, invalid vmId received", null);
                    }
                }

                @Override
                public void syncFailed(Result<String[]> reason) {
                    if (syncFailedNotSent) {
                        logger.error("Data synchronization to the CRS cloud has failed: %s",
                                     reason.errorString());
                        syncFailedNotSent = false;
                    } else {
                        logger.debug("Data synchronization to the CRS cloud has failed: %s",
                                     reason.errorString());
                    }
                    if (reason.hasException()) {
                        IOException e = reason.getException();
                        // Only redundancy-control and protocol failures stop the agent; other sync
                        // errors are just logged.
                        if (e instanceof CRSException && ((CRSException) e).isRedundancyControl()) {
                            disableCRS(e.toString(), null);
                        }
                        if (e instanceof CRSException && ((CRSException) e).isProtocolFailure()) {
                            disableCRS("Protocol failure", e);
                        }
                    }
                }
            }, referenceFactory);

            if (logger.isEnabled(DEBUG))
                logger.debug("%s initialized. VM start timestamp %d, VM uptime %dms", AGENT_NAME,
                             startTime, ManagementFactory.getRuntimeMXBean().getUptime());

            // Everything after this posts through eventConsumer, so it must be set before
            // postVMStart and before the services are built.
            eventConsumer = client.getVmEventConsumer();
            // The redundancy-control section of the inventory is pulled out here and handed to
            // client.startup further down.
            Map<String, Object> redundancyControlData =
                    (Map<String, Object>) new Inventory().redundancyControl(tags).toMap().get("redundancyControl");

            postVMStart(startTime, mainMethod);

            maCSService = new MaCSService(eventConsumer);
            heartbeatService = HeartbeatService.getInstance(referenceFactory, eventConsumer);
            crslogService.setEventConsumer(eventConsumer);
            classLoadMonitor = new ClassLoadMonitor(eventConsumer);
            firstCallMonitor = new FirstCallMonitor(eventConsumer);
            jarLoadService = JarLoadService.getInstance(eventConsumer, referenceFactory);

            // Only these four services are started here. Null entries are skipped by
            // startServices.
            startServices(crslogService, maCSService, heartbeatService, jarLoadService);

            startupSpecific1(startTime);

            client.startup(redundancyControlData);

            postSystemInformation();

            startupSpecific2();

        } catch (Throwable th) {
            // Any failure, including Errors, cancels whatever was created so far through
            // disableCRS.
            disableCRS("CRS failed to start: %s", th);
        }
    }

    /**
     * @return whether this option is supported by the current agent type
     */
    public boolean isSupportedOption(final Options option) {
        // The base accepts every option; agent varieties override this to narrow the set.
        return true;
    }

    /** Do the first part of specific startup. */
    boolean startupSpecific0() { return true; }

    /** Do the second part of specific startup. */
    void startupSpecific1(final long startTime) {}

    /** Do the third part of specific startup. */
    void startupSpecific2() throws IOException {}

    private void teardownAgent(long agentStartTimestamp) {
        try {
            // One budget of delayTermination milliseconds covers every remaining teardown step.
            final Deadline shutdownDeadline = Deadline.in(delayTermination, MILLISECONDS);
            // Publishing the deadline lets hardstop refuse new startups once this budget runs out.
            deadline = shutdownDeadline;
            final long shutdownStartTime = currentTimeCount();
            logger.trace("checking if startup is complete and waiting for it to finish (%d ms)", delayTermination);
            teardownSpecific1(deadline);

            // Waits for the startup lock only for the remaining time. If the lock is not obtained,
            // the startup thread is not joined and teardown carries on. Holding the lock keeps
            // activateAgent from starting a thread meanwhile.
            if (deadline.applyIfNotExpired(ms -> agentStartupThreadLock.tryLock(ms, TimeUnit.MILLISECONDS)).orElse(false)) {
                try {
                    if (agentStartupThread != null) {
                        deadline.runIfNotExpired(ms -> agentStartupThread.join(ms));
                    }
                } finally {
                    agentStartupThreadLock.unlock();
                }
            }

            teardownSpecific2(deadline);
            // Each service gets the same deadline; a failure in one is logged and the rest still
            // stop.
            stopServices(shutdownDeadline, maCSService, jarLoadService, crslogService, heartbeatService);
            LoggingHelper.logStatistics(logger, INFO);
            // client is null when startup never got as far as creating it, and then no shutdown
            // event is posted.
            if (client != null) {
                // Metrics are taken before the client shuts down and sent as a trailing event with
                // VM shutdown.
                Map perfMonData = PerformanceMetrics.logPreShutdown(elapsedTimeMillis(shutdownStartTime));
                postVMShutdown(perfMonData);
                client.shutdown(shutdownDeadline);
                // A null vmId means the agent never authenticated, so the collected data is
                // reported as discarded.
                if (client.getVmId() != null) {
                    PerformanceMetrics.logShutdown(elapsedTimeMillis(shutdownStartTime));
                    PerformanceMetrics.report();
                    logger.info("Agent terminated: vmId=%s, runningTime=%d", client.getVmId(), elapsedTimeMillis(agentStartTimestamp));
                } else {
                    logger.info("Agent shut down during startup. Data is discarded. runningTime=%d", elapsedTimeMillis(agentStartTimestamp));
                }
            }

            if (deadline.hasExpired()) {
                logger.warning("Agent exceeded delayTermination timeout. Some data might be unsent. Consider increasing delayTermination timeout.");
            } else {
                logger.debug("Remaining delayTermination time: %dms", deadline.remainder(MILLISECONDS));
            }
        } catch (InterruptedException e) {
            Thread.interrupted();
            logger.error("%s shutdown was interrupted. Data is discarded.", AGENT_NAME);
        } catch (Throwable th) {
            logger.error("Internal error or unexpected problem occurred - %s is disabled.", AGENT_NAME);
            th.printStackTrace(System.err);
        } finally {
            try {
                // Throwables here are ignored so teardown always reaches the final step;
                // interrupting the group stops any agent threads still running.
                TempFilesFactory.shutdown();
                referenceFactory.getThreadGroup().interrupt();
            } catch (Throwable ignored) {}
        }
        // Runs after the agent thread group has been interrupted; there is none when option
        // handling ended init.
        if (referenceFactory != null) referenceFactory.onShutdown();
    }

    /** Do the first part of specific teardown. */
    void teardownSpecific1(final Deadline deadline) throws InterruptedException {}

    /** Do the second part of specific teardown. */
    void teardownSpecific2(final Deadline deadline) {}

    private void postVMStart(long startTime, String mainMethod) throws Exception {
        // The inventory passes through the client's environment and system property filters;
        // mainMethod is null in "on" mode.
        Map<String, Object> inventory = new Inventory()
                .populate(client.getEnvFilter(), client.getSysPropsFilter())
                .mainMethod(mainMethod).toMap();
        logger.trace("Post VM start to CRS service");
        eventConsumer.consumeVMStart(inventory, Options.dumpCrsArgs(), startTime);
    }

    private void postMainMethodName(String mainMethod) {
        // Only the main method is sent, patched into the inventory already posted with VM start.
        Map<String, Object> inventory = new Inventory().mainMethod(mainMethod).toMap();
        eventConsumer. patchInventory(inventory);
    }

    private void postSystemInformation() {
        // Sent after client.startup as a patch to the VM start inventory.
        Map<String, Object> inventory = new Inventory().systemInformation().toMap();
        eventConsumer. patchInventory(inventory);
    }

    private void postVMShutdown(Map perfMonData) {
        logger.trace("Post VM shutdown to CRS service");

        // The only trailing event is the performance metrics, stamped with the current time.
        List<VMEvent> trailingEvents = new ArrayList<>();
        trailingEvents.add(new VMEvent()
                .eventType(VMEvent.Type.VM_PERFORMANCE_METRICS)
                .randomEventId()
                .eventTime(currentTimeMillis())
                .eventPayload(perfMonData));

        eventConsumer.consumeVMShutdown(trailingEvents);
    }

    /** Post VM disconnected event with OOM notification. */
    private void postVMDisconnected() {
        // When Tweaks disallows it, the OOM path sends no disconnect event.
        if (!Tweaks.VM_DISCONNECT_ALLOWED) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("cause", "OOM_ERROR");
        // The reference factory's stats are appended to the details for diagnosis.
        map.put("details", String.format("Azul IC agent operation halted to avoid competing for memory with the application. %s", referenceFactory.stats()));
        VMEvent event = new VMEvent()
                .eventType(VMEvent.Type.VM_DISCONNECTED)
                .randomEventId()
                .eventTime(currentTimeMillis())
                .eventPayload(map);
        // Sent synchronously because the services and client are terminated right after it.
        eventConsumer.consumeVMDisconnectedSynchronously(event);
    }

    /** Initialize and start the specified services. */
    void startServices(final ClientService... services) {
        // Null entries stand for services not yet created. A failing service is logged and the
        // loop goes on with the rest.
        for (final ClientService service : services) {
            if (service != null) {
                try {
                    service.start();
                } catch (final Exception ex) {
                    logger.error("Agent failed to start " + service.serviceName() + ". Data is discarded");
                    ex.printStackTrace(System.err);
                }
            }
        }
    }

    /** Stop the specified services. */
    void stopServices(final Deadline deadline, final ClientService... services) {
        for (final ClientService service : services) {
            if (service != null) {
                try {
                    service.stop(deadline);
                } catch (final Exception ex) {
                    // The reference factory is told of the failure before it is logged.
                    referenceFactory.notifyWithException(ex);
                    logger.error("Agent failed to stop " + service.serviceName() + ". Data is discarded");
                    ex.printStackTrace(System.err);
                }
            }
        }
    }

    /** Terminate the specified services. */
    void terminateServices(final ClientService... services) {
        for (final ClientService service : services) {
            if (service != null) {
                try {
                    // Unlike stop, terminate takes no deadline; it is used on the OOM path, where
                    // errors are only printed.
                    service.terminate();
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Synchronized because the startup thread, main method detection and the OOM path can all call
     * it. Each cancel is skipped when its object was never created, so repeated calls are
     * harmless.
     */
    synchronized void shutdownAgent() {
        if (jarLoadService != null) jarLoadService.cancel();
        if (maCSService != null) maCSService.cancel();
        if (client != null) client.cancel();
    }

    /**
     * Cancels the agent first, then logs the cause, with the throwable's own cause at trace level.
     */
    private void disableCRS(String cause, Throwable thr) {
        shutdownAgent();
        if (thr == null)
            logger.error(cause);
        else {
            logger.error(cause, thr);
            if (thr.getCause() != null)
                logger.trace("caused by: %s", thr.getCause());
        }
    }

    void mainMethodDetected(String mainMethod) {
        // Names are in slash form: "com/sun/tools/javac/Main" shuts the agent down, while
        // "org/example/App" activates it.
        boolean agentShouldStart = !mainMethod.startsWith("com/sun/tools");

        if (agentShouldStart) {
            activateAgent(mainMethod);
        } else {
            shutdownAgent();
        }
    }

    boolean hardstop() {
        // Reads the volatile field once so the null check and the expiry test see the same
        // deadline.
        Deadline d = deadline;
        return d != null && d.hasExpired();
    }

    /** Do the OOM-specific termination work. */
    abstract void terminateBecauseOOMSpecific();

    enum VMCRSCapability {
        POST_CLASS_LOAD_EVENTS,
        POST_FIRST_CALL_EVENTS,
        POST_NOTIFY_TO_JAVA_CALLS,
        POST_VM_LOG_EVENTS,
        POST_JAR_LOAD_EVENTS,
        POST_VM_TOOLING_EVENT
    }

    /**
     * Makes the OOM shutdown run once, even if several threads report running out of memory.
     */
    private AtomicBoolean farewellStarted = new AtomicBoolean(false);

    private void terminateBecauseOOM() {
        // Only the first caller proceeds. It posts the disconnect event first, then lets the
        // subclass react, terminates the services and cancels the client.
        if (farewellStarted.compareAndSet(false, true)) {
            postVMDisconnected();
            logger.warning("Azul IC agent operation halted to avoid competing for memory with the application. " +
                    "Increase the amount of available memory for the agent to run; " +
                    "maxMemory=" + Runtime.getRuntime().maxMemory() + ", freeMemory=" + Runtime.getRuntime().freeMemory() +
                    ", totalMemory=" + Runtime.getRuntime().totalMemory());
            terminateBecauseOOMSpecific();
            terminateServices(maCSService, jarLoadService, crslogService, heartbeatService);
            shutdownAgent();
        }
    }
}
