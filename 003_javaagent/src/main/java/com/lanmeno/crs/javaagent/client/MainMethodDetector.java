/*
 * Watches class names as they load and reports the first application class that declares a static
 * method named main to the ClassLoadMonitor. detect skips agent and JDK packages by prefix, then
 * hasMainMethod loads the class through loadClass and scans its declared methods. Any failure to
 * load or scan is logged and counted as no main method, so detection moves on to the next class.
 */
package com.lanmeno.crs.javaagent.client;

import com.lanmeno.crs.javaagent.client.service.ClassLoadMonitor;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

public class MainMethodDetector {

    private static Logger logger = Logger.getLogger(MainMethodDetector.class);
    /**
     * Slash-separated prefixes matched against internal class names, so classes of the agent
     * itself and of the JDK are never loaded or scanned here.
     */
    private final Set<String> ignoreFilter = new HashSet<>();
    /**
     * Set on the first match; after that detect returns at once, so clm is notified at most once
     * per detector.
     */
    private boolean found = false;
    private final ClassLoadMonitor clm;

    public MainMethodDetector(ClassLoadMonitor clm) {
        this.clm = clm;
        initIgnoreFilter();
    }

    private void initIgnoreFilter() {
        ignoreFilter.add("com/lanmeno/crs/javaagent");
        ignoreFilter.add("sun/");
        ignoreFilter.add("com/sun/");
        ignoreFilter.add("jdk/internal");
        ignoreFilter.add("java/");
    }

    /**
     * className is expected in internal form such as "com/example/App", because the ignore
     * prefixes use slashes.
     */
    public void detect(String className, ClassLoader classLoader) {
        if (found) {
            return;
        }
        boolean ignored = false;
        for (String ignorePackage : ignoreFilter) {
            if (className.startsWith(ignorePackage)) {
                ignored = true;
                break;
            }
        }
        if (!ignored) {
            if (hasMainMethod(className, classLoader)) {
                found = true;
                logger.debug("main method in class: " + className);
                clm.notifyMainClass(className);
            }
        }
    }

    private boolean hasMainMethod(String className, ClassLoader classLoader) {
        // Converts the internal form to the binary name Class.forName needs, e.g.
        // "com/example/App" becomes "com.example.App".
        String dottedName = className.replaceAll("/", ".");
        Class<?> loadedClass = null;
        try {
            loadedClass = loadClass(dottedName, classLoader);
        } catch (Throwable t) {
            logger.error("Runtime exception during the looking for main method in " + className, t);
            return false;
        }
        if (loadedClass == null) {
            logger.info("Main method detection: can not load the class " + className);
            return false;
        }
        try {
            Method[] declaredMethods = loadedClass.getDeclaredMethods();
            for (Method declaredMethod : declaredMethods) {
                if (declaredMethod.getName().equals("main") && Modifier.isStatic(declaredMethod.getModifiers())) {
                    //We need only the very fact of the main method existence in this class,
                    //other conditions such as access modifier and parameters type are checked by jvm.
                    return true;
                }
            }
            return false;
        } catch (NoClassDefFoundError error) {
            logger.info("Main method detection: can not scan the class %s for main method.", className);
            return false;
        } catch (SecurityException e) {
            logger.error("Exception during the looking for main method in " + className, e);
            return false;
        } catch (Throwable t) {
            logger.error("Runtime exception during the looking for main method in " + className, t);
            return false;
        }
    }

    /**
     * Passing true runs the class's static initializers during detection; on failure it retries
     * with the loader of this class and returns null when both attempts fail.
     */
    private Class<?> loadClass(String className, ClassLoader classLoader) {
        try {
            return Class.forName(className, true, classLoader);
        } catch (NoClassDefFoundError | ClassNotFoundException e) {
            try {
                return Class.forName(className);
            } catch (NoClassDefFoundError | ClassNotFoundException retryException) {
                return null;
            }
        }
    }
}
