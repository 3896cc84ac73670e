/*
 * Wraps a class loader in a weak reference, so that holding the wrapper does not keep the loader
 * alive, and finds the loader's classpath URLs on request. The hash code is taken once at
 * construction, so it stays the same after the loader is collected, while equality compares the
 * live loaders. getURLs always sets isVisited. It sets isHandled when the loader is gone, when the
 * work is passed to JDKClassloaderHandler, or when the loader is filtered out, and leaves it unset
 * for a direct URLClassLoader or an unknown loader type.
 */
package com.lanmeno.crs.javaagent.client.classLoaders;

import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLClassLoader;

public class ClassLoaderWrapper {
    private static final Logger logger = Logger.getLogger(
            com.lanmeno.crs.javaagent.client.classLoaders.ClassLoaderWrapper.class);

    /**
     * Cached because the referent may be cleared later; a changing hash would lose the wrapper
     * inside hash-based collections.
     */
    private final int hash;
    private final WeakReference<ClassLoader> cl_ref;
    public boolean isVisited = false;
    public boolean isHandled = false;

    public ClassLoaderWrapper(ClassLoader cl) {
        hash = cl.hashCode();
        cl_ref = new WeakReference<>(cl);
    }

    public URL[] getURLs() {
        isVisited = true;
        ClassLoader cl = cl_ref.get();
        if (cl == null) {
            logger.warning("Classloader already was collected by GC");
            isHandled = true;
            return null;
        }
        // URLClassLoader instances and subclasses return their URLs here without setting
        // isHandled.
        if (cl instanceof URLClassLoader) {
            return ((URLClassLoader) cl).getURLs();
        }
        String classLoaderName = cl.getClass().getName();
        if (classLoaderName == null) {
            return null;
        }
        // Prefix matching also catches nested classes, such as the application loader declared
        // inside jdk.internal.loader.ClassLoaders.
        if (classLoaderName.equals("jdk.internal.loader.BuiltinClassLoader") ||
                classLoaderName.equals("java.net.URLClassLoader") ||
                classLoaderName.startsWith("jdk.internal.loader.ClassLoaders") ||
                classLoaderName.startsWith("java.net.FactoryURLClassLoader")) {
            isHandled = true;
            return JDKClassloaderHandler.parseURLS(cl);
        } else if (classLoaderName.equals("jdk.internal.reflect.DelegatingClassLoader") ||
                classLoaderName.equals("sun.reflect.DelegatingClassLoader")) {
            isHandled = true;
            logger.debug("Filtered out useless DelegatingClassLoader");
        } else {
            logger.debug("Unable to find corresponding ClassLoaderHandler for the ClassLoader:  "
                    + cl.getClass().getName());
        }
        return null;
    }


    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Once this loader is collected, equals is false for every object except this same
        // wrapper, although hashCode still matches.
        ClassLoader classLoader = cl_ref.get();
        if (obj == null || getClass() != obj.getClass() || classLoader == null) {
            return false;
        }
        ClassLoaderWrapper that = (ClassLoaderWrapper) obj;

        return classLoader.equals(that.cl_ref.get());
    }
}
