/*
 * Queues artifact chunks together with their DataWriter and sends them one at a time, through the
 * connection manager, on a daemon worker thread. Nothing is sent until connectionEstablished has
 * been called; before that, post only enqueues. sync and stop poll until the queue is empty and no
 * send is in flight. terminate stops the worker and fails every chunk still queued. Send errors
 * reach the chunk's DataWriter through handleException, never the caller of post.
 */
package com.lanmeno.crs.javaagent.client.service;

import com.lanmeno.crs.javaagent.client.InterfaceConnectionManager;
import com.lanmeno.crs.javaagent.client.Tweaks;
import com.lanmeno.crs.javaagent.client.Utils;
import com.lanmeno.crs.javaagent.client.models.VMArtifactChunk;
import com.lanmeno.crs.javaagent.client.safeguards.ReferenceFactory;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Uploads artifact chunks to the cloud on a worker of its own, once the connection is
 * established. A chunk that cannot be sent tells its DataWriter.
 */
public class UploadService implements ClientService {

    private final InterfaceConnectionManager connectionManager;
    private final ReferenceFactory referenceFactory;
    /**
     * Each entry is a pair: index 0 holds the chunk and index 1 its DataWriter, which may be null.
     */
    private final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();
    private volatile boolean connected;
    private volatile boolean stopped;
    private volatile Thread worker;
    /**
     * Set to 1 while the worker is inside a send and 0 otherwise. sync and stop read it together
     * with the queue, because a polled chunk has already left the queue before it is sent.
     */
    private volatile int sending;

    public UploadService(InterfaceConnectionManager connectionManager, ReferenceFactory referenceFactory) {
        this.connectionManager = connectionManager;
        this.referenceFactory = referenceFactory;
    }

    public void post(VMArtifactChunk chunk, DataWriter dataWriter) {
        // After terminate, posting fails the writer at once, since no worker would ever take the
        // chunk.
        if (stopped) {
            failed(dataWriter, new IOException("Upload service stopped"));
            return;
        }
        queue.add(new Object[] {chunk, dataWriter});
    }

    /**
     * Waits until the chunks posted so far are sent, while the connection is established.
     */
    public void sync() {
        try {
            // Also returns when the connection is not established or the service has stopped, so
            // sync never waits on chunks that cannot go. Chunks posted during the wait are waited
            // for too.
            while (connected && !stopped && (!queue.isEmpty() || sending > 0)) {
                Thread.sleep(Tweaks.POLL_TIMEOUT);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void connectionEstablished() {
        connected = true;
    }

    @Override
    public void start() {
        // worker keeps this thread so that terminate can interrupt it and stop can check whether
        // it is alive.
        Thread thread = referenceFactory.createThreadFactory().newThread(this::run);
        thread.setName("CRSUploadService");
        thread.setDaemon(true);
        worker = thread;
        thread.start();
    }

    private void run() {
        while (!stopped) {
            try {
                // Until the connection exists, chunks stay queued while the worker sleeps and
                // checks again.
                if (!connected) {
                    Thread.sleep(Tweaks.POLL_TIMEOUT);
                    continue;
                }
                // The timed poll makes the loop re-check stopped at least once every POLL_TIMEOUT.
                Object[] upload = queue.poll(Tweaks.POLL_TIMEOUT, TimeUnit.MILLISECONDS);
                if (upload == null) {
                    continue;
                }
                sending = 1;
                try {
                    connectionManager.sendVMArtifactChunk((VMArtifactChunk) upload[0], (DataWriter) upload[1]);
                } catch (IOException | RuntimeException e) {
                    // Runtime failures are wrapped so that the writer always receives an
                    // IOException.
                    failed((DataWriter) upload[1], e instanceof IOException ? (IOException) e : new IOException(e));
                } finally {
                    sending = 0;
                }
            } catch (InterruptedException e) {
                // The interrupt comes from terminate, which also fails whatever is still queued.
                return;
            }
        }
    }

    private void failed(DataWriter dataWriter, IOException e) {
        if (dataWriter != null) {
            dataWriter.handleException(e);
        }
    }

    @Override
    public void stop(Utils.Deadline deadline) {
        try {
            // Keeps draining while a connection exists, the worker is alive, work remains and the
            // deadline has not passed. terminate then fails whatever is left.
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
        stopped = true;
        Thread thread = worker;
        if (thread != null) {
            thread.interrupt();
        }
        // Each chunk left in the queue has its writer told, so no writer keeps waiting on a send
        // that will not come.
        for (Object[] upload; (upload = queue.poll()) != null; ) {
            failed((DataWriter) upload[1], new IOException("Upload service stopped"));
        }
    }
}
