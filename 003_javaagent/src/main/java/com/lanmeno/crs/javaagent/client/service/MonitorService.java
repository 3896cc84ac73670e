package com.lanmeno.crs.javaagent.client.service;

import com.lanmeno.crs.javaagent.client.Utils;

/**
 * Abstract parent of the monitoring services.
 */
public abstract class MonitorService implements ClientService {

    @Override
    public abstract void start();
    
    /**
     * Stops the service, gracefully finishing within the given deadline if possible.
     */
    @Override
    public abstract void stop(Utils.Deadline deadline);

    /**
     * MaCSService treats cancel as stop without a deadline. In TempFilesMonitor it does nothing.
     */
    public abstract void cancel();
}
