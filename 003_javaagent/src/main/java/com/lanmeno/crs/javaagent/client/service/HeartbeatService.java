/*
 * Runs one process-wide daemon thread that posts a VM_HEARTBEAT event to the event consumer at
 * intervals. Each cycle reads the VM's shutdown deadline from Client, sleeps YIELD_SLEEP when
 * within LAST_HEARTBEAT_BEFORE_DEADLINE ms of it and HEARTBEAT_SLEEP otherwise, then posts unless
 * stopped is set or the deadline has expired. stop and terminate both just set stopped and
 * interrupt the thread.
 */
package com.lanmeno.crs.javaagent.client.service;

import com.lanmeno.crs.javaagent.client.Client;
import com.lanmeno.crs.javaagent.client.Tweaks;
import com.lanmeno.crs.javaagent.client.Utils;
import com.lanmeno.crs.javaagent.client.eventconsumer.VmEventConsumer;
import com.lanmeno.crs.javaagent.client.models.VMEvent;
import com.lanmeno.crs.javaagent.client.safeguards.ReferenceFactory;

import java.util.concurrent.TimeUnit;

/**
 * Lets the cloud hear from the VM while it runs, every HEARTBEAT_SLEEP ms, so that the requests it
 * holds for the VM come back in its answers; in the last LAST_HEARTBEAT_BEFORE_DEADLINE ms before
 * the VM's shutdown deadline, every YIELD_SLEEP ms.
 */
public final class HeartbeatService implements ClientService {

    private static volatile HeartbeatService instance;

    private final ReferenceFactory referenceFactory;
    private final VmEventConsumer eventConsumer;
    private volatile boolean stopped;
    private volatile Thread worker;

    private HeartbeatService(ReferenceFactory referenceFactory, VmEventConsumer eventConsumer) {
        this.referenceFactory = referenceFactory;
        this.eventConsumer = eventConsumer;
    }

    /**
     * Synchronized lazy singleton: the arguments of the first call make the instance, and later
     * calls get that instance back with their own arguments ignored.
     */
    public static synchronized HeartbeatService getInstance(ReferenceFactory referenceFactory, VmEventConsumer eventConsumer) {
        if (instance == null) {
            instance = new HeartbeatService(referenceFactory, eventConsumer);
        }
        return instance;
    }

    @Override
    public void start() {
        Thread thread = referenceFactory.createThreadFactory().newThread(this::run);
        thread.setName("CRSHeartbeat");
        thread.setDaemon(true);
        worker = thread;
        thread.start();
    }

    private void run() {
        try {
            while (!stopped) {
                Utils.Deadline deadline = Client.getVMShutdownDeadline();
                // A null deadline means no shutdown is set, so the normal interval applies; if
                // LAST_HEARTBEAT_BEFORE_DEADLINE were 5000 and 3000 ms remained, the cycle would
                // sleep YIELD_SLEEP instead of HEARTBEAT_SLEEP.
                boolean nearDeadline = deadline != null && deadline.remainder(TimeUnit.MILLISECONDS) <= Tweaks.LAST_HEARTBEAT_BEFORE_DEADLINE;
                Thread.sleep(nearDeadline ? Tweaks.YIELD_SLEEP : Tweaks.HEARTBEAT_SLEEP);
                // Checked again after the sleep, because stop or the deadline may have come in the
                // meantime.
                if (!stopped && !Utils.Deadline.hasExpired(deadline)) {
                    eventConsumer.consumeVMEvent(new VMEvent().eventType(VMEvent.Type.VM_HEARTBEAT).eventTime(Utils.currentTimeMillis()));
                }
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }

    @Override
    public void stop(Utils.Deadline deadline) {
        terminate();
    }

    @Override
    public void terminate() {
        // Set before the interrupt, so the loop ends whether the worker is sleeping or between two
        // checks.
        stopped = true;
        Thread thread = worker;
        if (thread != null) {
            thread.interrupt();
        }
    }
}
