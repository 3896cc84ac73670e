/*
 * Buffers class-load and first-method-call events in a lock-free queue and hands them, on one
 * background thread, to the first-call monitor, the class-load monitor and the jar-load reporter.
 * A Builder picks which of the three notifications are sent. init must run before start, since it
 * creates the processor thread, the main-method detector and the SHA-256 digest. notifyWith may be
 * called from any thread and only enqueues, while the Processor thread polls the queue and
 * dispatches each entry through process. The shared status field drives shutdown: stop sets
 * STOPPED and a deadline, and the thread then drains the queue until it is empty or the deadline
 * passes.
 */
package com.lanmeno.crs.javaagent.client.service;

import com.lanmeno.crs.javaagent.client.PerformanceMetrics;
import com.lanmeno.crs.javaagent.client.Tweaks;
import com.lanmeno.crs.javaagent.client.Utils;
import com.lanmeno.crs.javaagent.client.agent.EventEntry;
import com.lanmeno.crs.javaagent.client.agent.MainMethodDetector;
import com.lanmeno.crs.javaagent.client.classLoad.ClassLoadEntry;
import com.lanmeno.crs.javaagent.client.classLoad.ClassLoaderWrapper;
import com.lanmeno.crs.javaagent.client.firstCall.FirstMethodCallEntry;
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
 * Controls a queue of class load and first method call events.
 */
public final class EventQueue implements ClientService, EventQueueInterface {

    /**
     * Lifecycle runs CREATED, then INITIALIZED in init, STARTED in start and STOPPED in stop or
     * terminate; the worker loop and notifyWith test only for STOPPED.
     */
    private enum Status {
        CREATED,
        INITIALIZED,
        STARTED,
        STOPPED,
    }

    private final Logger logger = Logger.getLogger(EventQueue.class);

    /**
     * Atomic so that producer threads, the stopping thread and the Processor see status changes
     * without locking.
     */
    private final AtomicReference<Status> status = new AtomicReference<>(Status.CREATED);

    /**
     * Unbounded itself; its size is held near MAX_QUEUE_SIZE only by the check in notifyWith.
     */
    private final ConcurrentLinkedQueue<EventEntry> eventEntries = new ConcurrentLinkedQueue<>();

    private final boolean notifyJarLoad;
    private final boolean notifyClassLoad;
    private final boolean notifyFirstCall;

    private FirstCallMonitor firstCallMonitor;
    private ClassLoadMonitor classLoadMonitor;
    private JarLoadReporter jarLoadReporter;
    private Utils.Deadline deadline;
    /**
     * Used only from the Processor thread, so this MessageDigest is never shared between threads.
     */
    private MessageDigest digest;
    private Processor processor;
    private MainMethodDetector mainMethodDetector;
    /**
     * Set the first time the queue is found full and never cleared, so the error is logged once
     * while later dropped events are only counted.
     */
    private boolean fullQueueWarning = false;

    private EventQueue(boolean notifyJarLoad,
                       boolean notifyClassLoad,
                       boolean notifyFirstCall) {
        this.notifyJarLoad = notifyJarLoad;
        this.notifyClassLoad = notifyClassLoad;
        this.notifyFirstCall = notifyFirstCall;
        this.status.set(Status.CREATED);
    }

    public static Builder builder() {
        return new Builder();
    }

