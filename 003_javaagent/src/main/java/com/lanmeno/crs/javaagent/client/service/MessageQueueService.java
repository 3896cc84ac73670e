/*
 * Buffers in-VM messages from any thread in a bounded concurrent queue and hands them to one
 * Processor thread. That thread sends first-call messages to the first-call monitor and class-load
 * messages to the main-method detector, class-load monitor and jar-load reporter. Calls must run
 * builder().build(), then init, then start, then stop or terminate. init creates the processor and
 * digest that start and process use. Status is shared through an atomic reference: notifyWith
 * drops messages once it is STOPPED or TERMINATED, and the Processor leaves its polling loop on
 * either value.
 */
package com.lanmeno.crs.javaagent.client.service;

import com.lanmeno.crs.javaagent.client.PerformanceMetrics;
import com.lanmeno.crs.javaagent.client.Tweaks;
import com.lanmeno.crs.javaagent.client.Utils;
import com.lanmeno.crs.javaagent.client.agent.MainMethodDetectionInterface;
import com.lanmeno.crs.javaagent.client.agent.VmMessage;
import com.lanmeno.crs.javaagent.client.classLoad.ClassLoadMessage;
import com.lanmeno.crs.javaagent.client.classLoad.ClassLoaderWrapper;
import com.lanmeno.crs.javaagent.client.firstCall.FirstMethodCallMessage;
import com.lanmeno.crs.javaagent.client.safeguards.Reference;
import com.lanmeno.crs.javaagent.client.safeguards.ReferenceFactory;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.net.URL;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProtectionDomain;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This service is responsible for in-VM data processing.
 * In-VM messages are queued and handled by a processor thread.
 * <p>
 * Supported in-VM messages are:
 * <ol>
 *  <li>{@link FirstMethodCallMessage}</li>
 *  <li>{@link ClassLoadMessage}</li>
 * </ol>
 */
public final class MessageQueueService implements ClientService, MessageQueueServiceInterface {
    private enum Status {
        CREATED,
        INITIALIZED,
        STARTED,
        STOPPED,
        TERMINATED
    }

    private final Logger                                          logger;
    /**
     * Lifecycle state, read without locking by producer threads and the processor, and written by
     * init, start, stop and terminate.
     */
    private final AtomicReference<Status>                         status;
    /**
     * notifyWith terminates the whole service when getSilently yields null for this reference.
     */
    private final Reference<ConcurrentLinkedQueue<VmMessage>>     vmMessages;
    private final boolean                                         notifyJarLoad;
    private final boolean                                         notifyClassLoad;
    private final boolean                                         notifyFirstCall;
    /**
     * Queue length at which incoming messages start being dropped instead of queued.
     */
    private final int                                             maxQueueSize;
    private final ReferenceFactory                                referenceFactory;
    private FirstCallInterface                                    firstCallMonitor;
    private ClassLoadInterface                                    classLoadMonitor;
    private JarLoadReporterInterface                              jarLoadReporter;
    /**
     * Set only by stop, under the monitor, and read by hardstop; null means no drain time is
     * given.
     */
    private Utils.Deadline                                        deadline;
    /**
     * SHA-256 hasher created in init. It is used only from process, which runs on the processor
     * thread, and each digest() call resets it for the next class.
     */
    private MessageDigest                                         digest;
    private Processor                                             processor;
    private MainMethodDetectionInterface                          mainMethodDetector;
    /**
     * Makes sure the full-queue error is logged only once; later drops are only counted in
     * PerformanceMetrics.
     */
    private boolean                                               fullQueueWarning;

