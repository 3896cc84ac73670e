/*
 * Wraps a class loader for use as a hash key without keeping it alive, and finds the classpath
 * URLs it loads from. getURLs always marks the wrapper visited, and marks it handled for
 * collected, recognised JDK or delegating reflection loaders. URLClassLoader instances answer
 * directly, recognised JDK loader names go to JDKClassloaderHandler, and any other loader gives
 * null.
 */
package com.lanmeno.crs.javaagent.client.classLoad;

import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLClassLoader;

public class ClassLoaderWrapper {
    private static final Logger logger = Logger.getLogger(ClassLoaderWrapper.class);
    /**
     * Captured at construction so hashCode stays the same after the loader is collected and the
     * weak reference is cleared.
     */
    private final int hash;
    private final WeakReference<ClassLoader> cl_ref;
    public boolean isVisited;
    public boolean isHandled;

    public ClassLoaderWrapper(ClassLoader cl) {
        this.hash = cl.hashCode();
        this.cl_ref = new WeakReference<>(cl);
    }

    public URL[] getURLs() {
        isVisited = true;
        ClassLoader cl = this.cl_ref.get();
        if (cl == null) {
            logger.warning("Classloader already was collected by GC");
            isHandled = true;
            return null;
        }

        if (cl instanceof URLClassLoader) {
            return ((URLClassLoader)cl).getURLs();
        } else {
            String classLoaderName = cl.getClass().getName();
            if (classLoaderName == null) {
                return null;
            }

            if (classLoaderName.equals("jdk.internal.loader.BuiltinClassLoader")
                    || classLoaderName.equals("java.net.URLClassLoader")
                    || classLoaderName.startsWith("jdk.internal.loader.ClassLoaders")
                    || classLoaderName.startsWith("java.net.FactoryURLClassLoader")
                    ) {
                // A null result from here still counts as handled; only the direct URLClassLoader
                // branch and unrecognised loaders leave isHandled unchanged.
                isHandled = true;
                return JDKClassloaderHandler.parseURLS(cl);
            }

            if (classLoaderName.equals("jdk.internal.reflect.DelegatingClassLoader")
                    || classLoaderName.equals("sun.reflect.DelegatingClassLoader")) {
                isHandled = true;
                logger.debug("Filtered out useless DelegatingClassLoader");
                return null;
            }
            logger.debug("Unable to find corresponding ClassLoaderHandler for the ClassLoader: " + " " + cl.getClass().getName());
        }
        return null;
    }

    @Override
    public int hashCode() {
        return this.hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        // Before collection, two wrappers of the same loader share a hash and compare equal, so a
        // set holds one per loader; once the loader is collected, a wrapper equals only itself.
        ClassLoader classLoader = cl_ref.get();
        if (obj == null || getClass() != obj.getClass() || classLoader == null)
            return false;

        return classLoader.equals(((ClassLoaderWrapper)obj).cl_ref.get());
    }
}
