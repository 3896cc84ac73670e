/*
 * Tracks jars that the JVM loads or lists on its class path and reports each as jar-loaded events
 * through the client. Each notification becomes a JarSource, then a JarAccess, which runs through
 * an asynchronous pipeline started on a one-thread daemon executor. The pipeline reserves temp
 * space, reports the jar's manifest Class-Path entries, and may post a minimal event and wait for
 * a details request. It then reports nested jars as pipelines of their own and finally posts the
 * full event. Shared counters and a set of jars in flight let stop() wait for outstanding work
 * before it shuts down the helper monitors and the executor. start() must run first so the helper
 * monitors are running before class path jars are queued.
 */
package com.lanmeno.crs.javaagent.client.rework.jars;

import com.lanmeno.crs.javaagent.client.Client;
import com.lanmeno.crs.javaagent.client.Options;
import com.lanmeno.crs.javaagent.client.PerformanceMetrics;
import com.lanmeno.crs.javaagent.client.Tweaks;
import com.lanmeno.crs.javaagent.client.Utils;
import com.lanmeno.crs.javaagent.client.models.VMEvent;
import com.lanmeno.crs.javaagent.client.rework.jars.utils.LRU;
import com.lanmeno.crs.javaagent.client.rework.jars.utils.MyAtomicLongDebuggable;
import com.lanmeno.crs.javaagent.client.rework.jars.utils.MySetDebuggable;
import com.lanmeno.crs.javaagent.client.rework.jars.utils.async.AsyncPipeline;
import com.lanmeno.crs.javaagent.client.rework.jars.utils.async.AsyncResourceHandler;
import com.lanmeno.crs.javaagent.client.service.AbstractJarLoadMonitor;
import com.lanmeno.crs.javaagent.client.util.LRUCache;
import com.lanmeno.crs.javaagent.jar.ZipTools;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.jar.JarFile;

/**
 * Eager singleton whose mutable client field is replaced by every getInstance call, so events are
 * posted with whichever client was passed last.
 */
public final class JarLoadMonitor extends AbstractJarLoadMonitor {

    /**
     * Built during class initialization, so the constructor, including the SHA-256 lookup and
     * executor creation, runs once per class loader.
     */
    private static final JarLoadMonitor instance = new JarLoadMonitor();

    private final AtomicBoolean started = new AtomicBoolean();
    private final ExecutorService executorService;
    /**
     * Kept as a field so the overridden submit can check the backlog before accepting a task.
     */
    private final BlockingQueue<Runnable> executorServiceQueue;

    private volatile Utils.Deadline deadline;
    /**
     * Set by cancel() to break the wait loop in stop(); start() sets it back to false after
     * queuing class path jars.
     */
    private volatile boolean terminated = false;

    private final Logger logger = Logger.getLogger(getClass());

    // factory + cache
    private final JarAccessFactory jarAccessFactory;
    private final TempFilesMonitor tempFilesMonitor;
    private final JarDetailsRequestMonitor jarDetailsRequestMonitor;
    private final SourceCache sourceCache;
    /**
     * Read by postEvent on the executor thread whenever an event is posted.
     */
    private Client client;

    //statistics
    private final AtomicLong tasksInProgressCounter = new AtomicLong(); // tasks submitted to the executor and not yet finished
    /**
     * Appears only in stop()'s progress log and is not part of its wait condition.
     */
    private final AtomicLong tasksCompletedCounter = new AtomicLong();
    //statistics for unconfirmed jar load events
    private final AtomicLong jarFilesCanceledDueToTempfsLimit = new AtomicLong();
    /**
     * Incremented by the error handler that processJarLoad installs, once for each pipeline that
     * is cancelled.
     */
    private final AtomicLong jarFilesCanceledTotal = new AtomicLong();
    /**
     * Counts tasks that threw out of the submit wrapper; the value is printed when stop()
     * finishes.
     */
    private final AtomicLong unhandledExceptions = new AtomicLong();
    // debug tracking for jars in processing
    private final MySetDebuggable<JarAccess> eventsProcessingInProgress = new MySetDebuggable<>("eventsProcessingInProgress");
    /**
     * Raised by postEvent for each event and lowered by that event's success or error callback, so
     * a non-zero value means a send has not yet been answered.
     */
    private final MyAtomicLongDebuggable eventsSendingInProgress = new MyAtomicLongDebuggable("eventsSendingInProgress");
    /**
     * Read once when the instance is built; every notify method returns early when it is false.
     */
    private final boolean doNotifyJarLoad;

