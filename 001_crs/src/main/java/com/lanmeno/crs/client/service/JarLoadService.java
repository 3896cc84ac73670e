/*
 * Turns jar loads, class sources and java.class.path entries into jar-loaded VM events handed to a
 * VmEventConsumer. Each input is built into a JarSource through a shared SourceCache, wrapped into
 * a JarAccess by JarAccessFactory, and driven through an AsyncPipeline started on a
 * single-threaded executor: temp file allocation, manifest Class-Path reporting, an optional
 * minimal event that waits for a details request, reporting of nested jars as their own pipelines,
 * then a full event. Shared counters and tracked sets record in-flight work so stop() can wait for
 * it to drain or for the deadline. The single instance is created lazily by getInstance, and
 * start() starts both monitors before reporting class path entries.
 */
package com.lanmeno.crs.client.service;

import com.lanmeno.crs.client.Options;
import com.lanmeno.crs.client.PerformanceMetrics;
import com.lanmeno.crs.client.Tweaks;
import com.lanmeno.crs.client.Utils;
import com.lanmeno.crs.client.eventconsumer.VmEventConsumer;
import com.lanmeno.crs.client.featureflags.FeatureFlagsConfiguration;
import com.lanmeno.crs.client.jars.ClassPathToSource;
import com.lanmeno.crs.client.jars.CountdownRunnable;
import com.lanmeno.crs.client.jars.JarAccess;
import com.lanmeno.crs.client.jars.JarAccessFactory;
import com.lanmeno.crs.client.jars.JarSource;
import com.lanmeno.crs.client.jars.SourceCache;
import com.lanmeno.crs.client.jars.VMEventHelper;
import com.lanmeno.crs.client.jars.VmJarInfoRequestSupport.VmJarInfoRequest;
import com.lanmeno.crs.client.jars.tracker.JarDetailsEnum;
import com.lanmeno.crs.client.jars.tracker.JarTrackerEnum;
import com.lanmeno.crs.client.models.VMEvent;
import com.lanmeno.crs.client.safeguards.Reference;
import com.lanmeno.crs.client.safeguards.ReferenceFactory;
import com.lanmeno.crs.client.util.LRU;
import com.lanmeno.crs.client.util.LRUCache;
import com.lanmeno.crs.client.util.MyAtomicLongDebuggable;
import com.lanmeno.crs.client.util.MySetDebuggable;
import com.lanmeno.crs.client.util.async.AsyncPipeline;
import com.lanmeno.crs.client.util.async.AsyncResourceHandler;
import com.lanmeno.crs.util.logging.Logger;

import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.jar.JarFile;

/**
 * Reports Jar files loaded or seen on the class path as VM events.
 */
public final class JarLoadService extends MonitorService {
    /**
     * Destination of every event posted through postEvent, via VMEventHelper.postVMJarLoadedEvent.
     */
    private VmEventConsumer eventConsumer;
    /**
     * Builds the wrapped references, the executor's queue and thread factory, and runs each
     * submitted task through oomSafeRun.
     */
    private ReferenceFactory referenceFactory;

    private final AtomicBoolean started = new AtomicBoolean();

    /**
     * Single worker thread; every pipeline in this class and every details response is started on
     * it, so stages of different jars run one after another rather than in parallel.
     */
    private final ExecutorService executorService;
    /**
     * Kept in a field of its own because the overridden submit reads its size to enforce
     * Tweaks.jarLoadMonitorTaskQueueSize.
     */
    private final BlockingQueue<Runnable> executorServiceQueue;
    private volatile Utils.Deadline deadline;
    /**
     * Set by cancel() and read by the stop() wait loop, which breaks out at once when it is true;
     * start() resets it to false after reporting class path jars.
     */
    private volatile boolean terminated = false;
    private final Logger logger = Logger.getLogger(getClass());
    private final JarAccessFactory jarAccessFactory;
    private final TempFilesMonitor tempFilesMonitor;
    private final JarDetailsRequestMonitor jarDetailsRequestMonitor;
    private final SourceCache sourceCache;
    /**
     * Incremented on each accepted submit and decremented in the task wrapper's finally block;
     * stop() keeps waiting while it is above zero.
     */
    private final AtomicLong tasksInProgressCounter = new AtomicLong();
    /**
     * Only reported in stop() progress logs, as a running total of finished tasks.
     */
    private final AtomicLong tasksCompletedCounter = new AtomicLong();

    /**
     * Counts TEMPFS_LIMIT errors posted by postJarError; like jarFilesCanceledTotal it is only
     * printed when Tweaks.DEBUG_JARLOAD is set.
     */
    private final AtomicLong jarFilesCanceledDueToTempfsLimit = new AtomicLong();
    private final AtomicLong jarFilesCanceledTotal = new AtomicLong();