    public void init(FirstCallMonitor firstCallMonitor,
                     ClassLoadMonitor classLoadMonitor,
                     JarLoadReporter jarLoadReporter) {
        this.firstCallMonitor = firstCallMonitor;
        this.classLoadMonitor = classLoadMonitor;
        this.jarLoadReporter = jarLoadReporter;
        this.processor = new Processor();
        this.mainMethodDetector = new MainMethodDetector(classLoadMonitor);
        try {
            this.digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        this.status.set(Status.INITIALIZED);
    }


    @Override
    public void notifyWith(EventEntry entry) {
        if (this.status.get() == Status.STOPPED) {
            // the service is stopped, incoming events are dropped
            return;
        }
        if (Tweaks.MAX_QUEUE_SIZE <= eventEntries.size()) {
            PerformanceMetrics.logSkippedClassLoadEvent();
            if (fullQueueWarning) {
                return;
            }
            fullQueueWarning = true;
            logger.error("Event queue is full (limit=%d), the current incoming event %s is skipped.",
                    Tweaks.MAX_QUEUE_SIZE, entry);
        } else {
            eventEntries.add(entry);
        }
    }


    @Override
    public void start() {
        // processor is created in init, so start must follow init.
        processor.start();
        this.status.set(Status.STARTED);
    }

    @Override
    public void stop(Utils.Deadline deadline) {
        logger.debug("Service receives stop instruction. ");


        // If start was never reached there is no running thread to join, so only the status
        // changes.
        if (this.status.get() != Status.STARTED) {
            // we are just pre-stop this service
            this.status.set(Status.STOPPED);
            return;
        }

        // Deadline and status are set under the lock hardstop uses, so the drain loop reads the
        // deadline given here.
        synchronized (this) {
            this.deadline = deadline;
            this.status.set(Status.STOPPED);
        }

        try {
            // Waits for the Processor to finish its drain; with a null deadline hardstop is true
            // at once and the drain is skipped.
            processor.join();
        } catch (InterruptedException e) {
            logger.debug("Unexpected termination.");
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Stops at once: the processor is interrupted, which ends it without the final drain.
     */
    @Override
    public void terminate() {
        this.status.set(Status.STOPPED);
        if (processor != null) {
            processor.interrupt();
        }
    }

    /**
     * Runs only on the Processor thread. Class-load entries always pass through the main-method
     * detector, then reach class-load and jar-load reporting as the flags allow; any other entry
     * type throws, which ends the Processor thread.
     */
    private void process(EventEntry entry) {

        if (entry instanceof FirstMethodCallEntry) {
            if (notifyFirstCall) {
                var e = (FirstMethodCallEntry) entry;
                firstCallMonitor.notifyMethodFirstCalled(e.classId, e.name);
            }
            return;
        }

        if (entry instanceof ClassLoadEntry) {
            var e = (ClassLoadEntry) entry;
            mainMethodDetector.detect(e.className, e.loader);

            // Null when the protection domain, its code source or its location is missing; that
            // null is passed on as the source.
            String source = Optional.ofNullable(e.protectionDomain)
                    .map(ProtectionDomain::getCodeSource)
                    .map(CodeSource::getLocation)
                    .map(URL::toString)
                    .orElse(null);

            if (notifyClassLoad) {
                // digest() returns the SHA-256 of the class bytes and also resets the digest for
                // the next entry.
                classLoadMonitor.notifyClassLoad(e.className, digest.digest(e.classfileBuffer),
                        null, e.classId, 0, source, e.firstCallPatchingResult);
            }

            if (notifyJarLoad) {
                jarLoadReporter.notifyClassSourceSeen(source);
                jarLoadReporter.add(new ClassLoaderWrapper(e.loader));
            }
            return;
        }

        throw new RuntimeException("Unexpected type of entry: " + entry);
    }

    /**
     * True when no deadline was given or it has passed; synchronized to pair with the write in
     * stop.
     */
    private synchronized boolean hardstop() {
        return deadline == null || deadline.hasExpired();
    }

    private class Processor extends Thread {
        @Override
        public void run() {
            logger.debug("Service starts.");
            // First phase: poll while not stopped, sleeping POLL_TIMEOUT whenever the queue is
            // empty.
            while (status.get() != Status.STOPPED) {
                var entry = eventEntries.poll();
                if (entry != null) {
                    process(entry);
                } else {
                    try {
                        // An interrupt from terminate ends the thread here, at once or at the next
                        // sleep, with an exception, so the drain below does not run.
                        Thread.sleep(Tweaks.POLL_TIMEOUT);
                    } catch (InterruptedException e) {
                        logger.error("Unexpected interrupt for class load event service!");
                        status.set(Status.STOPPED);
                        throw new RuntimeException(e);
                    }
                }
            }
            // Second phase after STOPPED: flush what is left until the queue is empty or the stop
            // deadline expires.
            while (!hardstop()) {
                var e = eventEntries.poll();
                if (e == null) {
                    // done, all is flushed
                    break;
                }
                process(e);
            }

            // Events still queued here are only counted in the log, never delivered.
            if (!eventEntries.isEmpty()) {
                logger.debug("UNSENT DATA AFTER TERMINATION:  %d  class load events not sent. " +
                        "You may want to increase delayTermination.", eventEntries.size());
            }

            logger.debug("Service terminated.");
        }
    }

    public static final class Builder {

        /**
         * Defaults: jar-load and class-load notifications on, first-call notifications off.
         */
        private boolean notifyJarLoad = true;
        private boolean notifyClassLoad = true;
        private boolean notifyFirstCall = false;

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

        public EventQueue build() {
            // With all three notifications off no queue is built and null is returned, so callers
            // must check for null.
            if (!(notifyFirstCall || notifyClassLoad || notifyJarLoad)) {
                return null;
            }
            return new EventQueue(notifyJarLoad, notifyClassLoad, notifyFirstCall);
        }
    }
}