    private JarLoadMonitor() {
        // If SHA-256 is unavailable, digest stays null and that null is handed to
        // JarAccessFactory.
        MessageDigest digest =  null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            logger.error("Failed to initialize SHA-256 MessageDigest: %s", e);
            stop(Utils.Deadline.in(0, TimeUnit.MILLISECONDS));
        }

        // The source cache and the JarAccess factory are both sized by the same
        // Tweaks.jarCacheSize.
        this.sourceCache = new SourceCache(Tweaks.jarCacheSize);
        this.jarAccessFactory = new JarAccessFactory(Tweaks.jarCacheSize, ZipTools.createDefault(), digest);
        this.executorServiceQueue = new LinkedBlockingQueue<Runnable>();
        // One core thread, a maximum of one thread and an unbounded FIFO queue, so tasks run one
        // at a time in submission order.
        this.executorService = new ThreadPoolExecutor(1, 1,
                0L, TimeUnit.MILLISECONDS,
                this.executorServiceQueue,
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r);
                        // Daemon threads do not keep the JVM alive after the application's own
                        // threads end.
                        t.setDaemon(true);
                        return t;
                    }
                }
        ) {
            // Only submit(Runnable) is overridden, so tasks passed to execute() or other submit
            // overloads skip the limit check and the counters. The check uses '>', so with a limit
            // of 100 a submit is still accepted while 100 tasks wait and is refused once 101 are
            // queued.
            public Future<?> submit(final Runnable r) {
                if (executorServiceQueue.size() > Tweaks.jarLoadMonitorTaskQueueSize) {
                    throw new RuntimeException("TaskQueue size limit has been reached: " + Tweaks.jarLoadMonitorTaskQueueSize);
                }
                // Counted before the task is queued, so stop() already sees pending work while the
                // task is still waiting for the worker thread.
                tasksInProgressCounter.incrementAndGet();
                return super.submit(() -> {
                    // The wrapper catches every Throwable so the failure is counted and logged
                    // rather than only stored in the discarded Future, and finally keeps both
                    // counters consistent on either path.
                    try {
                        r.run();
                    } catch (Throwable e) {
                        unhandledExceptions.incrementAndGet();
                        logger.error("Exception while processing JarLoadMonitor task: %s", e);
                    } finally {
                        tasksCompletedCounter.incrementAndGet();
                        tasksInProgressCounter.decrementAndGet();
                    }
                });
            }
        };
        this.jarDetailsRequestMonitor = new JarDetailsRequestMonitor();
        this.tempFilesMonitor = new TempFilesMonitor();
        doNotifyJarLoad = Options.notifyJarLoad.isYes();
    }


    /**
     * The temp file and details monitors start before any class path pipeline is queued, because
     * pipeline steps call their waitFor methods.
     */
    @Override
    public void start() {
        logger.trace("start");
        tempFilesMonitor.start();
        jarDetailsRequestMonitor.start();
        reportClassPathJars();
        terminated = false;
    }

    @Override
    public void stop(Utils.Deadline deadline) {
        logger.trace("stop started, deadline=%s", deadline);
        int cnt = 0;
        /*
            Wait until in-flight jars, tasks, sent events and pending details/temp file requests are done,
            the deadline expires or the monitor gets canceled.
         */
        boolean cont = false;
        // The loop polls every 10 ms until the deadline passes or no jars, tasks, event sends or
        // helper requests remain, whichever comes first.
        do {
            long mec = eventsProcessingInProgress.size();
            long tc = tasksInProgressCounter.get();
            long tcc = tasksCompletedCounter.get();
            boolean jdc = jarDetailsRequestMonitor.expectingRequests();
            boolean tfc = tempFilesMonitor.expectingRequests();
            long eip = eventsSendingInProgress.get();

            // tasksCompletedCounter is only logged; the loop also continues while either helper
            // monitor still expects requests.
            cont = !Utils.Deadline.hasExpired(deadline) && (mec > 0 || tc > 0 || eip > 0 || jdc || tfc);

            try {
                // cancel() cuts the wait short, but the helper monitors and the executor are still
                // stopped below.
                if (terminated) {
                    logger.trace("cancel => break from stop method loop");
                    break;
                }

                // cnt runs 1, 2, …, 499, 0, so progress is logged on every 500th pass (about every
                // five seconds of sleeping) and once more on the final pass when cont is false.
                if ( 0 == (cnt = (cnt + 1) %500)  || !cont) {
                    logger.trace("stop in progress: deadline=%d, eventsProcessingInProgress=%d,  tasksInProgressCounter=%d, eventsSendingInProgress=%d, tasksCompletedCounter=%d, expectingDetails=%s:%s",
                            deadline.remainder(TimeUnit.MILLISECONDS),
                            mec,
                            tc,
                            eip,
                            tcc,
                            jdc,
                            tfc
                    );
                }
                if (cont) {
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                // An interrupt ends the wait, and shutdown below still runs.
                break;
            }

        } while(cont);
        // Helper monitors get the same deadline; shutdownNow then interrupts the running task and
        // drops any tasks still queued.
        jarDetailsRequestMonitor.stop(deadline);
        tempFilesMonitor.stop(deadline);
        executorService.shutdownNow();

        logger.trace("stop finished, exiting, deadline=%s, unhandledExceptions=%d", deadline, unhandledExceptions.get());
        // In debug mode the helper monitors are stopped a second time before the remaining tracked
        // work and caches are dumped.
        if (Tweaks.DEBUG_JARLOAD) {
            // stop all
            logger.trace("unfinished work: ");
            jarDetailsRequestMonitor.stop(deadline);
            tempFilesMonitor.stop(deadline);
            eventsSendingInProgress.dump();
            eventsProcessingInProgress.dump();
            AsyncResourceHandler.dump();
            LRU.dump();
            LRUCache.dump();
            logger.debug("canceled jars due to tempfs limit: %d", jarFilesCanceledDueToTempfsLimit.get());
            logger.debug("canceled jars in total: %d", jarFilesCanceledTotal.get());
        }

    }

    /**
     * Returns the same instance on every call and overwrites its client with the given one.
     */
    public static JarLoadMonitor getInstance(Client client) {
        instance.client = client;
        return instance;
    }


    /**
     * The message mixes units: the file sizes are in bytes and the limit is
     * Options.maxJarFileCacheSize in kilobytes.
     */
    private static class InsufficientTempfsLimit extends RuntimeException {
        public InsufficientTempfsLimit(long size, long sizeWithParents, Object holder) {
            super("File with size=" + size + "[bytes] (with parents=" + sizeWithParents + "[bytes]) is bigger than allowed tempfs consumption limit=" + Options.maxJarFileCacheSize.getLong() + "[Kb]; holder=" + holder);
        }
    }

    /**
     * Postes event, updates appropriate counters etc.
     * @param event event to be sent
     */
    private void postEvent(VMEvent event) {
        // The count is raised before the post so a reply that arrives at once still finds it
        // raised.
        eventsSendingInProgress.incrementAndGet(event);
        // Each appended wrapper runs the callback already registered and then lowers the count in
        // finally, so the count drops even if that callback throws; callbacks set before postEvent
        // therefore run first.
        event.onSuccessAppend(r->()->{
            try {
                if (r!=null) r.run();
            } finally {
                eventsSendingInProgress.decrementAndGet(event);
            }
        });
        event.onErrorAppend(r->()->{
            try {
                if (r!=null) r.run();
            } finally {
                eventsSendingInProgress.decrementAndGet(event);
            }
        });

        try {
            VMEventHelper.postVMJarLoadedEvent(client, event);
        } catch (Throwable t) {
            // The appended error callback lowers the count.
            logger.trace("failed to post VMEvent: %s", t);
            // Fires the error chain by hand when posting throws, so the caller's error callback
            // still runs and the count comes back down.
            event.callOnError();
        }
    }

    /**
     * Main callback for jar
     * @param url url
     * @param jar jar
     */
    @Override
    public void notifyJarLoad(URL url, JarFile jar) {
        // Two gates, the option read at startup and the Tweaks flag, must both allow the callback.
        if (!doNotifyJarLoad) {
            return;
        }

        if (!Tweaks.ENABLE_NOTIFY_JAR_LOAD_CALLBACK) return;
        try {
            logger.trace("notifyJarLoad: url(%s), jar(%s)", url, com.lanmeno.crs.javaagent.client.rework.jars.utils.Utils.toStringWithIdentityHash(jar));
            // The builder may return null for a URL it does not accept; such a load is ignored.
            JarSource jarSource = new JarSource.Builder().fromUrl(url).withCache(this.sourceCache).build();
            if (jarSource != null) {
                logger.debug("Creating pipeline for url=%s and jar=%s ... %s", url, jar, jarSource.toString());
                // The supplier builds the JarAccess from the source and the already opened JarFile
                // as the pipeline's first object.
                this.processJarLoad(AsyncPipeline.first(() -> this.jarAccessFactory.create(jarSource, jar)));
            }
        } catch (Throwable e0) {
            // Every Throwable is caught here, so no exception from jar reporting reaches the code
            // that loaded the jar.
            System.err.println("error: unexpected exception in CRS: " + e0);
            if (Tweaks.DEBUG_JARLOAD) e0.printStackTrace();
        }
    }

    @Override
    public void notifyJarLoad(URL url) {
        if (!doNotifyJarLoad) {
            return;
        }

        if (!Tweaks.ENABLE_NOTIFY_JAR_LOAD_CALLBACK) return;
        try {
            logger.trace("notifyJarLoad: url(%s)", url);
            JarSource jarSource = new JarSource.Builder().fromUrl(url).withCache(this.sourceCache).build();
            if (jarSource != null) {
                logger.debug("Creating pipeline for url=%s ... %s", url, jarSource.toString());
                this.processJarLoad(AsyncPipeline.first(() -> this.jarAccessFactory.create(jarSource, JarAccess.InitiatedBy.CLASS_LOADING)));
            }
        } catch (Throwable e0) {
            System.err.println("error: unexpected exception in CRS: " + e0);
            if (Tweaks.DEBUG_JARLOAD) e0.printStackTrace();
        }
    }

    /**
     * Shared by class-source and class-path notifications; unlike notifyJarLoad it does not check
     * ENABLE_NOTIFY_JAR_LOAD_CALLBACK, since each caller checks its own Tweaks flag first.
     */
    private void notifyClassPathEntryOrSourceSeen(String source, JarAccess.InitiatedBy initiatedBy) {
        if (!doNotifyJarLoad) {
            return;
        }

        try {
            logger.trace("notifyClassPathEntryOrSourceSeen: source(%s), initiatedBy(%s)", source, initiatedBy);
            JarSource jarSource = new JarSource.Builder().fromSource(source).withCache(this.sourceCache).build();
            if (jarSource != null) {
                logger.debug("Creating pipeline for source=%s ... %s", source, jarSource.toString());
                this.processJarLoad(AsyncPipeline.first(() -> this.jarAccessFactory.create(jarSource, initiatedBy)));
            }
        } catch (Throwable e0) {
            System.err.println("error: unexpected exception in CRS: " + e0);
            if (Tweaks.DEBUG_JARLOAD) e0.printStackTrace();
        }
    }

    @Override
    public void notifyClassSourceSeen(String source) {
        if (!doNotifyJarLoad) {
            return;
        }

        // Class-source notifications are gated separately from class-path entries.
        if (!Tweaks.ENABLE_NOTIFY_JAR_LOAD_BY_CLASSLOAD) return;
        notifyClassPathEntryOrSourceSeen(source, JarAccess.InitiatedBy.CLASS_LOADING);
    }

    @Override
    public void notifyClassPathEntrySeen(String source) {
        if (!doNotifyJarLoad) {
            return;
        }

        if (!Tweaks.ENABLE_NOTIFY_JAR_LOAD_CLASS_PATH) return;
        this.notifyClassPathEntryOrSourceSeen(source, JarAccess.InitiatedBy.CLASS_PATH_ENTRY);
    }

    /**
     * Called for each manifest Class-Path entry from a running pipeline, so a referenced jar gets
     * a pipeline of its own; it shares the class-path flag with plain entries.
     */
    @Override
    public void notifyClassPathEntryByManifestSeen(String source) {
        if (!doNotifyJarLoad) {
            return;
        }

        if (!Tweaks.ENABLE_NOTIFY_JAR_LOAD_CLASS_PATH) return;
        this.notifyClassPathEntryOrSourceSeen(source, JarAccess.InitiatedBy.CLASS_PATH_ENTRY_BY_MANIFEST);
    }

    @Override
    public void cancel() {
        // Only raises the flag; its effect is to end the wait loop in stop().
        terminated = true;
    }


    /**
     * A TEMPFS_LIMIT error also raises its own counter, and the error event goes through postEvent
     * so its send is tracked like any other.
     */
    private void postJarError(JarAccess jarAccess, VMEventHelper.JarLoadProcessingError je, Exception e) {
        if (je == VMEventHelper.JarLoadProcessingError.TEMPFS_LIMIT) {
            this.jarFilesCanceledDueToTempfsLimit.incrementAndGet();
        }
        VMEvent eventWithError = VMEventHelper.jarLoadEventWithError(null, jarAccess, je, e);
        postEvent(eventWithError);
    }


    private Function<AsyncResourceHandler<JarAccess>, AsyncResourceHandler<JarAccess>> allocateTempFile(AsyncPipeline<JarAccess> context) {
        return (holder) -> {
            // Runs on the executor as one pipeline step; the next step is reached only from the
            // temp file callback below.
            JarAccess ja = holder.getObject();
            ja.getCache().addDebugInfo(JarAccess.Cache.DebugInfo.BEFORE_TEMP_ALLOCATION);
            logger.trace("requesting temp file for jarAccess=%s; holder=%s", ja, holder);

            // The limit option is in kilobytes and is scaled to bytes. With a 1024 Kb limit
            // (1,048,576 bytes), a jar needing 2,000,000 bytes with its parents is rejected.
            if (holder.getObject().requiredTempfsSpaceWithParents() > 1024L * Options.maxJarFileCacheSize.getLong()) {
                // drop allocation for this case
                logger.trace("temp file allocation failure for jarAccess=%s, => not enough space (%s[Kb] limit); holder=%s", ja, Options.maxJarFileCacheSize.getLong(), holder);
                ja.getCache().addDebugInfo(JarAccess.Cache.DebugInfo.ON_NOT_ENOUGH_TEMPFS_LIMIT);
                Exception e = new InsufficientTempfsLimit(holder.getObject().requiredTempfsSpace(), holder.getObject().requiredTempfsSpaceWithParents(), holder);
                postJarError(holder.getObject(), VMEventHelper.JarLoadProcessingError.TEMPFS_LIMIT, e);
                // The error event is posted before the pipeline is cancelled, so the jar is still
                // reported with a TEMPFS_LIMIT cause.
                holder.cancel(e);
                return null;
            }
            // The reservation covers only this jar's own space, while the check above counted its
            // parents too; the callback runs when the monitor grants space.
            tempFilesMonitor.waitFor(this.executorService, holder.getObject().requiredTempfsSpace(), (tmp) -> {
                logger.trace("temp file allocated jarAccess=%s, tempFile=%s; holder=%s", ja, tmp, holder);
                // A null temp file means this jar needs no temp copy, so no delete finalizer is
                // installed.
                if (tmp != null) {
                    ja.getCache().addDebugInfo(JarAccess.Cache.DebugInfo.TEMPFILE_ALLOCATED);
                    // Deletion is tied to the holder's finalizer, so the temp file lasts until
                    // this jar's pipeline finishes.
                    holder.finalizer = () -> {
                        ja.getCache().addDebugInfo(JarAccess.Cache.DebugInfo.TEMPFILE_IS_DELETING);
                        logger.trace("[allocateTempFile$finalizer] deleting temp file[%s] associated with jarAccess=%s; holder=%s", tmp, ja, holder);
                        tmp.delete();
                    };
                } else {
                    logger.trace("temp file is not required for jarAccess=%s; holder=%s", ja, holder);
                    ja.getCache().addDebugInfo(JarAccess.Cache.DebugInfo.TEMPFILE_IS_NOT_REQUIRED);
                }
                try {
                    // Resources are acquired only after space is granted, and an IOException
                    // cancels the pipeline instead of advancing it.
                    ja.acquireResources(tmp);
                } catch (IOException ex) {
                    // The callback cannot throw, so the IOException cancels the pipeline.
                    holder.cancel(new RuntimeException(ex));
                    return;
                }
                holder.next().accept(ja);
            });
            // Returns at once; the pipeline moves on only when the callback above calls accept.
            return holder.next();
        };
    }

    private Function<AsyncResourceHandler<JarAccess>, AsyncResourceHandler<JarAccess>> reportClassPathEntriesByManifest(AsyncPipeline<JarAccess> context) {
        return (holder) -> {
            holder.getObject().getCache().addDebugInfo(JarAccess.Cache.DebugInfo.BEFORE_REPORT_CLASS_PATH_ATTRIBUTE);
            logger.trace("reporting jars initiated by class-path properties from manifest file for jarAccess=%s; holder=%s", holder.getObject(), holder);
            // Each manifest Class-Path entry goes through the class-path gate and may start its
            // own pipeline before this one moves on.
            holder.getObject().forEachManifestClassPathEntry(s -> this.notifyClassPathEntryByManifestSeen(s));
            holder.next().accept(holder.getObject());
            return holder.next();
        };
    }

    private Function<AsyncResourceHandler<JarAccess>, AsyncResourceHandler<JarAccess>> reportMinimalEventAndWaitDetails(AsyncPipeline<JarAccess> context) {
        return (holder) -> {
            holder.getObject().getCache().addDebugInfo(JarAccess.Cache.DebugInfo.BEFORE_REPORT_MINIMAL_EVENT);
            PerformanceMetrics.logJarLoadEventReported();
            // The confirmation metric is logged when this holder is finalized.
            holder.finalizer = () -> {
                holder.getObject().getCache().addDebugInfo(JarAccess.Cache.DebugInfo.MINIMAL_EVENT_FINALIZER);
                PerformanceMetrics.logJarLoadEventConfirmed();
            };
            // The count of two is spent by one successful send of the minimal event and one
            // ALL_HASHES details reply, in either order, so the next step starts only after both;
            // either failure cancels the next step.
            CountdownRunnable<AsyncResourceHandler<JarAccess>, RuntimeException, RuntimeException> cr = new CountdownRunnable<>(2, (h) -> {
                holder.getObject().getCache().addDebugInfo(JarAccess.Cache.DebugInfo.MINIMAL_EVENT_ON_COUNTDOWN);
                h.next().accept(h.getObject());
            }, (h,e) -> h.next().cancel(e));

            // Callbacks and the details wait are set up before postEvent, so a fast send result or
            // a fast details reply cannot be missed.
            VMEvent minimal = VMEventHelper.prepareMinimalEvent(holder.getObject());

            minimal.onSuccess(()->{
                holder.getObject().getCache().addDebugInfo(JarAccess.Cache.DebugInfo.MINIMAL_EVENT_SENT_SUCCESSFULLY);
                logger.trace("(check if called) onSuccess: %s; holder=%s", holder.getObject(), holder);
                cr.runOrDecrement(holder);
            });

            minimal.onError(()->{
                holder.getObject().getCache().addDebugInfo(JarAccess.Cache.DebugInfo.MINIMAL_EVENT_WAS_NOT_SENT_DUE_TO_ERROR);
                // A failed send also withdraws the pending details request for this jar.
                this.jarDetailsRequestMonitor.cancel(holder.getObject());
                cr.cancel(holder, new RuntimeException("event for " + holder.getObject() +" was not sent."));
            });

            this.jarDetailsRequestMonitor.waitFor(executorService, holder.getObject(), (details, exception)->{
                holder.getObject().getCache().addDebugInfo(JarAccess.Cache.DebugInfo.JAR_DETAILS_RECEIVED);
                logger.trace("(on response) jarAccess=%s, detailsLevel=%s, cause=%s; holder=%s", holder.getObject(), details, exception, holder);
                if (exception !=null) {
                    cr.cancel(holder, new RuntimeException("wrap: ", exception));
                    return;
                }
                // NONE means no further detail is wanted: the holder is finalized here and the
                // nested and full steps never run, so the jar ends without a full event.
                if (details == VmJarInfoRequestSupport.VmJarInfoRequest.DetailsLevel.NONE) {
                    holder.getObject().getCache().addDebugInfo(JarAccess.Cache.DebugInfo.JAR_DETAILS_NONE);
                    holder.finalize();
                    return;
                }
                assert details ==  VmJarInfoRequestSupport.VmJarInfoRequest.DetailsLevel.ALL_HASHES;
                holder.getObject().getCache().addDebugInfo(JarAccess.Cache.DebugInfo.JAR_DETAILS_ALL_HASHES);
                cr.runOrDecrement(holder);
            });

            // Posted last, after every callback and wait is in place.
            this.postEvent(minimal);

            return holder.next();
        };
    }

    private Function<AsyncResourceHandler<JarAccess>, AsyncResourceHandler<JarAccess>> reportAllNestedJars(AsyncPipeline<JarAccess> context) {
        return (holder) -> {
            holder.getObject().getCache().addDebugInfo(JarAccess.Cache.DebugInfo.BEFORE_REPORTING_NESTED);
            JarAccess jarAccess = holder.getObject();
            logger.trace("report nested jars: jarAccess=%s; holder=%s", jarAccess, holder);

            List<JarAccess> jars = new ArrayList<>();
            // Each nested jar entry becomes its own JarAccess, gathered into a list before any
            // nested pipeline is started.
            jarAccess.forEachJarEntry(je -> jars.add(je));
            logger.trace("report nested jars: jarAccess=%s, children-N=%d; holder=%s", jarAccess, jars.size(), holder);
            VMEventHelper.prepareMinimalEvent(jarAccess);

            // In forced-full mode without kept ordering the countdown is 1 and the parent's full
            // event goes ahead at once. Otherwise it is 1 + N: with three nested jars it starts at
            // 4, the call below takes it to 3, and each nested finalizer takes one more.
            int triggerAfter = (Tweaks.forceFullJarLoadedEvents && !Tweaks.keepNestedToParentOrderOnForceFull)
                    ?
                    1 :
                    (1 + jars.size());

            final CountdownRunnable<JarAccess, RuntimeException, RuntimeException> cr = new CountdownRunnable<>(triggerAfter,
                    (ja) -> {
                        holder.getObject().getCache().addDebugInfo(JarAccess.Cache.DebugInfo.ALL_NESTED_REPORTED);
                        holder.next().accept(holder.getObject());
                    },
                    (ja, e)-> {
                        // A failed nested jar posts a NESTED_JAR error for the parent and cancels
                        // the parent's pipeline.
                        holder.getObject().getCache().addDebugInfo(JarAccess.Cache.DebugInfo.NESTED_JAR_REPORTING_ERROR);
                        postJarError(jarAccess, VMEventHelper.JarLoadProcessingError.NESTED_JAR, e);
                        holder.cancel(e);
                    });

            // This first decrement stands for the parent itself, so a jar with no nested entries
            // (count 1) proceeds at once.
            cr.runOrDecrement(null);

            for (final JarAccess je : jars) {
                logger.trace("report nested entry (parent:%s)->(nested:%s); holder=%s", jarAccess, je, holder);
                AsyncPipeline<JarAccess> stepsChain = AsyncPipeline.first(()-> je)
                        .next(p->h->{
                            // The nested pipeline's finalizer lowers the parent's countdown, and
                            // its error handler cancels the parent's countdown.
                            h.finalizer = () ->  cr.runOrDecrement(je);
                            h.errorHandler =  e-> cr.cancel(h.getObject(), new RuntimeException("nested jar processing exception", e));
                            h.next().accept(h.getObject());
                            return h.next();
                        });
                // Nested pipelines go through processJarLoad, so they get the same temp space,
                // manifest and event steps, including their own nested jars.
                JarLoadMonitor.this.processJarLoad(stepsChain);
            }
            return holder.next();
        };
    }

    private Function<AsyncResourceHandler<JarAccess>, AsyncResourceHandler<JarAccess>> reportFullEvent(AsyncPipeline<JarAccess> context) {
        return (holder) -> {
            holder.getObject().getCache().addDebugInfo(JarAccess.Cache.DebugInfo.BEFORE_REPORT_FULL_EVENT);
            JarAccess jarAccess = holder.getObject();
            logger.trace("postFull after all children, jarAccess=%s; holder=%s", jarAccess, holder);

            // The full event is the one kept in the jar's cache. On a send error the pipeline is
            // cancelled.
            VMEventHelper.prepareDetailed(jarAccess.getCache().vmEvent, jarAccess);

            // send event with all required data
            jarAccess.getCache().vmEvent.onSuccess(()->{
                // Only a successful send of the full event moves the pipeline to its remaining
                // steps.
                holder.getObject().getCache().addDebugInfo(JarAccess.Cache.DebugInfo.FULL_EVENT_SENT_SUCCESFULLY);
                holder.next().accept(holder.getObject());
            }).onError(() -> {
                holder.getObject().getCache().addDebugInfo(JarAccess.Cache.DebugInfo.FULL_EVENT_WAS_NOT_SENT_DUE_TO_ERROR);
                holder.cancel(new RuntimeException("full jar-loaded event was not sent"));
            });
            // postEvent appends its counting wrappers after these callbacks, so these run first
            // and the count drops afterwards.
            this.postEvent(jarAccess.getCache().vmEvent);
            return holder.next();
        };
    }

    public void processJarLoad(AsyncPipeline<JarAccess> pipeline) {
        // Forced-full mode leaves out the minimal event and the details wait, so every jar that is
        // not cancelled earlier goes on to a full event.
        if (Tweaks.forceFullJarLoadedEvents) {
            pipeline
                    .next(AsyncPipeline::notNull)
                    .step((h)->{
                        // Any cancellation further down this pipeline increments the total of
                        // cancelled jars.
                        h.errorHandler = (e) -> this.jarFilesCanceledTotal.incrementAndGet();
                    })
                    .step((h)->{
                        h.finalizer = () -> {
                            if (!Tweaks.DEBUG_JARLOAD) {
                                return;
                            }
                            // In debug mode a finished forced-full pipeline is expected to end
                            // with the full event sent; any other last state is logged as an
                            // error.
                            JarAccess.Cache.DebugInfo d = h.getObject().getCache().lastDebugInfo;
                            if ( d != JarAccess.Cache.DebugInfo.FULL_EVENT_SENT_SUCCESFULLY) {
                                this.logger.error("Unexpected state after processing jarAccess=(%s); holder=%s", com.lanmeno.crs.javaagent.client.rework.jars.utils.Utils.toStringWithIdentityHash(h.getObject()), h);
                            }
                        };
                    })
                    .step((h)->{
                        h.finalizer = () -> eventsProcessingInProgress.remove(h.getObject());
                        // The jar counts as in flight from here until this holder's finalizer
                        // removes it, which keeps stop() waiting.
                        eventsProcessingInProgress.add(h.getObject());
                    })
                    .next(this::allocateTempFile)
                    .next(this::reportClassPathEntriesByManifest)
                    .next(this::reportAllNestedJars)
                    .next(this::reportFullEvent)
                    .start(this.executorService);
            return;
        }
        // The regular path reports a minimal event first and continues only if details are
        // requested.
        pipeline
                .next(AsyncPipeline::notNull)
                .step((h)->{
                    h.errorHandler = (e) -> this.jarFilesCanceledTotal.incrementAndGet();
                })
                .step((h)->{
                    h.finalizer = () -> {
                        if (!Tweaks.DEBUG_JARLOAD) {
                            return;
                        }
                        JarAccess.Cache.DebugInfo d = h.getObject().getCache().lastDebugInfo;
                        // Here JAR_DETAILS_NONE is also an expected end state, because a NONE
                        // reply finalizes the pipeline before the full event.
                        if ( d != JarAccess.Cache.DebugInfo.JAR_DETAILS_NONE && d != JarAccess.Cache.DebugInfo.FULL_EVENT_SENT_SUCCESFULLY) {
                            this.logger.error("Unexpected state after processing jarAccess=(%s); holder=%s", com.lanmeno.crs.javaagent.client.rework.jars.utils.Utils.toStringWithIdentityHash(h.getObject()), h);
                        }
                    };
                })
                .step((h)->{
                    h.finalizer = () -> eventsProcessingInProgress.remove(h.getObject());
                    eventsProcessingInProgress.add(h.getObject());
                })
                .next(this::allocateTempFile)
                .next(this::reportClassPathEntriesByManifest)
                .next(this::reportMinimalEventAndWaitDetails)
                .step(h->{
                    // Unless exit is postponed for unconfirmed jars, the jar leaves the in-flight
                    // set once details have been received and the minimal event has been sent, so
                    // stop() does not wait for nested or full reporting.
                    if (!Tweaks.postponeExitUntilNoUnconfirmedJars) {
                        eventsProcessingInProgress.remove(h.getObject());
                    }
                })
                .next(this::reportAllNestedJars)
                .next(this::reportFullEvent)
                .start(this.executorService);
    }

    /**
     * Each entry is handled alone, so an exception from one class path entry is logged and the
     * rest are still reported.
     */
    private void reportClassPathJars(Collection<String> jars) {
        for (String jar : jars) {
            try {
                notifyClassPathEntrySeen(jar);
            } catch (Exception e) {
                logger.warning("unexpected problem handling ClassPath entry %s: %s", jar, e);
            }
        }
    }

    private void reportClassPathJars() {
        this.reportClassPathJars(JarLoadMonitor.getClassPathJarList());
    }

    /**
     * Splits the JVM's java.class.path into sources through ClassPathToSource.
     */
    private static List<String> getClassPathJarList() {
        // get from classpath
        return ClassPathToSource.process(System.getProperty("java.class.path"));
    }

}
