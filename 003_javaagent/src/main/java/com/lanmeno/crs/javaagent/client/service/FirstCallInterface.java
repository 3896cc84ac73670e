/*
 * Receives notice of a method's first call, identified by id, class and method name.
 */
package com.lanmeno.crs.javaagent.client.service;

public interface FirstCallInterface {
    void notifyMethodFirstCalled(int methodId, String className, String methodName);
}
