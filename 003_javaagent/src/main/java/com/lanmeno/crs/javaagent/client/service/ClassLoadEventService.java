/*
 * Buffers class-load events in a bounded concurrent queue and handles them on a background thread.
 * Callers must build the service, call init with the monitor and reporter, call start, and later
 * call stop with a deadline. For each entry, the processor thread runs main-method detection. It
 * can then report the class name, the SHA-256 of its bytes and its source location, and it can
 * record the source and the loader for jar reporting. The status reference is shared between the
 * callers and the thread. The deadline is read under the object's lock.
 */
package com.lanmeno.crs.javaagent.client.service;

import com.lanmeno.crs.javaagent.client.ClassLoadEntry;
import com.lanmeno.crs.javaagent.client.MainMethodDetector;
import com.lanmeno.crs.javaagent.client.Tweaks;
import com.lanmeno.crs.javaagent.client.Utils;
import com.lanmeno.crs.javaagent.client.classLoaders.ClassLoaderWrapper;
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
 * Class load events.
 * Entries are queued on notification and processed by a separate thread, which
 * reports class loads and the jars of their class loaders.
 */
public final class ClassLoadEventService implements ClientService {
    /**
     * Status of the service.
     */
    private enum Status {
        CREATED,
        INITIALIZED,
        STARTED,
        STOPPED
    }

    private final Logger logger = Logger.getLogger(ClassLoadEventService.class);

    /**
     * Moves CREATED, INITIALIZED, STARTED, STOPPED; STOPPED makes notifyClassLoad drop entries and
     * ends the polling loop.
     */
    private final AtomicReference<Status> status = new AtomicReference<>(Status.CREATED);
    private final ConcurrentLinkedQueue<ClassLoadEntry> classLoadEntries = new ConcurrentLinkedQueue<>();

    private final boolean notifyJarLoad;
    private final boolean notifyClassLoad;

    private ClassLoadMonitor classLoadMonitor;
    private JarLoadReporter jarLoadReporter;

    private Utils.Deadline deadline;
    /**
     * MessageDigest is not thread-safe; it is used only from process, which runs only on the
     * processor thread.
     */
    private MessageDigest digest;
    /**
     * Sequential ids in processing order, starting at 0; only the processor thread increments it.
     */
    private int classId = 0;
    private Processor processor;
    private MainMethodDetector mainMethodDetector;

    /**
     * Never reset, so only the first overflow is logged and later overflows are dropped silently.
     */
    private boolean fullQueueWarning = false;

