package com.lanmeno.crs.javaagent.client.agent;

import com.lanmeno.crs.javaagent.client.Inventory;
import com.lanmeno.crs.javaagent.client.eventconsumer.VmEventConsumer;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

/**
 * Class for detection of the 'main()' method.
 * Scans loaded classes outside the standard packages for a static
 * 'main' method. The first class found is reported as the main class.
 */
public class MainMethodDetection implements MainMethodDetectionInterface {
    private static Logger logger = Logger.getLogger(MainMethodDetection.class);
    private final Set<String> ignoreFilter = new HashSet<>();
    private boolean found = false;
    private final VmEventConsumer eventConsumer;

    public MainMethodDetection(VmEventConsumer eventConsumer) {
        this.eventConsumer = eventConsumer;
        initIgnoreFilter();
    }

    /** Init the filter of the standard packages. */
    private void initIgnoreFilter() {
        ignoreFilter.add("com/lanmeno/crs/javaagent");
        ignoreFilter.add("sun/");
        ignoreFilter.add("com/sun/");
        ignoreFilter.add("jdk/internal");
        ignoreFilter.add("java/");
    }

    /**
     * Detect the main() method. On success report the class as the inventory's main method.
     * @param className Name of the class read from the class file.
     * @param classLoader Class loader.
     */
    @Override
    public void detect(String className, ClassLoader classLoader) {
        // Only the first matching class is reported. Every later call returns at once.
        if (found) return;
        boolean ignored = false;
        // Prefixes use slashes because className is the internal name taken from the class file.
        for (String ignorePackage : ignoreFilter) {
            if (className.startsWith(ignorePackage)) {
                ignored = true;
                break;
            }
        }
        if (!ignored && hasMainMethod(className, classLoader)) {
            found = true;
            logger.debug("main method in class: " + className);
            eventConsumer.patchInventory(new Inventory().mainMethod(className).toMap());
        }
    }

    /**
     * Any static method named main qualifies, whatever its parameters, return type or visibility.
     */
    private boolean hasMainMethod(String className, ClassLoader classLoader) {
        // className arrives in internal form, so "a/b/C" becomes "a.b.C" for Class.forName.
        String nn = className.replaceAll("/", ".");
        Class<?> c = null;
        try {
            c = loadClass(nn, classLoader);
        } catch (Throwable t) {
            logger.error("Runtime exception during the looking for main method in " + className, t);
            return false;
        }
        if (c == null) {
            logger.info("Main method detection: can not load the class " + className);
            return false;
        }
        try {
            // getDeclaredMethods can throw NoClassDefFoundError when a parameter or return type
            // cannot be resolved, so that error is caught on its own.
            Method[] declaredMethods = c.getDeclaredMethods();
            for (Method declaredMethod : declaredMethods) {
                if (declaredMethod.getName().equals("main") && Modifier.isStatic(declaredMethod.getModifiers())) {
                    return true;
                }
            }
        }
        catch (NoClassDefFoundError ncdfe) {
            logger.info("Main method detection: can not scan the class %s for main method.", className);
            return false;
        }
        catch (SecurityException e2) {
            logger.error("Exception during the looking for main method in " + className, e2);
            return false;
        } catch (Throwable t) {
            logger.error("Runtime exception during the looking for main method in " + className, t);
            return false;
        }
        return false;
    }

    /**
     * Class.forName with initialize=false, so the class's static initializers are not run. If the
     * given loader cannot find the class, it retries with the loader that defined this detector, and
     * returns null if both fail.
     */
    private Class<?> loadClass(String className, ClassLoader classLoader) {
        try {
            return Class.forName(className, false, classLoader);
        } catch (NoClassDefFoundError | ClassNotFoundException e) {
            try {
                return Class.forName(className, false, MainMethodDetection.class.getClassLoader());
            } catch (NoClassDefFoundError | ClassNotFoundException e1) {
                return null;
            }
        }
    }
}