    /**
     * Counts throwables that escaped a task; the first one is logged at error level, later ones at
     * debug level, as controlled by unhandledExceptionNotSent.
     */
    private final AtomicLong unhandledExceptions = new AtomicLong();
    /**
     * Holds each JarAccess from the moment its pipeline registers it until that pipeline's
     * finalizer removes it; stop() prints the tracker of whatever is still present.
     */
    private final Reference<Set<JarAccess>> jarsInProgress;
    /**
     * Holds JarAccess objects and DetailsRequestInfo entries still being processed; stop() keeps
     * waiting while the set is non-empty.
     */
    private final Reference<MySetDebuggable<Object>> eventsProcessingInProgress;
    /**
     * Counts events passed to postEvent whose success or error callback has not yet run; stop()
     * waits while it is above zero.
     */
    private final Reference<MyAtomicLongDebuggable> eventsSendingInProgress;

    private boolean unhandledExceptionNotSent = true;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile JarLoadService instance;

    /**
     * Creates the tracked references, caches, executor and monitors; it is private so instances
     * come only from getInstance.
     */
    private JarLoadService(VmEventConsumer eventConsumer, ReferenceFactory referenceFactory) {
        this.eventConsumer = eventConsumer;
        this.referenceFactory = referenceFactory;
        this.eventsProcessingInProgress = referenceFactory.createNewReference(new MySetDebuggable<>("eventsProcessingInProgress"));
        this.eventsSendingInProgress = referenceFactory.createNewReference(new MyAtomicLongDebuggable("eventsSendingInProgress"));
        this.jarsInProgress = referenceFactory.createNewReference(ConcurrentHashMap.newKeySet());

        // Stays null if SHA-256 is unavailable; in that case the error is logged, stop() is called
        // and the null digest is still passed on to JarAccessFactory.
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            logger.error("Failed to initialize SHA-256 MessageDigest: %s", e);
            stop(Utils.Deadline.in(0L, TimeUnit.MILLISECONDS));
        }

        // The source cache and the JarAccess factory are both sized by the same
        // Tweaks.jarCacheSize.
        this.sourceCache = new SourceCache(referenceFactory, Tweaks.jarCacheSize);
        this.jarAccessFactory = new JarAccessFactory(
                referenceFactory,
                Tweaks.jarCacheSize,
                com.lanmeno.crs.jar.ZipTools.createDefault(),
                md
        );

        // Created before the executor because the anonymous subclass below reads it inside submit.
        executorServiceQueue = referenceFactory.createNewBlockingQueue();
        // One core thread and one maximum thread with zero keep-alive, so queued tasks run
        // strictly one at a time in queue order.
        this.executorService = new ThreadPoolExecutor(1, 1,
                0L, TimeUnit.MILLISECONDS, executorServiceQueue, referenceFactory.createThreadFactory()) {
            @Override
            public Future<?> submit(Runnable task) {
                // The check uses ">", so a submit still passes when the queue holds exactly the
                // limit: with a limit of 100 and 100 queued tasks the task is accepted and the
                // queue reaches 101; at 101 the next submit throws before any counter changes.
                if (executorServiceQueue.size() > Tweaks.jarLoadMonitorTaskQueueSize) {
                    throw new RuntimeException("TaskQueue size limit has been reached: " +
                            Tweaks.jarLoadMonitorTaskQueueSize);
                }

                // Runs before the in-progress counter is incremented, so if it throws, the
                // counters stay balanced.
                referenceFactory.ensureIsAlive();
                tasksInProgressCounter.incrementAndGet();
                // The task is wrapped so that any throwable is counted and logged inside the
                // worker rather than surfacing through the returned Future.
                return super.submit(() -> {
                    try {
                        referenceFactory.oomSafeRun(task);
                    } catch (Throwable t) {
                        unhandledExceptions.incrementAndGet();
                        if (unhandledExceptionNotSent) {
                            logger.error("Exception while processing JarLoadMonitor task: %s", t);
                            unhandledExceptionNotSent = false;
                        } else {
                            logger.debug("Exception while processing JarLoadMonitor task: %s", t);
                        }
                    } finally {
                        // Done in finally so the in-progress count reaches zero even when a task
                        // fails, which lets the stop() loop end.
                        tasksCompletedCounter.incrementAndGet();
                        tasksInProgressCounter.decrementAndGet();
                    }
                });
            }
        };