    /**
     * ClassLoadEventService constructor.
     */
    private ClassLoadEventService(boolean notifyJarLoad, boolean notifyClassLoad) {
        this.notifyJarLoad = notifyJarLoad;
        this.notifyClassLoad = notifyClassLoad;

        this.status.set(Status.CREATED);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Initializes the service with its monitors and prepares the processing thread.
     */
    public void init(final ClassLoadMonitor classLoadMonitor,
                     final JarLoadReporter jarLoadReporter) {
        this.classLoadMonitor = classLoadMonitor;
        this.jarLoadReporter = jarLoadReporter;
        // The thread is created here but started only by start(), so init must come first or start
        // fails on a null processor.
        this.processor = new Processor();
        this.mainMethodDetector = new MainMethodDetector(classLoadMonitor);

        try {
            // Every Java platform must support SHA-256, so this branch is not expected in
            // practice.
            digest = java.security.MessageDigest.getInstance("SHA-256");
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        status.set(Status.INITIALIZED);
    }

    /**
     * Queues a class load entry for processing; entries are skipped once the queue is full.
     */
    public void notifyClassLoad(final ClassLoadEntry classLoadEntry) {
        if (status.get() == Status.STOPPED)
            return;

        // The entry is rejected rather than blocking the caller, which keeps the load path from
        // waiting on the processor.
        if (Tweaks.MAX_QUEUE_SIZE <= classLoadEntries.size()) {
            if (fullQueueWarning) {
                return;
            }
            fullQueueWarning = true;
            logger.error("ClassLoadEvent queue is full (limit=%d), the current incoming event %s is skipped.",
                         Tweaks.MAX_QUEUE_SIZE, classLoadEntry.className);
            return;
        }
        classLoadEntries.add(classLoadEntry);
    }

    @Override
    public void start() {
        processor.start();
        status.set(Status.STARTED);
    }

    @Override
    public void stop(final Utils.Deadline deadline) {
        logger.debug("Service receives stop instruction. ");
        // If the service never started, no thread exists to join, so marking it STOPPED is enough.
        if (status.get() != Status.STARTED) {
            status.set(Status.STOPPED);
            return;
        }
        // The deadline is written before status becomes STOPPED, so once the processor sees
        // STOPPED, hardstop reads this deadline.
        synchronized (this) {
            this.deadline = deadline;
            status.set(Status.STOPPED);
        }
        try {
            // Blocks until the drain phase ends; if the caller is interrupted, it logs and returns
            // without waiting further.
            this.processor.join();
        } catch (final InterruptedException e) {
            logger.debug("Unexpected termination.");
        }
    }

    private void process(final ClassLoadEntry classLoadEntry) {
        this.mainMethodDetector.detect(classLoadEntry.className, classLoadEntry.loader);
        // Null when the protection domain, code source or location is missing; the null is then
        // passed to both reporters.
        final String source = Optional.ofNullable(classLoadEntry.protectionDomain)
                                      .map(ProtectionDomain::getCodeSource)
                                      .map(CodeSource::getLocation)
                                      .map(URL::toString)
                                      .orElse(null);
        if (notifyClassLoad) {
            classLoadMonitor.notifyClassLoad(
                    classLoadEntry.className,
                    digest.digest(classLoadEntry.classfileBuffer),
                    null,
                    classId++,
                    0,
                    source
                                            );
        }

        if (notifyJarLoad) {
            jarLoadReporter.notifyClassSourceSeen(source);
            jarLoadReporter.add(new ClassLoaderWrapper(classLoadEntry.loader));
        }
    }

    /**
     * With no deadline, the thread stops at once and does not drain.
     */
    private synchronized boolean hardstop() {
        return deadline == null || deadline.hasExpired();
    }

    /**
     * Service has two parts:
     * Part I is in the {@link ClassLoadEventService#notifyClassLoad(ClassLoadEntry)}. Its duty is to
     * aggregate placed entries in the {@link ClassLoadEventService#classLoadEntries queue}.
     * Part II is in the {@link Processor}, a separate thread that processes the queued entries.
     * If the queue is empty, Part II sleeps and polls again. After stop it drains the queue
     * until the deadline expires.
     */
    private class Processor extends Thread {
        @Override
        public void run() {
            logger.debug("Service starts.");
            // Thread.sleep takes milliseconds, so an empty queue is polled again every
            // POLL_TIMEOUT ms.
            while (status.get() != Status.STOPPED) {
                final ClassLoadEntry classLoadEntry = classLoadEntries.poll();
                if (classLoadEntry != null) {
                    process(classLoadEntry);
                } else {
                    try {
                        Thread.sleep(Tweaks.POLL_TIMEOUT);
                    } catch (final InterruptedException e) {
                        logger.error("Unexpected interrupt for class load event service!");
                        // Throwing ends run here, so an interrupt skips the drain phase and leaves
                        // queued entries unsent.
                        status.set(Status.STOPPED);
                        throw new RuntimeException(e);
                    }
                }
            }

            // After STOPPED no new entries are added, so this loop ends when the queue empties or
            // the deadline passes, whichever comes first.
            while (!hardstop()) {
                final ClassLoadEntry classLoadEntry = classLoadEntries.poll();
                if (classLoadEntry == null) {
                    break;
                }
                process(classLoadEntry);
            }

            // Anything left here was cut off by the deadline.
            if (!classLoadEntries.isEmpty()) {
                logger.debug(
                        "UNSENT DATA AFTER TERMINATION:  %d  class load events not send. You may want to increase delayTermination.",
                        classLoadEntries.size()
                            );
            }
            logger.debug("Service terminated.");
        }
    }

    /**
     * Both kinds of notification are on unless turned off.
     */
    public static final class Builder {
        private boolean notifyJarLoad = true;
        private boolean notifyClassLoad = true;

        public Builder withNotifyJarLoad(final boolean allow) {
            this.notifyJarLoad = allow;
            return this;
        }

        public Builder withNotifyClassLoad(final boolean allow) {
            this.notifyClassLoad = allow;
            return this;
        }

        public ClassLoadEventService build() {
            return new ClassLoadEventService(notifyJarLoad, notifyClassLoad);
        }
    }
}
