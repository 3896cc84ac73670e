/*
 * Adds to MonitorService the callbacks a jar-load monitor must implement: a jar loaded at a URL,
 * with or without its JarFile, and locations seen as class source, class-path entry or manifest
 * entry.
 */
package com.lanmeno.crs.javaagent.client.service;

import com.lanmeno.crs.javaagent.client.rework.jars.MonitorService;

import java.net.URL;
import java.util.jar.JarFile;

public abstract class AbstractJarLoadMonitor extends MonitorService {

    public abstract void notifyJarLoad(URL location, JarFile jar);


    public abstract void notifyJarLoad(URL location);

    public abstract void notifyClassSourceSeen(String location);

    public abstract void notifyClassPathEntrySeen(String location);

    public abstract void notifyClassPathEntryByManifestSeen(String location);
}
