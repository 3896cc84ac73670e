package com.lanmeno.crs.javaagent.client.agent;

/**
 * Looks for the application's main class among the loaded classes.
 */
public interface MainMethodDetectionInterface {
    void detect(String className, ClassLoader classLoader);
}
