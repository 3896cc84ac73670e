/*
 * Reports jar files that the JVM loads or lists on its class path as VM events, by running each
 * jar through an asynchronous pipeline on a single worker thread. The public notify methods turn a
 * URL, a class source or a class-path entry into a JarSource and a lazily created JarAccess, then
 * hand it to processJarLoad. That method chains temp file allocation, reporting of manifest
 * Class-Path entries, a minimal event plus a wait for the requested detail level, recursive
 * reporting of nested jars, and a final full event. Each stage ends with holder.next(...) or
 * holder.cancel(...), so finalizers delete temp files and clear the in-progress sets that stop()
 * polls until work drains or its deadline passes.
 */
package com.lanmeno.crs.javaagent.client.service;

import com.lanmeno.crs.javaagent.client.Options;
import com.lanmeno.crs.javaagent.client.PerformanceMetrics;
import com.lanmeno.crs.javaagent.client.Tweaks;
import com.lanmeno.crs.javaagent.client.Utils;
import com.lanmeno.crs.javaagent.client.eventconsumer.VmEventConsumer;
import com.lanmeno.crs.javaagent.client.featureflags.FeatureFlagsConfiguration;
import com.lanmeno.crs.javaagent.client.jars.ClassPathToSource;
import com.lanmeno.crs.javaagent.client.jars.CountdownRunnable;
import com.lanmeno.crs.javaagent.client.jars.JarAccess;
import com.lanmeno.crs.javaagent.client.jars.JarAccessFactory;
import com.lanmeno.crs.javaagent.client.jars.JarSource;
import com.lanmeno.crs.javaagent.client.jars.SourceCache;
import com.lanmeno.crs.javaagent.client.jars.VMEventHelper;
import com.lanmeno.crs.javaagent.client.jars.VmJarInfoRequestSupport.VmJarInfoRequest.DetailsLevel;
import com.lanmeno.crs.javaagent.client.jars.tracker.JarDetailsEnum;
import com.lanmeno.crs.javaagent.client.jars.tracker.JarTrackerEnum;
import com.lanmeno.crs.javaagent.client.models.VMEvent;
import com.lanmeno.crs.javaagent.client.safeguards.Reference;
import com.lanmeno.crs.javaagent.client.safeguards.ReferenceFactory;
import com.lanmeno.crs.javaagent.client.util.LRU;
import com.lanmeno.crs.javaagent.client.util.LRUCache;
import com.lanmeno.crs.javaagent.client.util.MyAtomicLongDebuggable;
import com.lanmeno.crs.javaagent.client.util.MySetDebuggable;
import com.lanmeno.crs.javaagent.client.util.async.AsyncPipeline;
import com.lanmeno.crs.javaagent.client.util.async.AsyncResourceHandler;
import com.lanmeno.crs.javaagent.jar.ZipTools;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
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
import java.util.stream.Collectors;

/**
 * Jar Loading reporting mechanism
 *
 */
@SuppressWarnings("DiscouragedPrivateApi")
public final class JarLoadService extends MonitorService {

    /**
     * Receives every VM event this service builds, through VMEventHelper.postVMJarLoadedEvent in
     * postEvent.
     */
    private VmEventConsumer eventConsumer;
    private ReferenceFactory referenceFactory;

    private final AtomicBoolean started = new AtomicBoolean();
    /**
     * Single-thread pool whose submit is overridden below; every pipeline and the TempFilesMonitor
     * run their tasks on it, so those tasks execute one at a time in queue order.
     */
    private final ExecutorService executorService;
    /**
     * Kept as a field so the overridden submit can compare its size with
     * Tweaks.jarLoadMonitorTaskQueueSize.
     */
    private final BlockingQueue<Runnable> executorServiceQueue;
    private volatile Utils.Deadline deadline;
    /**
     * Set by cancel() and cleared by start(); while set, stop() leaves its wait loop on the next
     * pass instead of waiting for pending work.
     */
    private volatile boolean terminated = false;
    private final Logger logger = Logger.getLogger(this.getClass());
    private final JarAccessFactory jarAccessFactory;
    /**
     * Hands out temp files within the byte budget computed in the constructor, and runs its work
     * on the same executor.
     */
    private final TempFilesMonitor tempFilesMonitor;
    /**
     * Delivers, per JarAccess, the detail level the receiver wants, or an exception, to callbacks
     * registered with waitFor.
     */
    private final JarDetailsRequestMonitor jarDetailsRequestMonitor;
    /**
     * Shared by every JarSource builder in this class.
     */
    private final SourceCache sourceCache;

    /**
     * Raised in submit before the task is queued and lowered in the task's finally block, so it
     * counts queued plus running tasks; stop() waits while it is above zero.
     */
    private final AtomicLong tasksInProgressCounter = new AtomicLong();
    /**
     * Only ever grows; shown in stop's progress trace next to the in-progress count.
     */
    private final AtomicLong tasksCompletedCounter = new AtomicLong();

    /**
     * Counts jars whose temp file could not be allocated because the tempfs budget was exceeded;
     * incremented in postJarError.
     */
    private final AtomicLong jarFilesCanceledDueToTempfsLimit = new AtomicLong();
    /**
     * Incremented by the cancellation error handlers set in processJarLoad; logged by stop() when
     * DEBUG_JARLOAD is on.
     */
    private final AtomicLong jarFilesCanceledTotal = new AtomicLong();

    /**
     * Counts throwables that escaped a submitted task; reported in stop's final trace.
     */
    private final AtomicLong unhandledExceptions = new AtomicLong();

