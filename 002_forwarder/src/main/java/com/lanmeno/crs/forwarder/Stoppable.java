/*
 * Contract for components that can be stopped, possibly throwing an exception.
 */
package com.lanmeno.crs.forwarder;

public interface Stoppable {

    void stop() throws Exception;
}