    private MessageQueueService(ReferenceFactory referenceFactory, boolean notifyJarLoad,
                                boolean notifyClassLoad, boolean notifyFirstCall, int maxQueueSize) {
        this.logger = Logger.getLogger(MessageQueueService.class);
        this.status = new AtomicReference<>(Status.CREATED);
        this.notifyJarLoad = notifyJarLoad;
        this.notifyClassLoad = notifyClassLoad;
        this.notifyFirstCall = notifyFirstCall;
        this.fullQueueWarning = false;
        this.maxQueueSize = maxQueueSize;
        this.referenceFactory = referenceFactory;
        this.vmMessages = this.referenceFactory.createNewReference(new ConcurrentLinkedQueue<>());
        this.status.set(Status.CREATED);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Message queue service initialization.
     *
     * @param firstCallMonitor first call monitor
     * @param classLoadMonitor class load monitor
     * @param jarLoadReporter  jar file load reporter
     * @param mainMethodDetector main method detector {@link MainMethodDetectionInterface}
     */
    public void init(FirstCallInterface firstCallMonitor, ClassLoadInterface classLoadMonitor,
                     JarLoadReporterInterface jarLoadReporter, MainMethodDetectionInterface mainMethodDetector) {
        this.firstCallMonitor = firstCallMonitor;
        this.classLoadMonitor = classLoadMonitor;
        this.jarLoadReporter  = jarLoadReporter;
        this.processor = new Processor();
        this.mainMethodDetector = mainMethodDetector;

        try {
            // SHA-256 is an algorithm every Java platform must provide, so this catch only turns
            // the checked exception into an unchecked one.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        this.status.set(Status.INITIALIZED);
    }

    @Override
    public void notifyWith(VmMessage message) {
        // Messages that arrive after shutdown are dropped silently, so producers need not check
        // the service state.
        if (this.status.get() == Status.STOPPED || this.status.get() == Status.TERMINATED) {
            return;
        }

        ConcurrentLinkedQueue<VmMessage> queue = this.vmMessages.getSilently();

        if (queue == null) {
            terminate();
            return;
        }

        // Example: with maxQueueSize 1000 and 1000 messages already queued, the new message is
        // discarded and counted as a skipped class-load event, whatever its type.
        if (this.maxQueueSize <= queue.size()) {
            PerformanceMetrics.logSkippedClassLoadEvent();

            if (this.fullQueueWarning) {
                return;
            }

            this.fullQueueWarning = true;
            this.logger.error("Event queue is full (limit=%d), the current incoming event %s is skipped.", this.maxQueueSize, message);
        } else {
            queue.add(message);
        }
    }

    @Override
    public void start() {
        // init must run first, because it creates processor. The thread starts while status is
        // still INITIALIZED, which its loop treats as running.
        this.processor.start();
        this.status.set(Status.STARTED);
    }

    @Override
    public void terminate() {
        // Status is set before the interrupt so the Processor loop ends even while it is
        // processing. An interrupt during its sleep makes it set STOPPED and throw, which skips
        // the drain phase.
        this.status.set(Status.TERMINATED);

        if (this.processor != null) {
            try {
                this.processor.interrupt();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void stop(Utils.Deadline deadline) {
        this.logger.debug("Service receives stop instruction. ");
        // If the processor was never started, or has already stopped, only the status changes and
        // there is no thread to join.
        if (this.status.get() != Status.STARTED) {
            this.status.set(Status.STOPPED);
            return;
        }

        // The deadline is published before status flips to STOPPED, under the same monitor that
        // hardstop uses. The processor therefore sees the deadline as soon as it leaves its main
        // loop.
        synchronized (this) {
            this.deadline = deadline;
            this.status.set(Status.STOPPED);
        }

        try {
            // Blocks until the processor has finished draining; the deadline bounds the drain, not
            // this join.
            this.processor.join();
        } catch (InterruptedException e) {
            this.logger.debug("Unexpected termination.");
        }
    }

    /**
     * Processes vm message depending on its type.
     * Type and payload info provided to
     * supplied monitoring processors (first call monitor, class load monitor, jar load reporter).
     *
     * @param message vm message for processing
     */
    private void process(VmMessage message) {
        // First-call messages are consumed even when their notification is disabled.
        if (message instanceof FirstMethodCallMessage) {
            if (this.notifyFirstCall) {
                FirstMethodCallMessage firstCallMessage = (FirstMethodCallMessage) message;
                this.firstCallMonitor.notifyMethodFirstCalled(firstCallMessage.classId,
                                                              firstCallMessage.classHash,
                                                              firstCallMessage.name);
            }

            return;
        }

        if (message instanceof ClassLoadMessage) {
            ClassLoadMessage classLoadMessage = (ClassLoadMessage) message;
            // Main-method detection runs for every class load, regardless of the notify flags.
            this.mainMethodDetector.detect(classLoadMessage.className, classLoadMessage.loader);

            // The location of the class's code source, or null when the protection domain, its
            // code source or the location is missing.
            String source = Optional.ofNullable(classLoadMessage.protectionDomain)
                                    .map(ProtectionDomain::getCodeSource)
                                    .map(CodeSource::getLocation)
                                    .map(URL::toString)
                                    .orElse(null);

            // if notification is needed
            if (this.notifyClassLoad) {
                // The class bytes are hashed on each call, giving a 32-byte SHA-256 value.
                this.classLoadMonitor.notifyClassLoad(classLoadMessage.className,
                                                      this.digest.digest(classLoadMessage.classfileBuffer),
                                                      null,
                                                      classLoadMessage.classId,
                                                      0,
                                                      source,
                                                      classLoadMessage.firstCallPatchingResult);
            }

            if (this.notifyJarLoad) {
                // Each class load reports its source together with its loader, even when source is
                // null.
                this.jarLoadReporter.notifyWith(source, new ClassLoaderWrapper(classLoadMessage.loader));
            }

            return;
        }

        // Any other message type escapes run uncaught and ends the processor thread.
        throw new RuntimeException("Unexpected type of message: " + message);
    }

    /**
     * True when no drain time was given, as with stop(null) or terminate alone, or when that time
     * has run out. It is synchronized so it reads the deadline written in stop.
     */
    private synchronized boolean hardstop() {
        return this.deadline == null || this.deadline.hasExpired();
    }

    /**
     * Message queue service thread.
     */
    private class Processor extends Thread {
        @Override
        public void run() {
            MessageQueueService.this.logger.debug("Service starts." );
            // Main phase: processes messages back to back while they arrive, and sleeps
            // Tweaks.POLL_TIMEOUT after each empty poll.
            while (MessageQueueService.this.status.get() != Status.STOPPED &&
                   MessageQueueService.this.status.get() != Status.TERMINATED ) {
                VmMessage message = MessageQueueService.this.vmMessages.get().poll();
                if (message != null) {
                    MessageQueueService.this.process(message);
                } else {
                    try {
                        Thread.sleep(Tweaks.POLL_TIMEOUT);
                    } catch (InterruptedException e) {
                        MessageQueueService.this.logger.error("Unexpected interrupt for class load event service!");
                        MessageQueueService.this.status.set(Status.STOPPED);
                        throw new RuntimeException(e);
                    }
                }
            }

            // Stopping
            while (!hardstop()) {
                // Drain phase: processes leftovers until the queue is empty or the stop deadline
                // expires. For example, stop with 200 ms left keeps processing for about 200 ms,
                // though a message already started is always finished.
                VmMessage message = MessageQueueService.this.vmMessages.get().poll();
                if (message == null) {
                    break;
                }

                MessageQueueService.this.process(message);
            }

            // Anything still queued is only reported by count and is never processed.
            if (!MessageQueueService.this.vmMessages.get().isEmpty()) {
                MessageQueueService.this.logger.info("UNSENT DATA AFTER TERMINATION:  %d  class load events not sent. You may want to increase delayTermination.",  MessageQueueService.this.vmMessages.get().size());
            }

            MessageQueueService.this.logger.debug("Service terminated.");
        }
    }

    /**
     * The current backlog, read directly from the shared queue.
     */
    int queueSize() {
        return this.vmMessages.get().size();
    }

    /**
     * Configurable builder for Message queue service.
     */
    public static final class Builder {
        private ReferenceFactory referenceFactory;
        /**
         * Defaults: jar-load and class-load notifications on, first-call off.
         */
        private boolean notifyJarLoad = true;
        private boolean notifyClassLoad = true;
        private boolean notifyFirstCall = false;
        private int maxQueueSize = Tweaks.MAX_QUEUE_SIZE;

        public Builder withNotifyJarLoad(boolean allow) {
            this.notifyJarLoad = allow;
            return this;
        }
        public Builder withNotifyClassLoad(boolean allow) {
            this.notifyClassLoad = allow;
            return this;
        }
        public Builder withNotifyFirstCall(boolean allow) {
            this.notifyFirstCall = allow;
            return this;
        }
        public Builder withMaxQueueSize(int maxQueueSize) {
            this.maxQueueSize = maxQueueSize;
            return this;
        }
        public Builder withReferenceFactory(ReferenceFactory referenceFactory) {
            this.referenceFactory = referenceFactory;
            return this;
        }

        public MessageQueueService build() {
            // Returns null when all three notifications are disabled, so callers must handle a
            // missing service. The constructor dereferences referenceFactory, so
            // withReferenceFactory must be called first.
            return (!this.notifyFirstCall && !this.notifyClassLoad && !this.notifyJarLoad) ?
                    null : new MessageQueueService(this.referenceFactory, this.notifyJarLoad, this.notifyClassLoad,
                            this.notifyFirstCall, this.maxQueueSize);
        }
    }
}