    /**
     * Debug: the jarAccess's currently being processed by the service
     */
    private final Reference<Set<JarAccess>> jarsInProgress;
    /**
     * Holds JarAccess objects for pipelines still running and DetailsRequestInfo objects for
     * detail responses being handled; stop() keeps waiting while it is not empty.
     */
    private final Reference<MySetDebuggable<Object>> eventsProcessingInProgress;
    /**
     * Number of posted events whose success or error callback has not run yet; postEvent raises it
     * and the appended callbacks lower it.
     */
    private final Reference<MyAtomicLongDebuggable> eventsSendingInProgress;

    /**
     * Lets only the first unhandled task exception be logged at error level; later ones go to
     * debug.
     */
    private boolean unhandledExceptionNotSent = true;

    /**
     * This constructor should not be invoked directly, one should use {@code getInstance()} call instead.
     */
    private JarLoadService(final VmEventConsumer eventConsumer, final ReferenceFactory referenceFactory) {
        this.eventConsumer = eventConsumer;
        this.referenceFactory = referenceFactory;

        // Every shared collection and counter is created through referenceFactory and reached via
        // get().
        this.eventsProcessingInProgress = referenceFactory.createNewReference(new MySetDebuggable<>("eventsProcessingInProgress"));
        this.eventsSendingInProgress = referenceFactory.createNewReference(new MyAtomicLongDebuggable("eventsSendingInProgress"));
        // By identity: a nested jar's path, and with it its hash code, changes when it is copied
        // to a temp file, after it joined the set.
        this.jarsInProgress = referenceFactory.createNewReference(Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>())));

        //noinspection ConstantConditions
        MessageDigest digest = null;

        // If SHA-256 is unavailable the digest stays null and stop() is called with a zero
        // deadline, so its wait loop makes a single pass without sleeping.
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            logger.error("Failed to initialize SHA-256 MessageDigest: %s", e);

            //no way to go w/o SHA-256
            this.stop(Utils.Deadline.in(0L, TimeUnit.MILLISECONDS));
        }

        // Source cache and jar access factory are both sized by Tweaks.jarCacheSize; the factory
        // receives the digest, which may be null after the failure above.
        this.sourceCache = new SourceCache(referenceFactory, Tweaks.jarCacheSize);
        this.jarAccessFactory = new JarAccessFactory(referenceFactory, Tweaks.jarCacheSize, ZipTools.createDefault(), digest);

        this.executorServiceQueue = referenceFactory.createNewBlockingQueue();
        // One core thread, one maximum thread and zero keep-alive: tasks wait in
        // executorServiceQueue and run strictly one after another.
        this.executorService = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                executorServiceQueue, referenceFactory.createThreadFactory()) {
            @SuppressWarnings("NullableProblems")
            @Override
            public Future<?> submit(final Runnable r) {
                // The size check runs before enqueueing, so with a limit of 100 a submit that sees
                // 100 queued tasks still succeeds and the queue reaches 101; only a submit seeing
                // 101 throws.
                if (executorServiceQueue.size() > Tweaks.jarLoadMonitorTaskQueueSize) {
                    throw new RuntimeException("TaskQueue size limit has been reached: " + Tweaks.jarLoadMonitorTaskQueueSize);
                }

                // referenceFactory.ensureIsAlive() runs before the task is counted or queued.
                referenceFactory.ensureIsAlive();
                // Counted before the task is queued so stop() sees it at once; the finally block
                // below undoes this whether the task finishes normally or throws.
                tasksInProgressCounter.incrementAndGet();

                return super.submit(() -> {
                    try {
                        // Throwables are caught here instead of being left in the returned Future,
                        // so they are counted and logged.
                        referenceFactory.oomSafeRun(r);
                    } catch (Throwable t) {
                        unhandledExceptions.incrementAndGet();

                        if (unhandledExceptionNotSent) {
                            logger.error("Exception while processing JarLoadMonitor task: %s", t);
                            unhandledExceptionNotSent = false;
                        } else {
                            logger.debug("Exception while processing JarLoadMonitor task: %s", t);
                        }
                    } finally {
                        tasksCompletedCounter.incrementAndGet();
                        tasksInProgressCounter.decrementAndGet();
                    }
                });
            }
        };
        // Tweaks.requestFullJarLoadedEvents is passed to the monitor that answers detail requests.
        jarDetailsRequestMonitor = new JarDetailsRequestMonitor(Tweaks.requestFullJarLoadedEvents);

        // The option is read in kilobytes, as the log message in allocateTempFile shows, and
        // scaled to bytes: a value of 512 gives 524288 bytes.
        final long fileCacheSize = 1024L * Options.maxJarFileCacheSize.getLong();
        final long maxQueueSize = Tweaks.jarLoadMonitorTaskQueueSize;
        final boolean waitAllJarRequests = Tweaks.WAIT_ALL_JAR_REQUESTS;

        // The temp file monitor gets the same single-thread executor plus the byte budget, the
        // queue limit and the wait-all flag.
        tempFilesMonitor = new TempFilesMonitor(executorService, referenceFactory, fileCacheSize, maxQueueSize, waitAllJarRequests);
    }

    @Override
    public void start() {
        logger.trace("start");

        // Both monitors are started before the class-path jars are reported, because those
        // pipelines allocate temp files and wait for details through them.
        tempFilesMonitor.start();
        jarDetailsRequestMonitor.start();

        reportClassPathJars();

        // Clears a flag left by an earlier cancel(), so a later stop() waits for work again.
        terminated = false;
    }

    @Override
    public void stop(final Utils.Deadline deadline) {
        // Polls every 10 ms until no work is pending, the deadline expires, cancel() was called or
        // the thread is interrupted, then shuts down the monitors and the executor.
        int cnt = 0;
        boolean cont;
        logger.trace("stop started, deadline=%s", deadline);

        do {
            // Snapshot of every source of pending work: detail responses and pipelines in
            // progress, queued or running tasks, unconfirmed events, and requests either monitor
            // still expects.
            final long mec = eventsProcessingInProgress.get().size();
            final long tc = tasksInProgressCounter.get();
            final long tcc = tasksCompletedCounter.get();
            final boolean jdc = jarDetailsRequestMonitor.expectingRequests();
            final boolean tfc = tempFilesMonitor.expectingRequests();
            final long eip = eventsSendingInProgress.get().get();

            // Keeps waiting only while the deadline is open and at least one of these shows
            // pending work.
            cont = !Utils.Deadline.hasExpired(deadline) && (mec > 0 || tc > 0 || eip > 0 || jdc || tfc);

            try {
                // cancel() sets this flag, so stop() skips further waiting and goes straight to
                // shutdown.
                if (terminated) {
                    logger.trace("cancel => break from stop method loop");

                    break;
                }

                // cnt cycles through 0 to 499, so progress is traced on every 500th pass, roughly
                // every five seconds at the 10 ms sleep, and once more on the final pass.
                if ((0 == (cnt = (cnt + 1) % 500)) || !cont) {
                    logger.trace("stop in progress: deadline=%d, eventsProcessingInProgress=%d,  tasksInProgressCounter=%d, eventsSendingInProgress=%d, tasksCompletedCounter=%d, expectingDetails=%s:%s",
                            deadline.remainder(TimeUnit.MILLISECONDS), mec, tc, eip, tcc, jdc, tfc);
                }

                if (cont) {
                    Thread.sleep(10);
                }
            } catch (final InterruptedException e) {
                // An interrupt ends the waiting early; shutdown still follows below.
                break;
            }
        } while (cont);

        // The monitors are stopped only after the wait, then shutdownNow interrupts the running
        // task and drops any still queued.
        jarDetailsRequestMonitor.stop(deadline);
        tempFilesMonitor.stop(deadline);

        executorService.shutdownNow();

        logger.trace("stop finished, exiting, deadline=%s, unhandledExceptions=%d", deadline, unhandledExceptions.get());

        // Logs the tracker of each jar whose pipeline had not finished when the wait ended.
        for (JarAccess jarAccess : jarsInProgress.get()) {
            jarAccess.getTracker().info();
        }

        // Debug-only dump of unfinished work and of the cancel counters.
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

    @Override
    public void terminate() {
        // cancel() only sets the flag read by stop(); the executor shutdown here is what halts
        // pending tasks.
        cancel();
        executorService.shutdownNow();
    }

    private static volatile JarLoadService instance;

    /**
     * Double-checked locking on the volatile field: once an instance exists, the arguments of
     * later calls are ignored.
     */
    public static JarLoadService getInstance(final VmEventConsumer eventConsumer, final ReferenceFactory referenceFactory) {
        if (instance == null) {
            synchronized (JarLoadService.class) {
                if (instance == null) {
                    instance = new JarLoadService(eventConsumer, referenceFactory);
                }
            }
        }

        return instance;
    }

    /**
     * Cleanup in all case, scenarios:
     * 1. job.onSuccess is invoked
     * 2. job.onError is invoked
     * 3. eventConsumer.eventConsumer threw exception before job.onSuccess or job.onError has been invoked
     */
    private void postEvent(final VMEvent event) {
        // Raised before the callbacks are wrapped and before posting, so the count covers the
        // event from this point until either callback has run.
        eventsSendingInProgress.get().incrementAndGet(event);
        // onSuccessAppend passes the previously set handler as r, which may be null, and installs
        // a wrapper that runs it and then lowers the count in a finally block, so a throwing
        // handler still lowers it.
        event.onSuccessAppend(r -> () -> {
            try {
                if (r != null) {
                    r.run();
                }
            } finally {
                eventsSendingInProgress.get().decrementAndGet(event);
            }
        }).onErrorAppend(r -> (exception) -> {
            try {
                if (r != null) {
                    r.accept(exception);
                }
            } finally {
                eventsSendingInProgress.get().decrementAndGet(event);
            }
        });

        try {
            // Failures thrown directly by the consumer are routed to callOnError below rather than
            // propagated.
            VMEventHelper.postVMJarLoadedEvent(eventConsumer, event);
        } catch (Throwable t) {
            // The appended error callback below lowers the count.
            logger.trace("failed to post VMEvent: %s", t);

            // Non-runtime throwables are wrapped so callOnError always receives a
            // RuntimeException.
            if (t instanceof RuntimeException) {
                event.callOnError((RuntimeException)t);
            } else {
                event.callOnError(new RuntimeException(t));
            }
        }
    }

    /**
     * Entry point to notify JarLoadService about the fact jar file has been loaded
     */
    public void notifyJarLoad(final URL url, final JarFile jar) {
        // Both the feature flag and the Tweaks switch must be on; otherwise the call returns
        // without any work.
        if (!FeatureFlagsConfiguration.notifyJarLoaded()) {
            return;
        }

        if (!Tweaks.ENABLE_NOTIFY_JAR_LOAD_CALLBACK) {
            return;
        }

        try {
            logger.trace("notifyJarLoad: url(%s), jar(%s)", url,
                    com.lanmeno.crs.javaagent.client.util.Utils.toStringWithIdentityHash(jar));

            // The builder returns null for a URL it cannot map to a source; in that case nothing
            // is reported.
            final JarSource jarSource = new JarSource.Builder().fromUrl(url).withCache(sourceCache).build();

            if (jarSource != null) {
                logger.debug("Creating pipeline for url=%s and jar=%s ... %s", url, jar, jarSource.toString());
                // This overload passes the already opened JarFile to the factory, while the
                // URL-only overload below passes CLASS_LOADING as the initiator.
                processJarLoad(AsyncPipeline.<JarAccess>first(() -> jarAccessFactory.create(jarSource, jar)));
            }
        } catch (Throwable t) {
            // Every throwable is caught and printed to stderr, so a reporting failure never
            // propagates into the caller that loaded the jar; the stack trace is printed only with
            // DEBUG_JARLOAD.
            System.err.println("error: unexpected exception in CRS: " + t);
            if (Tweaks.DEBUG_JARLOAD) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Same flow as the overload above, but the JarAccess is created from the source alone with
     * CLASS_LOADING as the initiator.
     */
    public void notifyJarLoad(final URL url) {
        if (!FeatureFlagsConfiguration.notifyJarLoaded()) {
            return;
        }

        if (!Tweaks.ENABLE_NOTIFY_JAR_LOAD_CALLBACK) {
            return;
        }

        try {
            logger.trace("notifyJarLoad: url(%s)", url);

            final JarSource jarSource = new JarSource.Builder().fromUrl(url).withCache(sourceCache).build();

            if (jarSource != null) {
                logger.debug("Creating pipeline for url=%s ... %s", url, jarSource.toString());
                processJarLoad(AsyncPipeline.<JarAccess>first(() -> jarAccessFactory.create(jarSource, JarAccess.InitiatedBy.CLASS_LOADING)));
            }
        } catch (Throwable t) {
            System.err.println("error: unexpected exception in CRS: " + t);
            if (Tweaks.DEBUG_JARLOAD) {
                t.printStackTrace();
            }
        }

    }

    /**
     * Shared by the three public source and class-path entry points; it checks only the feature
     * flag, and each caller checks its own Tweaks switch first.
     */
    private void notifyClassPathEntryOrSourceSeen(final String source, final JarAccess.InitiatedBy initiatedBy) {
        if (!FeatureFlagsConfiguration.notifyJarLoaded()) {
            return;
        }

        try {
            logger.trace("notifyClassPathEntryOrSourceSeen: source(%s), initiatedBy(%s)", source, initiatedBy);

            // Built from a source string instead of a URL; a null result means nothing is
            // reported.
            final JarSource jarSource = new JarSource.Builder().fromSource(source).withCache(sourceCache).build();

            if (jarSource != null) {
                logger.debug("Creating pipeline for source=%s ... %s", source, jarSource.toString());
                processJarLoad(AsyncPipeline.<JarAccess>first(() -> jarAccessFactory.create(jarSource, initiatedBy)));
            }
        } catch (Throwable t) {
            // As in notifyJarLoad, every throwable is caught here and printed instead of being
            // rethrown.
            System.err.println("error: unexpected exception in CRS: " + t);
            if (Tweaks.DEBUG_JARLOAD) {
                t.printStackTrace();
            }
        }
    }

    /**
     * This method does not keep reference to file or open input stream.
     */
    public void notifyClassSourceSeen(final String source) {
        if (!FeatureFlagsConfiguration.notifyJarLoaded()) {
            return;
        }

        // Class sources are reported only when ENABLE_NOTIFY_JAR_LOAD_BY_CLASSLOAD is on.
        if (!Tweaks.ENABLE_NOTIFY_JAR_LOAD_BY_CLASSLOAD) {
            return;
        }

        notifyClassPathEntryOrSourceSeen(source, JarAccess.InitiatedBy.CLASS_LOADING);
    }

    /**
     * This method does not keep reference to file or open input stream.
     */
    public void notifyClassPathEntrySeen(final String source) {
        if (!FeatureFlagsConfiguration.notifyJarLoaded()) {
            return;
        }

        // Class-path entries are gated by ENABLE_NOTIFY_JAR_LOAD_CLASS_PATH.
        if (!Tweaks.ENABLE_NOTIFY_JAR_LOAD_CLASS_PATH) {
            return;
        }

        notifyClassPathEntryOrSourceSeen(source, JarAccess.InitiatedBy.CLASS_PATH_ENTRY);
    }

    /**
     * This method does not keep reference to file or open input stream.
     */
    public void notifyClassPathEntryByManifestSeen(final String source) {
        if (!FeatureFlagsConfiguration.notifyJarLoaded()) {
            return;
        }

        // Entries found in a manifest share the class-path switch but are tagged
        // CLASS_PATH_ENTRY_BY_MANIFEST.
        if (!Tweaks.ENABLE_NOTIFY_JAR_LOAD_CLASS_PATH) {
            return;
        }

        notifyClassPathEntryOrSourceSeen(source, JarAccess.InitiatedBy.CLASS_PATH_ENTRY_BY_MANIFEST);
    }

    @Override
    public void cancel() {
        // Only sets the flag read by stop(); pipelines already queued keep running.
        terminated = true;
    }

    private void postJarError(final JarAccess jarAccess, final VMEventHelper.JarLoadProcessingError je, final Exception e) {
        // Only tempfs failures feed this counter; other error kinds are posted without counting.
        if (je == VMEventHelper.JarLoadProcessingError.TEMPFS_LIMIT) {
            jarFilesCanceledDueToTempfsLimit.incrementAndGet();
        }

        // The error event is built from the JarAccess, error kind and exception, and posted
        // through postEvent so it is counted until confirmed.
        final VMEvent eventWithError = VMEventHelper.jarLoadEventWithError(null, jarAccess, je, e);
        postEvent(eventWithError);
    }

    /**
     * Always call either holder.cancel(...), or holder.next(...) to avoid leaking
     */
    private Function<AsyncResourceHandler<JarAccess>, AsyncResourceHandler<JarAccess>> allocateTempFile(
            final AsyncPipeline<JarAccess> context) {
        // The stage returns holder.next() at once; the rest happens in the allocation callback,
        // which continues or cancels the pipeline later.
        return holder -> {
            final JarAccess ja = holder.getObject();

            ja.getTracker().trace(JarTrackerEnum.BEFORE_TEMP_ALLOCATION);
            logger.trace("requesting temp file for jarAccess=%s; holder=%s", ja, holder);

            // requests tempfs resources if needed
            tempFilesMonitor.allocate(ja.requiredTempfsSpace()).whenComplete((tmp, exception) -> {
                // Any failure cancels the holder, so the stages after this one never run for this
                // jar.
                if (exception != null) {
                    // Cancellation marks the tracker canceled and passes the same exception on,
                    // without posting an error event.
                    if (exception instanceof CancellationException) {
                        holder.getObject().getTracker().cancel((Exception)exception);
                        holder.cancel((Exception)exception);
                    } else {
                        // An exceeded tempfs budget is the one failure that also posts an error
                        // event, tagged TEMPFS_LIMIT.
                        if (exception instanceof InsufficientTempfsLimitException) {
                            logger.trace("temp file allocation failure for jarAccess=%s, => not enough space (%s[Kb] limit); holder=%s",
                                    ja, Options.maxJarFileCacheSize.getLong(), holder);

                            ja.getTracker().trace(JarTrackerEnum.ON_NOT_ENOUGH_TEMPFS_LIMIT);

                            postJarError(holder.getObject(), VMEventHelper.JarLoadProcessingError.TEMPFS_LIMIT,
                                    (InsufficientTempfsLimitException)exception);

                            holder.getObject().getTracker().traceError((InsufficientTempfsLimitException)exception);
                            holder.cancel((InsufficientTempfsLimitException)exception);
                        } else {
                            // Monitor errors and any other failures are both traced and passed on
                            // wrapped in a RuntimeException.
                            if (exception instanceof MonitorServiceException) {
                                holder.getObject().getTracker().traceError((Exception)exception);
                                holder.cancel(new RuntimeException(exception));
                            } else {
                                holder.getObject().getTracker().traceError((Exception)exception);
                                holder.cancel(new RuntimeException(exception));
                            }
                        }
                    }

                    return;
                }

                logger.trace("temp file allocated jarAccess=%s, tempFile=%s; holder=%s", ja, tmp, holder);

                // A null temp file means the monitor found no tempfs space is needed for this jar.
                if (tmp != null) {
                    ja.getTracker().trace(JarTrackerEnum.TEMPFILE_ALLOCATED);

                    // The holder's finalizer deletes the temp file; the boolean returned by
                    // delete() is ignored.
                    holder.finalizer = () -> {
                        logger.trace("[allocateTempFile$finalizer] deleting temp file[%s] associated with jarAccess=%s; holder=%s",
                                tmp, ja, holder);

                        //no matter what, drop tmp file..
                        tmp.delete();
                    };
                } else {
                    logger.trace("temp file is not required for jarAccess=%s; holder=%s", ja, holder);

                    ja.getTracker().trace(JarTrackerEnum.TEMPFILE_IS_NOT_REQUIRED);
                }

                try {
                    // An IOException while acquiring resources cancels the pipeline, which
                    // deletes the temp file.
                    ja.acquireResources(tmp);
                } catch (final IOException ex) {
                    holder.getObject().getTracker().traceError(ex);
                    holder.cancel(new RuntimeException(ex));
                    return;
                }

                // Moves the same JarAccess to the next stage only after its resources were
                // acquired.
                holder.next().accept(ja);
            });

            //return to detach from current error handler
            return holder.next();
        };
    }

    /**
     * Always call either holder.cancel(...), or holder.next(...) to avoid leaking
     */
    private Function<AsyncResourceHandler<JarAccess>, AsyncResourceHandler<JarAccess>> reportClassPathEntriesByManifest(
            final AsyncPipeline<JarAccess> context) {
        // Each Class-Path entry of the manifest starts its own independent pipeline through
        // notifyClassPathEntryByManifestSeen; this stage does not wait for them before continuing.
        return holder -> {
            holder.getObject().getTracker().trace(JarTrackerEnum.BEFORE_REPORT_CLASS_PATH_ATTRIBUTE);
            logger.trace("reporting jars initiated by class-path properties from manifest file for jarAccess=%s; holder=%s", holder.getObject(), holder);

            holder.getObject().forEachManifestClassPathEntry(s -> {
                notifyClassPathEntryByManifestSeen(s);
            });

            // The holder always moves on here, whether or not the manifest had any entries.
            holder.next().accept(holder.getObject());

            //return to detach from current error handler
            return holder.next();
        };
    }

    /**
     * Records one detail response; each instance goes into eventsProcessingInProgress while the
     * response is handled, so stop() waits for it, and toString feeds debug dumps.
     */
    private class DetailsRequestInfo {
        private final DetailsLevel details;
        private final JarAccess jarAccess;
        private final Exception exception;

        public DetailsRequestInfo(DetailsLevel details, JarAccess jarAccess, Exception exception) {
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
     * Always call either holder.cancel(...), or holder.next(...) to avoid leaking
     */
    private Function<AsyncResourceHandler<JarAccess>, AsyncResourceHandler<JarAccess>> reportMinimalEventAndWaitDetails(
            final AsyncPipeline<JarAccess> context) {
        // Posts the minimal event and joins two independent signals, its confirmation and the
        // detail response, through a countdown of two before the next stage runs.
        return holder -> {
            holder.getObject().getTracker().trace(JarTrackerEnum.BEFORE_REPORT_MINIMAL_EVENT);
            PerformanceMetrics.logJarLoadEventReported();

            // The finalizer logs the confirmation metric whenever the holder finishes, matching
            // the report metric logged just above.
            holder.finalizer = () -> {
                holder.getObject().getTracker().trace(JarTrackerEnum.MINIMAL_EVENT_FINALIZER);
                PerformanceMetrics.logJarLoadEventConfirmed();
            };

            //2 calls are expected on CountdownRunner:
            //- onSuccess callback of minimal VM jar event being completed
            //- details is received (or canceled, e.g. timed out)
            final CountdownRunnable<AsyncResourceHandler<JarAccess>, RuntimeException, RuntimeException> cr =
                    new CountdownRunnable<>(2, (h) -> {
                        holder.getObject().getTracker().trace(JarTrackerEnum.MINIMAL_EVENT_ON_COUNTDOWN);

                        //call next handler if no error happened
                        h.next().accept(h.getObject());
                    }, (h, e) -> {
                        // Cancellations are not marked on the tracker here; the onError path below
                        // already did that.
                        if (!(e instanceof CancellationException)) {
                            h.getObject().getTracker().cancel(e);
                        }

                        //call detailed error handler on fail
                        h.next().cancel(e);
                    });

            // Success of the minimal event gives the first of the two countdown calls.
            final VMEvent minimal = VMEventHelper.prepareMinimalEvent(holder.getObject());
            minimal.onSuccess(() -> {
                holder.getObject().getTracker().trace(JarTrackerEnum.MINIMAL_EVENT_SENT_SUCCESSFULLY);
                logger.trace("(check if called) onSuccess: %s; holder=%s", holder.getObject(), holder);

                cr.runOrDecrement(holder);
            });

            // On any failure the pending detail wait is canceled too, and the countdown fails,
            // which cancels the next stage through its error branch.
            minimal.onError((exception) -> {
                if (exception instanceof CancellationException) {
                    holder.getObject().getTracker().cancel(null);
                    jarDetailsRequestMonitor.cancel(holder.getObject());

                    cr.cancel(holder, exception);
                } else {
                    holder.getObject().getTracker().trace(JarTrackerEnum.MINIMAL_EVENT_WAS_NOT_SENT_DUE_TO_ERROR);
                    jarDetailsRequestMonitor.cancel(holder.getObject());

                    cr.cancel(holder, exception);
                }
            });

            // The detail callback is handled as a small pipeline on the executor, so the response
            // is processed on the worker thread like the other stages.
            jarDetailsRequestMonitor.waitFor(executorService, holder.getObject(), (details, exception) -> {
                DetailsRequestInfo detailsForDebug = new DetailsRequestInfo(details, holder.getObject(), exception);
                AsyncPipeline.first(() -> holder)
                        .next(AsyncPipeline::notNull)
                        .step((h) -> {
                            // The DetailsRequestInfo is added to eventsProcessingInProgress, and
                            // the finalizer removes it again.
                            h.finalizer = () -> eventsProcessingInProgress.get().remove(detailsForDebug);
                            eventsProcessingInProgress.get().add(detailsForDebug);
                        })
                        .step((h) -> {
                            holder.getObject().getTracker().trace(JarTrackerEnum.JAR_DETAILS_RECEIVED);
                            logger.trace("(on response) jarAccess=%s, detailsLevel=%s, cause=%s; holder=%s", holder.getObject(), details, exception, holder);

                            // A failed detail request fails the countdown with a wrapped
                            // exception, even if the minimal event was confirmed.
                            if (exception != null) {
                                cr.cancel(holder, new RuntimeException("wrap: ", exception));
                                return;
                            }

                            // With NONE the countdown gets only the minimal event's call, so it
                            // stays short of two and the nested and full-event stages are not
                            // reached; finalize() ends the holder instead, and JAR_DETAILS_NONE is
                            // one of the final statuses the processJarLoad finalizer accepts.
                            if (details == DetailsLevel.NONE) {
                                holder.getObject().getTracker().traceDetails(JarDetailsEnum.NOT_NEEDED);
                                holder.getObject().getTracker().trace(JarTrackerEnum.JAR_DETAILS_NONE);

                                //call history end from finalizer, but skip other countdowns ...
                                holder.finalize();

                                return;
                            }

                            // ALL_HASHES is the only other level handled; it gives the second
                            // countdown call.
                            assert (details == DetailsLevel.ALL_HASHES);

                            holder.getObject().getTracker().traceDetails(JarDetailsEnum.REQUESTED);
                            holder.getObject().getTracker().trace(JarTrackerEnum.JAR_DETAILS_ALL_HASHES);

                            //count down; next handler runs once the minimal event is confirmed as well
                            cr.runOrDecrement(holder);
                        })
                        .start(executorService);
            });

            // put event to queue
            postEvent(minimal);

            //return to detach from current error handler
            return holder.next();
        };
    }

    /**
     * Always call either holder.cancel(...), or holder.next(...) to avoid leaking
     */
    private Function<AsyncResourceHandler<JarAccess>, AsyncResourceHandler<JarAccess>> reportAllNestedJars(
            final AsyncPipeline<JarAccess> context) {
        // Waits for the parent and all its nested jars before moving on, by counting down once for
        // the parent and once per nested pipeline that finishes.
        return holder -> {
            holder.getObject().getTracker().trace(JarTrackerEnum.BEFORE_REPORTING_NESTED);

            final JarAccess jarAccess = holder.getObject();
            logger.trace("report nested jars: jarAccess=%s; holder=%s", jarAccess, holder);

            final List<JarAccess> jars = new ArrayList<>();

            // Nested entries are collected into a list first so their number is known before the
            // countdown is created.
            jarAccess.forEachJarEntry(je -> {
                jars.add(je);
            });

            logger.trace("report nested jars: jarAccess=%s, children-N=%d; holder=%s", jarAccess, jars.size(), holder);

            //registration event needs to be pre-built for further reuse
            VMEventHelper.prepareMinimalEvent(jarAccess);

            //NOTE: call parent finalizer always in case of 'forced full mode' enabled, count child otherwise.
            final int triggerAfter = (Tweaks.forceFullJarLoadedEvents && !Tweaks.keepNestedToParentOrderOnForceFull) ? 1 : 1 + jars.size();
            // Example: with three nested jars in normal mode the countdown starts at 4, the
            // parent's own call below brings it to 3, and the full event stage runs when the third
            // child finishes; in forced full mode without order keeping it starts at 1, so the
            // parent's call fires it at once.
            final CountdownRunnable<JarAccess, RuntimeException, RuntimeException> cr = new CountdownRunnable<>(triggerAfter, (ha) -> {
                holder.getObject().getTracker().trace(JarTrackerEnum.ALL_NESTED_REPORTED);

                //call next handler only if no error happened
                holder.next().accept(holder.getObject());
            }, (ha, e) -> {
                // A failure in any child posts a NESTED_JAR error event for the parent and cancels
                // the parent's pipeline.
                holder.getObject().getTracker().trace(JarTrackerEnum.NESTED_JAR_REPORTING_ERROR);

                //post event with error
                postJarError(jarAccess, VMEventHelper.JarLoadProcessingError.NESTED_JAR, (Exception)e);

                //and cancel the parent holder
                holder.getObject().getTracker().cancel((Exception)e);
                holder.cancel((Exception)e);
            });

            //count down for the parent itself
            cr.runOrDecrement(null);
            // Each nested jar runs through processJarLoad itself, so jars nested deeper are
            // reported recursively; the extra first stage links the child to this countdown.
            for (final JarAccess je : jars) {
                logger.trace("report nested entry (parent:%s)->(nested:%s); holder=%s", jarAccess, je, holder);

                processJarLoad(
                        AsyncPipeline.first(() -> je)
                                .next((p) -> (h) -> {
                                    // The child's finalizer gives its countdown call, and its
                                    // error handler fails the countdown with a wrapped exception.
                                    h.finalizer = () -> cr.runOrDecrement(je);
                                    h.errorHandler = (e) -> cr.cancel(h.getObject(),
                                            new RuntimeException("nested jar processing exception", e));
                                    // The child passes its JarAccess on to the stages that
                                    // processJarLoad appends.
                                    h.next().accept(h.getObject());

                                    //return to detach from current error handler
                                    return h.next();
                                })
                );
            }

            //return to detach from current error handler
            return holder.next();
        };
    }

    /**
     * Always call either holder.cancel(...), or holder.next(...) to avoid leaking
     */
    private Function<AsyncResourceHandler<JarAccess>, AsyncResourceHandler<JarAccess>> reportFullEvent(
            final AsyncPipeline<JarAccess> context) {
        // Sends the detailed event last, after the nested jars have been reported, and moves on
        // only when it is confirmed.
        return holder -> {
            holder.getObject().getTracker().trace(JarTrackerEnum.BEFORE_REPORT_FULL_EVENT);

            final JarAccess jarAccess = holder.getObject();
            logger.trace("postFull after all children, jarAccess=%s; holder=%s", jarAccess, holder);

            // Fills the event cached on the JarAccess, the same one prepared earlier by
            // prepareMinimalEvent, with the detailed data.
            VMEventHelper.prepareDetailed(jarAccess.getCache().vmEvent, jarAccess);

            // Confirmation moves the holder on to its finalizers; an error cancels the holder.
            jarAccess.getCache().vmEvent.onSuccess(() -> {
                holder.getObject().getTracker().trace(JarTrackerEnum.FULL_EVENT_SENT_SUCCESFULLY);

                holder.next().accept(holder.getObject());
            }).onError((exception) -> {
                holder.getObject().getTracker().traceError(exception);
                holder.cancel(exception);
            });

            // put event to queue
            postEvent(jarAccess.getCache().vmEvent);

            //return to detach from current error handler
            return holder.next();
        };
    }

    /**
     * ProcessJarLoad is an entry method to call to process .jar file.
     *
     * Notes for JavaDoc : it shall be allowed to call the method multiple times on the same jarAccess since it is called
     * both from  notifyJarLoad and from its nested entries processing code.
     */
    public void processJarLoad(final AsyncPipeline<JarAccess> pipeline) {
        // Forced full mode skips the minimal event and the detail wait, so the only final status
        // the finalizer accepts is FULL_EVENT_SENT_SUCCESFULLY.
        if (Tweaks.forceFullJarLoadedEvents) {
            pipeline
                    .next(AsyncPipeline::notNull)
                    .step((h) -> h.errorHandler = (e) -> h.getObject().getTracker().traceError(e))
                    .step((h) -> {
                        h.getObject().getTracker().traceDetails(JarDetailsEnum.FORCED);
                    })
                    .step((h) -> h.errorHandler = (e) -> {
                        // Every error reaching this handler counts the jar as canceled.
                        jarFilesCanceledTotal.incrementAndGet();
                    })
                    .step((h) -> h.finalizer = () -> {
                        // step handles internal error
                        h.getObject().getTracker().assertStatusIn(
                                String.format("after processing jarAccess=(%s); holder=%s",
                                        com.lanmeno.crs.javaagent.client.util.Utils.toStringWithIdentityHash(h.getObject()), h),
                                JarTrackerEnum.FULL_EVENT_SENT_SUCCESFULLY
                        );

                        // The tracker is closed and printed only after the final status was
                        // checked.
                        h.getObject().getTracker().finish();
                        h.getObject().getTracker().info();
                    })
                    .step((h) -> {
                        // The jar is kept in jarsInProgress for the life of its pipeline; the
                        // finalizer removes it, which lets stop() list unfinished jars.
                        h.finalizer = () -> jarsInProgress.get().remove(h.getObject());
                        jarsInProgress.get().add(h.getObject());
                    })
                    .step((h) -> {
                        // While present here the jar keeps stop() waiting; the finalizer removes
                        // it when the pipeline ends.
                        h.finalizer = () -> eventsProcessingInProgress.get().remove(h.getObject());
                        eventsProcessingInProgress.get().add(h.getObject());
                    })
                    .next(this::allocateTempFile)
                    .next(this::reportClassPathEntriesByManifest)
                    .next(this::reportAllNestedJars)
                    .next(this::reportFullEvent)
                    .start(executorService);

            return;
        }

        // Normal mode: allocate, report manifest entries, send the minimal event and wait for
        // details, then report nested jars and the full event.
        pipeline
                .next(AsyncPipeline::notNull)
                .step((h) -> h.errorHandler = (e) -> {
                    // explicit cancellation handling must be done via later steps
                    // since the behaviour depends on following steps ...
                    if (!(e instanceof CancellationException)) {
                        // Non-cancellation errors are traced on the jar's tracker.
                        h.getObject().getTracker().traceError(e);
                    }
                })
                .step((h) -> h.errorHandler = (e) -> {
                    // Every error reaching this handler counts the jar as canceled, cancellations
                    // included.
                    jarFilesCanceledTotal.incrementAndGet();
                })
                .step((h) -> h.finalizer = () -> {
                    // step handles internal error
                    h.getObject().getTracker().assertStatusIn(
                            String.format("after processing jarAccess=(%s); holder=%s",
                                    com.lanmeno.crs.javaagent.client.util.Utils.toStringWithIdentityHash(h.getObject()), h),
                            JarTrackerEnum.FULL_EVENT_SENT_SUCCESFULLY,
                            JarTrackerEnum.JAR_DETAILS_NONE,
                            JarTrackerEnum.MINIMAL_EVENT_FINALIZER
                    );

                    // Three final statuses are accepted in this mode: full event sent, no details
                    // needed, or the minimal event's finalizer reached.
                    h.getObject().getTracker().finish();
                    h.getObject().getTracker().info();
                })
                .step((h) -> {
                    // As in the forced branch, the jar is tracked by identity until its pipeline
                    // ends.
                    h.finalizer = () -> jarsInProgress.get().remove(h.getObject());
                    jarsInProgress.get().add(h.getObject());
                })
                .step((h) -> {
                    // The finalizer takes the jar out of the set that stop() polls.
                    h.finalizer = () -> eventsProcessingInProgress.get().remove(h.getObject());
                    eventsProcessingInProgress.get().add(h.getObject());
                })
                .next(this::allocateTempFile)
                .next(this::reportClassPathEntriesByManifest)
                .next(this::reportMinimalEventAndWaitDetails)
                .step((h) -> {
                    // Unless postponeExitUntilNoUnconfirmedJars is set, the jar leaves
                    // eventsProcessingInProgress once details arrive, so stop() no longer waits
                    // for its nested jars or full event.
                    if (!Tweaks.postponeExitUntilNoUnconfirmedJars) {
                        eventsProcessingInProgress.get().remove(h.getObject());
                    }
                })
                .next(this::reportAllNestedJars)
                .next(this::reportFullEvent)
                .start(executorService);
    }

    /**
     * Reports classpath entries
     */
    private void reportClassPathJars(final Collection<String> jars) {
        // Each entry is handled on its own; an exception is logged as a warning and the loop goes
        // on with the next entry.
        for (final String jar : jars) {
            try {
                notifyClassPathEntrySeen(jar);
            } catch (Exception e) {
                logger.warning("unexpected problem handling ClassPath entry %s: %s", jar, e);
            }
        }
    }

    /**
     * Reports java.class.path first, then the system class loader's URL list; an entry present in
     * both is passed on twice, since nothing here removes duplicates.
     */
    private void reportClassPathJars() {
        reportClassPathJars(getClassPathJarList());
        reportClassPathJars(getSystemClassLoaderURLClassPath());
    }

    /**
     * Reads the private ucp field of the system class loader by reflection and calls its getURLs
     * method; any failure, such as a missing field or denied access, yields an empty list.
     */
    private List<String> getSystemClassLoaderURLClassPath() {
        try {
            final ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();

            //noinspection rawtypes
            final Class systemClassLoaderClass = systemClassLoader.getClass();
            final Field ucp = systemClassLoaderClass.getDeclaredField("ucp");

            ucp.setAccessible(true);

            final Object urlClassPath = ucp.get(systemClassLoader);
            final Method getURLs = urlClassPath.getClass().getDeclaredMethod("getURLs");

            getURLs.setAccessible(true);

            final URL urls[] = (URL[])getURLs.invoke(urlClassPath);
            // URL paths are joined with ':' into one class-path string: file:/a/x.jar and
            // file:/b/y.jar give "/a/x.jar:/b/y.jar", which ClassPathToSource.process then splits
            // into sources.
            final String classPathString = Arrays.stream(urls)
                    .map(u -> Objects.toString(u.getPath()))
                    .collect(Collectors.joining(":"))
                    ;

            logger.debug("SystemClassLoader.ucp=%s", classPathString);

            return ClassPathToSource.process(classPathString);

        } catch (final Throwable t) {
            logger.debug("Failed to check SystemClassLoader.ucp due to: %s", t);

            return Collections.emptyList();
        }
    }

    private List<String> getClassPathJarList() {
        // The same splitting is applied to the java.class.path system property.
        final String classPath = System.getProperty("java.class.path");
        logger.debug("java.class.path=%s", classPath);

        return ClassPathToSource.process(classPath);
    }
}