        // Both monitors are built here but only begin working in start().
        this.jarDetailsRequestMonitor = new JarDetailsRequestMonitor();
        // The temp space limit is Options.maxJarFileCacheSize scaled by 1024; allocateTempFile
        // logs the same option as Kb, so a setting of 512 becomes 524288 here.
        tempFilesMonitor = new TempFilesMonitor(
                executorService,
                referenceFactory,
                1024 * Options.maxJarFileCacheSize.getLong(),
                Tweaks.jarLoadMonitorTaskQueueSize,
                Tweaks.WAIT_ALL_JAR_REQUESTS);
    }

    /**
     * Starts the two monitors before reporting class path jars, since the pipelines that reporting
     * launches call allocate and waitFor on them.
     */
    @Override
    public void start() {
        logger.trace("start");
        tempFilesMonitor.start();
        jarDetailsRequestMonitor.start();

        reportClassPathJars();
        terminated = false;
    }

    /**
     * Waits in 10 ms steps until no events, tasks, sends, details requests or temp file requests
     * are pending, the deadline expires, cancel() is called, or the thread is interrupted; then it
     * stops both monitors and shuts the executor down.
     */
    @Override
    public void stop(Utils.Deadline deadline) {
        logger.trace("stop started, deadline=%s", deadline);
        // i is only a counter for throttling the progress log; it is updated inside the loop body.
        for (int i = 0; ;) {
            long eventsProcessingInProgress = this.eventsProcessingInProgress.get().size();
            long tasksInProgressCounter = this.tasksInProgressCounter.get();
            long tasksCompletedCounter = this.tasksCompletedCounter.get();
            final boolean expectingDetails = jarDetailsRequestMonitor.expectingRequests();
            final boolean tempFileRequested = tempFilesMonitor.expectingRequests();
            long eventsSendingInProgress = this.eventsSendingInProgress.get().get();

            // Computed fresh on each pass from snapshots of all five pending indicators; an
            // expired deadline forces it to false even if work remains.
            boolean continueStopping = (!Utils.Deadline.hasExpired(deadline)
                    && (eventsProcessingInProgress > 0
                    || tasksInProgressCounter > 0
                    || eventsSendingInProgress > 0
                    || expectingDetails
                    || tempFileRequested));
            try {
                // A cancel() call ends the wait at once and skips the final progress log.
                if (terminated) {
                    logger.trace("cancel => break from stop method loop");
                    break;
                }

                // Logs about once every 500 passes, roughly every 5 seconds at 10 ms per sleep,
                // and once more on the pass where waiting stops.
                if (0 == (i = (i+1)%500) || !continueStopping) {
                    logger.trace(
                            "stop in progress: " +
                                    "deadline=%d, " +
                                    "eventsProcessingInProgress=%d, " +
                                    " tasksInProgressCounter=%d, " +
                                    "eventsSendingInProgress=%d, " +
                                    "tasksCompletedCounter=%d, " +
                                    "expectingDetails=%s:%s",
                            deadline.remainder(TimeUnit.MILLISECONDS), eventsProcessingInProgress,
                            tasksInProgressCounter, eventsSendingInProgress, tasksCompletedCounter,
                            expectingDetails, tempFileRequested
                    );
                }

                if (continueStopping) {
                    Thread.sleep(10);
                } else {
                    break;
                }
            } catch (InterruptedException e) {
                // An interrupt ends the wait early; the shutdown steps below still run.
                break;
            }
        }

        // Monitors are stopped before the executor so their last callbacks can still be submitted;
        // shutdownNow then interrupts the worker and drops queued tasks without running them.
        jarDetailsRequestMonitor.stop(deadline);
        tempFilesMonitor.stop(deadline);
        executorService.shutdownNow();

        logger.trace("stop finished, exiting, deadline=%s, unhandledExceptions=%d", deadline, unhandledExceptions.get());
        // Any JarAccess still here never reached its pipeline finalizer, so its tracker state is
        // printed.
        for (JarAccess ja: jarsInProgress.get()) {
            ja.getTracker().info();
        }
        // Debug-only section that also dumps the tracked collections, async handlers and caches,
        // together with the cancellation counters.
        if (Tweaks.DEBUG_JARLOAD) {
            logger.trace("unfinished work: ");
            jarDetailsRequestMonitor.stop(deadline);
            tempFilesMonitor.stop(deadline);

            eventsSendingInProgress.get().dump();
            eventsProcessingInProgress.get().dump();
            AsyncResourceHandler.dump();
            LRU.dump();
            LRUCache.dump();

            logger.debug("canceled jars due to tempfs limit: %d", jarFilesCanceledDueToTempfsLimit.get());
            logger.debug("canceled jars in total: %d", jarFilesCanceledTotal.get());
        }
    }

    /**
     * Sets the terminated flag so a running stop() loop exits, then shuts the executor down
     * without waiting for pending work.
     */
    @Override
    public void terminate() {
        cancel();
        executorService.shutdownNow();
    }

    /**
     * The arguments are used only by the call that creates the instance; later calls return the
     * existing instance and ignore them.
     */
    public static JarLoadService getInstance(VmEventConsumer consumer, ReferenceFactory referenceFactory) {
        if (instance == null) {
            synchronized (JarLoadService.class) {
                if (instance == null) {
                    instance = new JarLoadService(consumer, referenceFactory);
                }
            }
        }
        return instance;
    }

    /**
     * Counts the event as in flight, chains a decrement onto both its success and error callbacks,
     * then posts it. For example, with 3 events pending the count becomes 4 here and returns to 3
     * when either callback runs.
     */
    private void postEvent(VMEvent vmEvent) {
        eventsSendingInProgress.get().incrementAndGet(vmEvent);
        // Each append receives the previously registered callback p, which may be null; p runs
        // first and the decrement follows in finally, so an exception thrown by p still releases
        // the count.
        vmEvent.onSuccessAppend(p -> () -> {
            try {
                if (p != null) {
                    p.run();
                }
            } finally {
                eventsSendingInProgress.get().decrementAndGet(vmEvent);
            }
        }).onErrorAppend(p -> () -> {
            try {
                if (p != null) {
                    p.run();
                }
            } finally {
                eventsSendingInProgress.get().decrementAndGet(vmEvent);
            }
        });
        try {
            VMEventHelper.postVMJarLoadedEvent(eventConsumer, vmEvent);
        } catch (Throwable t) {
            // The appended error callback releases the count.
            logger.trace("failed to post VMEvent: %s", t);
            vmEvent.callOnError();
        }
    }

    /**
     * Report Jar load with specified URL for specified JarFile.
     *
     * @param url     URL that was created for Jar load
     * @param jarFile Jar file used for loading
     */
    public void notifyJarLoad(URL url, JarFile jarFile) {
        // Both the feature flag and the Tweaks switch must be on; otherwise the load is ignored.
        if (!FeatureFlagsConfiguration.notifyJarLoaded()) return;
        if (!Tweaks.ENABLE_NOTIFY_JAR_LOAD_CALLBACK) return;

        try {
            logger.trace("notifyJarLoad: url(%s), jar(%s)", url,
                    com.lanmeno.crs.client.util.Utils.toStringWithIdentityHash(jarFile));
            // A null source means nothing is reported for this URL and no pipeline is started.
            final JarSource source = new JarSource.Builder()
                    .fromUrl(url)
                    .withCache(sourceCache)
                    .build();
            if (source != null) {
                logger.debug("Creating pipeline for url=%s and jar=%s ... %s", url, jarFile, source.toString());
                // The JarAccess is created inside the pipeline's first stage rather than here, and
                // this overload also passes the loaded JarFile to the factory.
                processJarLoad(AsyncPipeline.first(
                        () -> jarAccessFactory.create(source, jarFile)
                ));
            }
        } catch (Throwable throwable) {
            // Every throwable is caught and printed to stderr so that reporting never throws into
            // the caller; the stack trace is printed only in debug mode.
            System.err.println("error: unexpected exception in CRS: " + throwable);
            if (Tweaks.DEBUG_JARLOAD) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Report Jar load for specified URL.
     *
     * @param url URL that was created for Jar load
     */
    public void notifyJarLoad(URL url) {
        // Same flow as the overload above, except the factory is told the load was initiated by
        // class loading and gets no JarFile.
        if (!FeatureFlagsConfiguration.notifyJarLoaded()) return;
        if (!Tweaks.ENABLE_NOTIFY_JAR_LOAD_CALLBACK) return;

        try {
            logger.trace("notifyJarLoad: url(%s)", url);
            final JarSource source = new JarSource.Builder()
                    .fromUrl(url)
                    .withCache(sourceCache)
                    .build();
            if (source != null) {
                logger.debug("Creating pipeline for url=%s ... %s", url, source.toString());
                processJarLoad(AsyncPipeline.first(
                        () -> jarAccessFactory.create(source, JarAccess.InitiatedBy.CLASS_LOADING)
                ));
            }
        } catch (Throwable throwable) {
            System.err.println("error: unexpected exception in CRS: " + throwable);
            if (Tweaks.DEBUG_JARLOAD) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Shared path for string sources; only the feature flag is checked here, while the per-kind
     * Tweaks switch is checked by the public callers.
     */
    private void notifyClassPathEntryOrSourceSeen(String source, JarAccess.InitiatedBy initiatedBy) {
        if (!FeatureFlagsConfiguration.notifyJarLoaded()) return;

        try {
            logger.trace("notifyClassPathEntryOrSourceSeen: source(%s), initiatedBy(%s)", source, initiatedBy);
            // The source string is resolved through the shared cache; a null result skips
            // reporting silently.
            final JarSource jarSource = new JarSource.Builder()
                    .fromSource(source)
                    .withCache(sourceCache)
                    .build();
            if (jarSource != null) {
                logger.debug("Creating pipeline for source=%s ... %s", source, jarSource.toString());
                processJarLoad(AsyncPipeline.first(
                        () -> jarAccessFactory.create(jarSource, initiatedBy))
                );
            }
        } catch (Throwable throwable) {
            System.err.println("error: unexpected exception in CRS: " + throwable);
            if (Tweaks.DEBUG_JARLOAD) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Report Jar load by specified class source.
     *
     * @param source source of a loaded class
     */
    public void notifyClassSourceSeen(String source) {
        // Class sources are reported only when Tweaks.ENABLE_NOTIFY_JAR_LOAD_BY_CLASSLOAD is also
        // set, and are tagged CLASS_LOADING.
        if (!FeatureFlagsConfiguration.notifyJarLoaded()) return;
        if (!Tweaks.ENABLE_NOTIFY_JAR_LOAD_BY_CLASSLOAD) return;
        notifyClassPathEntryOrSourceSeen(source, JarAccess.InitiatedBy.CLASS_LOADING);
    }

    /**
     * Report Jar load by specified entry from java.class.path.
     *
     * @param source class path entry
     */
    public void notifyClassPathEntrySeen(String source) {
        // java.class.path entries are tagged CLASS_PATH_ENTRY and depend on
        // Tweaks.ENABLE_NOTIFY_JAR_LOAD_CLASS_PATH.
        if (!FeatureFlagsConfiguration.notifyJarLoaded()) return;
        if (!Tweaks.ENABLE_NOTIFY_JAR_LOAD_CLASS_PATH) return;
        notifyClassPathEntryOrSourceSeen(source, JarAccess.InitiatedBy.CLASS_PATH_ENTRY);
    }

    /**
     * Report Jar load by specified entry listed in the Class-Path attribute of a Jar manifest.
     *
     * @param source class path entry taken from the manifest
     */
    public void notifyClassPathEntryByManifestSeen(String source) {
        // Manifest entries share the class path switch but are tagged
        // CLASS_PATH_ENTRY_BY_MANIFEST, so their events can be told apart from plain class path
        // entries.
        if (!FeatureFlagsConfiguration.notifyJarLoaded()) return;
        if (!Tweaks.ENABLE_NOTIFY_JAR_LOAD_CLASS_PATH) return;
        notifyClassPathEntryOrSourceSeen(source, JarAccess.InitiatedBy.CLASS_PATH_ENTRY_BY_MANIFEST);
    }

    /**
     * Only raises the flag; in-flight pipelines keep running, but a stop() wait loop exits on its
     * next pass.
     */
    @Override
    public void cancel() {
        terminated = true;
    }

    /**
     * Builds an error event for the jar and posts it through postEvent, so it is counted like any
     * other send; only TEMPFS_LIMIT errors also bump the tempfs counter.
     */
    private void postJarError(JarAccess access, VMEventHelper.JarLoadProcessingError error, Exception exception) {
        if (error == VMEventHelper.JarLoadProcessingError.TEMPFS_LIMIT) {
            jarFilesCanceledDueToTempfsLimit.incrementAndGet();
        }
        postEvent(VMEventHelper.jarLoadEventWithError(null, access, error, exception));
    }

    /**
     * Pipeline stage that asks the temp files monitor for the space the jar needs. It returns
     * holder.next() right away; the next stage runs only when the completion callback calls
     * holder.next().accept, or is cancelled if allocation or resource acquisition fails.
     */
    private Function<AsyncResourceHandler<JarAccess>, AsyncResourceHandler<JarAccess>> allocateTempFile(AsyncPipeline<JarAccess> ctx) {
        return holder -> {
            JarAccess jarAccess = holder.getObject();
            jarAccess.getTracker().trace(JarTrackerEnum.BEFORE_TEMP_ALLOCATION);

            logger.trace("requesting temp file for jarAccess=%s; holder=%s", jarAccess, holder);
            tempFilesMonitor
                    .allocate(jarAccess.requiredTempfsSpace())
                    .whenComplete((tf, t) -> {
                        // On failure the holder is cancelled. Cancellation is passed through as
                        // is, an insufficient tempfs limit also posts a TEMPFS_LIMIT error event,
                        // and any other error is wrapped in a RuntimeException.
                        if (t != null) {
                            if (t instanceof CancellationException) {
                                holder.getObject().getTracker().cancel(((Exception) t));
                                holder.cancel((Exception) t);
                            } else if (t instanceof InsufficientTempfsLimitException) {
                                logger.trace(
                                        "temp file allocation failure for jarAccess=%s, => not enough space (%s[Kb] limit); holder=%s",
                                        jarAccess,
                                        Options.maxJarFileCacheSize.getLong(),
                                        holder);
                                jarAccess.getTracker().trace(JarTrackerEnum.ON_NOT_ENOUGH_TEMPFS_LIMIT);
                                postJarError(holder.getObject(), VMEventHelper.JarLoadProcessingError.TEMPFS_LIMIT, (InsufficientTempfsLimitException) t);
                                holder.getObject().getTracker().traceError((InsufficientTempfsLimitException) t);
                                holder.cancel((InsufficientTempfsLimitException) t);
                            } else if (t instanceof MonitorServiceException) {
                                holder.getObject().getTracker().traceError((Exception) t);
                                holder.cancel(new RuntimeException(t));
                            } else {
                                holder.getObject().getTracker().traceError((Exception) t);
                                holder.cancel(new RuntimeException(t));
                            }
                            return;
                        }
                        logger.trace("temp file allocated jarAccess=%s, tempFile=%s; holder=%s",
                                jarAccess, tf, holder);

                        AsyncResourceHandler<JarAccess> h = holder;
                        // A null temp file means the jar needs none; a finalizer that deletes the
                        // file is installed only when one was actually allocated.
                        if (tf != null) {
                            jarAccess.getTracker().trace(JarTrackerEnum.TEMPFILE_ALLOCATED);
                            holder.finalizer = () -> {
                                logger.trace("[allocateTempFile$finalizer] deleting temp file[%s] associated with jarAccess=%s; holder=%s", tf, jarAccess, h);
                                tf.delete();
                            };
                        } else {
                            logger.trace("temp file is not required for jarAccess=%s; holder=%s", jarAccess, holder);
                            jarAccess.getTracker().trace(JarTrackerEnum.TEMPFILE_IS_NOT_REQUIRED);
                        }

                        try {
                            // Receives tf even when it is null; an IOException here cancels the
                            // holder, and the pipeline does not advance.
                            jarAccess.acquireResources(tf);
                        } catch (IOException e) {
                            holder.getObject().getTracker().traceError(e);
                            holder.cancel(new RuntimeException(e));
                            return;
                        }
                        holder.next().accept(jarAccess);
                    });
            return holder.next();
        };
    }

    /**
     * Pipeline stage that feeds each Class-Path manifest entry back through
     * notifyClassPathEntryByManifestSeen, starting a separate pipeline per entry, then continues
     * this jar's pipeline without waiting for them.
     */
    private Function<AsyncResourceHandler<JarAccess>, AsyncResourceHandler<JarAccess>> reportClassPathEntriesByManifest(AsyncPipeline<JarAccess> ctx) {
        return holder -> {
            holder.getObject().getTracker().trace(JarTrackerEnum.BEFORE_REPORT_CLASS_PATH_ATTRIBUTE);
            logger.trace(
                    "reporting jars initiated by class-path properties from manifest file for jarAccess=%s; holder=%s",
                    holder.getObject(), holder
            );

            holder.getObject().forEachManifestClassPathEntry(s -> notifyClassPathEntryByManifestSeen(s));
            holder.next().accept(holder.getObject());
            return holder.next();
        };
    }
    /**
     * Records one details response for the in-progress set; without equals or hashCode it is
     * tracked by identity, and toString only serves the debug dumps.
     */
    private class DetailsRequestInfo {
        private final VmJarInfoRequest.DetailsLevel details;
        private final JarAccess jarAccess;
        private final Exception exception;

        public DetailsRequestInfo(VmJarInfoRequest.DetailsLevel details, JarAccess jarAccess, Exception exception) {
            this.details = details;
            this.jarAccess = jarAccess;
            this.exception = exception;
        }

        @Override
        public String toString() {
            return "DetailsRequestInfo[" +
                    "details=" + details +
                    ", exception=" + exception +
                    ", jarAccess=" + jarAccess +
                    ']';
        }
    }

    /**
     * Pipeline stage that posts a minimal event and waits for the details response. The pipeline
     * continues only after the event is sent successfully and the response asks for ALL_HASHES. A
     * NONE response finalizes the holder instead, which ends this jar's processing before the
     * nested and full stages.
     */
    private Function<AsyncResourceHandler<JarAccess>, AsyncResourceHandler<JarAccess>> reportMinimalEventAndWaitDetails(AsyncPipeline<JarAccess> ctx) {
        return holder -> {
            holder.getObject().getTracker().trace(JarTrackerEnum.BEFORE_REPORT_MINIMAL_EVENT);
            PerformanceMetrics.logJarLoadEventReported();
            // Runs when the holder finalizes, marking the minimal event as confirmed in the
            // metrics.
            holder.finalizer = () -> {
                holder.getObject().getTracker().trace(JarTrackerEnum.MINIMAL_EVENT_FINALIZER);
                PerformanceMetrics.logJarLoadEventConfirmed();
            };

            // continues once both the minimal event is sent and full details are requested
            CountdownRunnable<AsyncResourceHandler<JarAccess>> runnable = new CountdownRunnable<AsyncResourceHandler<JarAccess>>(2,
                    (h) -> {
                        holder.getObject().getTracker().trace(JarTrackerEnum.MINIMAL_EVENT_ON_COUNTDOWN);
                        h.next().accept(h.getObject());
                    },
                    (h, e) -> {
                        h.getObject().getTracker().cancel(e);
                        h.next().cancel(e);
                    });

            VMEvent event = VMEventHelper.prepareMinimalEvent(holder.getObject());

            event.onSuccess(() -> {
                holder.getObject().getTracker().trace(JarTrackerEnum.MINIMAL_EVENT_SENT_SUCCESSFULLY);
                logger.trace("(check if called) onSuccess: %s; holder=%s", holder.getObject(), holder);
                runnable.runOrDecrement(holder);
            });
            // If the minimal event fails, the pending details wait is withdrawn before the
            // countdown is cancelled.
            event.onError(() -> {
                holder.getObject().getTracker().trace(JarTrackerEnum.MINIMAL_EVENT_WAS_NOT_SENT_DUE_TO_ERROR);
                jarDetailsRequestMonitor.cancel(holder.getObject());
                runnable.cancel(holder, new RuntimeException("event for " + holder.getObject() +" was not sent."));
            });

            // The waiter is registered before the minimal event is posted at the end of this
            // stage.
            jarDetailsRequestMonitor.waitFor(
                    executorService,
                    holder.getObject(),
                    (details, throwable) -> {
                        final DetailsRequestInfo detailsRequestInfo = new DetailsRequestInfo(details, holder.getObject(), throwable);
                        // Each response is handled as a small pipeline on the executor. Its
                        // DetailsRequestInfo stays in eventsProcessingInProgress until that
                        // pipeline finalizes, so stop() waits for it.
                        AsyncPipeline.first(() -> holder)
                                .next(AsyncPipeline::notNull)
                                .step(h -> {
                                    h.finalizer = () -> eventsProcessingInProgress.get().remove(detailsRequestInfo);
                                    eventsProcessingInProgress.get().add(detailsRequestInfo);
                                })
                                .step(h -> {
                                    holder.getObject().getTracker().trace(JarTrackerEnum.JAR_DETAILS_RECEIVED);
                                    logger.trace("(on response) jarAccess=%s, detailsLevel=%s, cause=%s; holder=%s", holder.getObject(), details, throwable, holder);
                                    if (throwable != null) {
                                        runnable.cancel(holder, new RuntimeException("wrap: ", throwable));
                                    } else {
                                        if (details == VmJarInfoRequest.DetailsLevel.NONE) {
                                            holder.getObject().getTracker().traceDetails(JarDetailsEnum.NOT_NEEDED);
                                            holder.getObject().getTracker().trace(JarTrackerEnum.JAR_DETAILS_NONE);
                                            holder.finalize();
                                        } else {
                                            // Only NONE and ALL_HASHES are expected; any other
                                            // level reaches this branch and is treated as
                                            // ALL_HASHES when assertions are disabled.
                                            assert details == VmJarInfoRequest.DetailsLevel.ALL_HASHES;
                                            holder.getObject().getTracker().traceDetails(JarDetailsEnum.REQUESTED);
                                            holder.getObject().getTracker().trace(JarTrackerEnum.JAR_DETAILS_ALL_HASHES);
                                            runnable.runOrDecrement(holder);
                                        }
                                    }
                                }).start(executorService);
                    }
            );

            postEvent(event);
            return holder.next();
        };
    }

    /**
     * Pipeline stage that starts a separate pipeline for every nested jar and lets the parent
     * reach its full event only once the countdown hits zero. A failing nested jar makes the
     * parent post a NESTED_JAR error and cancel.
     */
    private Function<AsyncResourceHandler<JarAccess>, AsyncResourceHandler<JarAccess>> reportAllNestedJars(AsyncPipeline<JarAccess> ctx) {
        return holder -> {
            holder.getObject().getTracker().trace(JarTrackerEnum.BEFORE_REPORTING_NESTED);
            JarAccess jarAccess = holder.getObject();
            logger.trace("report nested jars: jarAccess=%s; holder=%s", jarAccess, holder);
            List<JarAccess> nestedJars = new ArrayList<>();
            jarAccess.forEachJarEntry(nestedJars::add);
            logger.trace("report nested jars: jarAccess=%s, children-N=%d; holder=%s", jarAccess, nestedJars.size(), holder);

            VMEventHelper.prepareMinimalEvent(jarAccess);

            // One count is for the parent itself, plus one per nested jar unless full events are
            // forced without keeping nested-to-parent order. For example, 3 nested jars normally
            // give 4, while forced mode without ordering gives 1.
            int postFullCounter = 1;
            if (!Tweaks.forceFullJarLoadedEvents || Tweaks.keepNestedToParentOrderOnForceFull) {
                postFullCounter += nestedJars.size();
            }
            CountdownRunnable<JarAccess> runnable = new CountdownRunnable<JarAccess>(postFullCounter, it -> {
                        holder.getObject().getTracker().trace(JarTrackerEnum.ALL_NESTED_REPORTED);
                        holder.next().accept(holder.getObject());
                    },
                    (h, e) -> {
                        holder.getObject().getTracker().trace(JarTrackerEnum.NESTED_JAR_REPORTING_ERROR);
                        postJarError(jarAccess, VMEventHelper.JarLoadProcessingError.NESTED_JAR, e);
                        holder.getObject().getTracker().cancel(e);
                        holder.cancel(e);
                    });

            // Consumes the parent's own count right away; with a counter of 1 the parent continues
            // immediately without waiting for its nested jars.
            runnable.runOrDecrement(null);

            for (JarAccess nestedJar: nestedJars) {
                logger.trace("report nested entry (parent:%s)->(nested:%s); holder=%s",
                        jarAccess, nestedJar, holder);
                processJarLoad(AsyncPipeline.first(() -> nestedJar)
                        .next(p -> h -> {
                            // Each nested pipeline's finalizer releases one count toward the
                            // parent, and its error handler cancels the parent's countdown.
                            h.finalizer = () -> runnable.runOrDecrement(nestedJar);
                            h.errorHandler = e -> runnable.cancel(h.getObject(), new RuntimeException("nested jar processing exception", e));
                            h.next().accept(h.getObject());
                            return h.next();
                        }));
            }

            return holder.next();
        };
    }

    /**
     * Pipeline stage that fills the event cached on the JarAccess with full details and posts it;
     * the pipeline moves on only on success and is cancelled on error.
     */
    private Function<AsyncResourceHandler<JarAccess>, AsyncResourceHandler<JarAccess>> reportFullEvent(AsyncPipeline<JarAccess> ctx) {
        return holder -> {
            holder.getObject().getTracker().trace(JarTrackerEnum.BEFORE_REPORT_FULL_EVENT);
            JarAccess jarAccess = holder.getObject();
            logger.trace("postFull after all children, jarAccess=%s; holder=%s", jarAccess, holder);

            VMEventHelper.prepareDetailed(
                    jarAccess.getCache().vmEvent,
                    jarAccess);
            // The pipeline moves on only after the full event is confirmed. On error it is traced
            // and the pipeline is cancelled.
            jarAccess.getCache().vmEvent
                    .onSuccess(() -> {
                        holder.getObject().getTracker().trace(JarTrackerEnum.FULL_EVENT_SENT_SUCCESFULLY);
                        holder.next().accept(holder.getObject());
                    })
                    .onError(() -> {
                        holder.getObject().getTracker().trace(JarTrackerEnum.FULL_EVENT_WAS_NOT_SENT_DUE_TO_ERROR);
                        holder.cancel(new RuntimeException("full jar-loaded event was not sent"));
                    });
            postEvent(jarAccess.getCache().vmEvent);
            return holder.next();
        };
    }

    /**
     * Builds and starts the stage chain for one jar. When full events are forced, the
     * minimal-event and details stages are left out, and the finalizer requires
     * FULL_EVENT_SENT_SUCCESFULLY as the final tracker status.
     */
    public void processJarLoad(AsyncPipeline<JarAccess> root) {
        if (Tweaks.forceFullJarLoadedEvents) {
            root.next(AsyncPipeline::notNull)
                    .step(h -> h.errorHandler = e -> h.getObject().getTracker().traceError(e))
                    .step(h -> h.getObject().getTracker().traceDetails(JarDetailsEnum.FORCED))
                    .step(h -> h.errorHandler = e -> jarFilesCanceledTotal.incrementAndGet())
                    .step(h -> {
                        // Runs when the pipeline finalizes, checks the tracker's final status, and
                        // then closes and prints the tracker.
                        h.finalizer = () -> {
                            h.getObject().getTracker().assertStatusIn(
                                    String.format("after processing jarAccess=(%s); holder=%s", com.lanmeno.crs.client.util.Utils.toStringWithIdentityHash(h.getObject()), h),
                                    JarTrackerEnum.FULL_EVENT_SENT_SUCCESFULLY
                            );
                            h.getObject().getTracker().finish();
                            h.getObject().getTracker().info();
                        };
                    })
                    .step(h -> {
                        // Each registration step installs the finalizer that undoes it, so the jar
                        // leaves the tracking set when its pipeline finalizes.
                        h.finalizer = () -> jarsInProgress.get().remove(h.getObject());
                        jarsInProgress.get().add(h.getObject());
                    })
                    .step(h -> {
                        h.finalizer = () -> eventsProcessingInProgress.get().remove(h.getObject());
                        eventsProcessingInProgress.get().add(h.getObject());
                    })
                    .next(this::allocateTempFile)
                    .next(this::reportClassPathEntriesByManifest)
                    .next(this::reportAllNestedJars)
                    .next(this::reportFullEvent)
                    .start(executorService);
        } else {
            // Normal layout: the minimal event and details wait come before nested and full
            // reporting, so the finalizer also accepts JAR_DETAILS_NONE and
            // MINIMAL_EVENT_FINALIZER as final statuses.
            root.next(AsyncPipeline::notNull)
                    .step(h -> h.errorHandler = e -> h.getObject().getTracker().traceError(e))
                    .step(h -> h.errorHandler = e -> jarFilesCanceledTotal.incrementAndGet())
                    .step(h -> {
                        h.finalizer = () -> {
                            h.getObject().getTracker().assertStatusIn(
                                    String.format("after processing jarAccess=(%s); holder=%s", com.lanmeno.crs.client.util.Utils.toStringWithIdentityHash(h.getObject()), h),
                                    JarTrackerEnum.FULL_EVENT_SENT_SUCCESFULLY,
                                    JarTrackerEnum.JAR_DETAILS_NONE,
                                    JarTrackerEnum.MINIMAL_EVENT_FINALIZER
                            );
                            h.getObject().getTracker().finish();
                            h.getObject().getTracker().info();
                        };
                    })
                    .step(h -> {
                        h.finalizer = () -> jarsInProgress.get().remove(h.getObject());
                        jarsInProgress.get().add(h.getObject());
                    })
                    .step(h -> {
                        h.finalizer = () -> eventsProcessingInProgress.get().remove(h.getObject());
                        eventsProcessingInProgress.get().add(h.getObject());
                    })
                    .next(this::allocateTempFile)
                    .next(this::reportClassPathEntriesByManifest)
                    .next(this::reportMinimalEventAndWaitDetails)
                    .step(h -> {
                        // Unless exit is postponed until all jars are confirmed, the jar leaves
                        // the in-progress set after the minimal stage, and stop() no longer waits
                        // for its nested and full stages.
                        if (!Tweaks.postponeExitUntilNoUnconfirmedJars) {
                            eventsProcessingInProgress.get().remove(h.getObject());
                        }
                    })
                    .next(this::reportAllNestedJars)
                    .next(this::reportFullEvent)
                    .start(executorService);
        }
    }

    /**
     * Each entry is guarded on its own so that one failing entry only logs a warning and the rest
     * are still reported.
     */
    private void reportClassPathJars(Collection<String> classPathJarsList) {
        for (String entry : classPathJarsList) {
            try {
                notifyClassPathEntrySeen(entry);
            } catch (Exception ce) {
                logger.warning("unexpected problem handling ClassPath entry %s: %s", entry, ce);
            }
        }
    }

    private void reportClassPathJars() {
        reportClassPathJars(getClassPathJarList());
    }

    /**
     * Reads java.class.path and lets ClassPathToSource split it into the source strings passed to
     * notifyClassPathEntrySeen.
     */
    private static List<String> getClassPathJarList() {
        String classPath = System.getProperty("java.class.path");

        return ClassPathToSource.process(classPath);
    }
}
