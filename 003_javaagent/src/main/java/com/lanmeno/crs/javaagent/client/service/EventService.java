/*
 * Queues VM events in a bounded deque and sends them in batches of up to BATCH_SIZE from a daemon
 * worker thread, but only after connectionEstablished has been called; until then the worker just
 * sleeps. Events that cannot be queued, or whose batch still fails after every try, get their
 * onError callback, and delivered ones get onSuccess. sendLock keeps sends from the worker and
 * from sendSynchronously from overlapping. start must run before any event is sent, and stop waits
 * for the queue to drain, up to its deadline, before terminate interrupts the worker.
 */
package com.lanmeno.crs.javaagent.client.service;

import com.lanmeno.crs.javaagent.client.Client;
import com.lanmeno.crs.javaagent.client.InterfaceConnectionManager;
import com.lanmeno.crs.javaagent.client.Result;
import com.lanmeno.crs.javaagent.client.Tweaks;
import com.lanmeno.crs.javaagent.client.Utils;
import com.lanmeno.crs.javaagent.client.models.VMEvent;
import com.lanmeno.crs.javaagent.client.safeguards.ReferenceFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Sends the VM's events to the cloud in batches, on a worker of its own, once the connection is
 * established; until then it holds them, the VM's start first. Each event hears whether it was
 * delivered through its onSuccess or onError.
 */
public class EventService implements ClientService {

    private final InterfaceConnectionManager connectionManager;
    private final ReferenceFactory referenceFactory;
    private final Client.ClientListener listener;
    /**
     * Bounded at MAX_QUEUE_SIZE; the offer calls fail instead of blocking once the deque is full.
     */
    private final BlockingDeque<VMEvent> queue = new LinkedBlockingDeque<>(Tweaks.MAX_QUEUE_SIZE);
    private final Object sendLock = new Object();
    private volatile boolean connected;
    private volatile boolean stopped;
    private volatile Thread worker;
    /**
     * The size of the batch the worker is sending, 0 otherwise; stop reads it so that a batch in
     * flight counts as unsent work even when the queue is empty.
     */
    private volatile int sending;

    public EventService(InterfaceConnectionManager connectionManager, ReferenceFactory referenceFactory, Client.ClientListener listener) {
        this.connectionManager = connectionManager;
        this.referenceFactory = referenceFactory;
        this.listener = listener;
    }

    public void add(VMEvent event) {
        // An event without a time is stamped when it is queued, not when it is sent.
        if (event.getEventTime() == null) {
            event.eventTime(Utils.currentTimeMillis());
        }
        // After stop, a new event is refused at once and its error callback runs on the caller's
        // thread.
        if (stopped || !queue.offerLast(event)) {
            event.callOnError(new RuntimeException("Event not queued: " + (stopped ? "service stopped" : "queue full")));
        }
    }

    /**
     * The VM's start goes before every event held.
     */
    public void addVmStart(VMEvent event) {
        if (event.getEventTime() == null) {
            event.eventTime(Utils.currentTimeMillis());
        }
        // offerFirst puts the event at the head, so the worker sends it in its next batch, ahead
        // of every event queued before it.
        if (!queue.offerFirst(event)) {
            event.callOnError(new RuntimeException("Event not queued: queue full"));
        }
    }

    public void addAll(Collection<VMEvent> events) {
        events.forEach(this::add);
    }

    /**
     * Sends the event at once, on the caller's thread.
     */
    public void sendSynchronously(VMEvent event) {
        if (event.getEventTime() == null) {
            event.eventTime(Utils.currentTimeMillis());
        }
        List<VMEvent> batch = new ArrayList<>();
        batch.add(event);
        send(batch);
    }

    public void connectionEstablished() {
        connected = true;
    }

    @Override
    public void start() {
        Thread thread = referenceFactory.createThreadFactory().newThread(this::run);
        thread.setName("CRSEventService");
        thread.setDaemon(true);
        worker = thread;
        thread.start();
    }

    private void run() {
        while (!stopped) {
            try {
                if (!connected) {
                    Thread.sleep(Tweaks.POLL_TIMEOUT);
                    continue;
                }
                // Polls with a timeout instead of blocking, so the loop checks stopped again at
                // least once every POLL_TIMEOUT ms.
                VMEvent first = queue.pollFirst(Tweaks.POLL_TIMEOUT, TimeUnit.MILLISECONDS);
                if (first == null) {
                    continue;
                }
                List<VMEvent> batch = new ArrayList<>();
                batch.add(first);
                // The first event plus up to BATCH_SIZE - 1 more; with BATCH_SIZE 100 and 250
                // events queued, the batches hold 100, 100 and 50 events.
                queue.drainTo(batch, Tweaks.BATCH_SIZE - 1);
                sending = batch.size();
                send(batch);
                sending = 0;
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Sends with EVENT_MAX_RETRIES tries, EVENT_RETRY_SLEEP apart.
     */
    private void send(List<VMEvent> batch) {
        synchronized (sendLock) {
            IOException failure = null;
            // Math.max keeps at least one try when EVENT_MAX_RETRIES is zero or negative; with 3,
            // a failing batch is tried three times, with a sleep after each failure, the last one
            // included.
            for (int attempt = 0; attempt < Math.max(1, Tweaks.EVENT_MAX_RETRIES); attempt++) {
                try {
                    connectionManager.sendVMEventBatch(batch);
                    for (VMEvent event : batch) {
                        callSafely(event::callOnSuccess);
                    }
                    return;
                } catch (IOException e) {
                    failure = e;
                    if (Tweaks.DEBUG_EVENT_SERVICE) {
                        logger().debug("Sending %d events failed: %s", batch.size(), e);
                    }
                    try {
                        Thread.sleep(Tweaks.EVENT_RETRY_SLEEP);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            // Every event in the failed batch gets the same error, and the listener hears of the
            // failure once per batch.
            RuntimeException error = new RuntimeException(failure);
            for (VMEvent event : batch) {
                callSafely(() -> event.callOnError(error));
            }
            listener.syncFailed(Result.failed(failure != null ? failure : new IOException("interrupted")));
        }
    }

    /**
     * A callback that throws is logged and its exception swallowed, so the remaining events still
     * get their callbacks and send returns normally.
     */
    private void callSafely(Runnable callback) {
        try {
            callback.run();
        } catch (RuntimeException e) {
            logger().debug("Event callback failed: %s", e);
        }
    }

    /**
     * Sends what is held, while the connection is established and the deadline allows.
     */
    @Override
    public void stop(Utils.Deadline deadline) {
        try {
            // Waits only while a connected worker is alive and events are queued or in flight;
            // without a connection nothing could drain the queue, so it stops at once.
            while (connected && worker != null && worker.isAlive() && (!queue.isEmpty() || sending > 0)
                    && !Utils.Deadline.hasExpired(deadline)) {
                Thread.sleep(Tweaks.POLL_TIMEOUT);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        terminate();
    }

    @Override
    public void terminate() {
        // Set before the interrupt so the worker's loop ends even if it wakes for another reason;
        // events still queued are only counted in the log, and their error callbacks are not run.
        stopped = true;
        Thread thread = worker;
        if (thread != null) {
            thread.interrupt();
        }
        if (!queue.isEmpty()) {
            logger().info("UNSENT DATA AFTER TERMINATION: %d events not sent. You may want to increase delayTermination.", queue.size());
        }
    }
}
