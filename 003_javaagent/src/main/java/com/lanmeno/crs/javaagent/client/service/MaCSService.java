/*
 * Collects a one-off inventory on a single daemon worker thread named "CRSMaCS" and patches the
 * resulting map into the VM event consumer. start may run only once, moving status from
 * INITIALIZED to STARTED. The completion handler then sets FINISHED and shuts the worker down.
 * stop waits for that shutdown while its deadline lasts, then forces it; terminate and cancel stop
 * without waiting.
 */
package com.lanmeno.crs.javaagent.client.service;

import com.lanmeno.crs.javaagent.client.Inventory;
import com.lanmeno.crs.javaagent.client.Utils;
import com.lanmeno.crs.javaagent.client.eventconsumer.VmEventConsumer;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MaCSService extends MonitorService { 

    private final Logger logger                      = Logger.getLogger(getClass());

    final private ExecutorService executorService;
    
    final private VmEventConsumer eventConsumer;

	enum MaCSServiceStatus {
/**
 {@code INITIALIZED}      service is initialized.
 <P>  {@code STARTED}      service has started.
 <P>  {@code FINISHED}     service has finished.
*/
		INITIALIZED,
		STARTED,
		FINISHED
	};
	private MaCSServiceStatus status;

    public MaCSService(VmEventConsumer eventConsumer) {
        this.eventConsumer = eventConsumer;
        status = MaCSServiceStatus.INITIALIZED;

        // single daemon worker thread
        executorService = Executors.newSingleThreadExecutor( r -> {
            Thread t = new Thread(r, "CRSMaCS");
            // A daemon thread, so a pending inventory never keeps the JVM alive.
            t.setDaemon(true);
            return t;

        });
    }

    @Override
    public synchronized void start() {

        // Any call after the first, including one after FINISHED, throws, because status never
        // returns to INITIALIZED.
        if (status != MaCSServiceStatus.INITIALIZED) {
            throw new RuntimeException("MaCSService can not be started now, status: " + status);
        }

        status = MaCSServiceStatus.STARTED;

        // The inventory is built off the caller's thread; start returns right after scheduling it.
        CompletableFuture.supplyAsync(() ->
        {
            Inventory inv     = new Inventory();
            Map<String, Object> macs = inv.macs().toMap();
            return macs;
        }, executorService).whenComplete((map, throwable) -> {
            // map is null when building the inventory threw. In that case the failure is logged and
            // nothing is patched, but the service still finishes and shuts the executor down.
            if (throwable != null) {
                logger.error("MaCS inventory failed: %s", throwable);
            }
            if (map != null) {
                eventConsumer.patchInventory(map);
            }
            status = MaCSServiceStatus.FINISHED;
            // Shutting down here lets awaitTermination in stop return once the patch is done
            // instead of waiting out the whole deadline.
            executorService.shutdownNow();

            logger.trace("MaCS inventory patch: " + map);
        });

        logger.trace("MaCS service: starting.");

    }


    @Override
    public synchronized void stop(Utils.Deadline deadline) {

        logger.trace("stop");

        // Nothing has been scheduled yet, so there is no worker to wait for or shut down.
        if (status.equals( MaCSServiceStatus.INITIALIZED ) ){
            return;
        }

        // Waits only while the inventory is still running and deadline time remains; FINISHED or a
        // null deadline goes straight to the forced shutdown.
        if ( (status.equals( MaCSServiceStatus.STARTED ) ) &&
               (deadline != null) && (!deadline.hasExpired())
           ){
            try {
                executorService.awaitTermination( deadline.remainder( TimeUnit.MILLISECONDS ), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                logger.error("Service: stop interrupted", e);
                throw new RuntimeException(e);
            }

        }

        // Interrupts a worker still busy after the wait, or when no wait was made.
        if ( !executorService.isShutdown()){
            executorService.shutdownNow();
        }
    }


    @Override
    public void terminate() {
        logger.trace("terminate");
        // A null deadline skips waiting, so the worker is shut down at once.
        stop( null);
    }


    @Override
    public void cancel() {
        logger.trace("cancel");
        stop( null);
    }
}
