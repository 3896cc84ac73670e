/*
 * Receives a class source string together with a class loader wrapper.
 */
package com.lanmeno.crs.javaagent.client.service;

import com.lanmeno.crs.javaagent.client.classLoad.ClassLoaderWrapper;

public interface JarLoadReporterInterface {
    void notifyWith(String source, ClassLoaderWrapper classLoaderWrapper);
}
