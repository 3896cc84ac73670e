/*
 * Lifecycle contract for agent services (start, stop within a deadline, terminate), with defaults
 * deriving a service name and logger from the implementing class.
 */
package com.lanmeno.crs.javaagent.client.service;

import com.lanmeno.crs.javaagent.client.Utils;
import com.lanmeno.crs.javaagent.util.logging.Logger;

public interface ClientService {

    default String serviceName() {
        return "client.service." + this.getClass().getSimpleName();
    }

    default Logger logger() {
        return Logger.getLogger(this.getClass());
    }

    void start();

    void stop(Utils.Deadline deadline);

    void terminate();
}
