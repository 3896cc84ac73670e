/*
 * Base for client services with start, deadline-bounded stop and cancel steps, each left to
 * subclasses.
 */
package com.lanmeno.crs.javaagent.client.rework.jars;

import com.lanmeno.crs.javaagent.client.Utils;
import com.lanmeno.crs.javaagent.client.service.ClientService;

public abstract class MonitorService implements ClientService {
    abstract public void start();
    abstract public void stop(final Utils.Deadline deadline);
    abstract public void cancel();
}
