/*
 * Builds one shared JDKAccessor and caches it in a static field used by both synchronized
 * getAccessor methods, so the first successful call fixes the instance for all later callers. On
 * Java 8 it simply constructs the accessor. On later Java it works through reflection so the class
 * still compiles for Java 8. It checks that java.base can be modified, puts the accessor jar on
 * the bootstrap search path, and confirms that JDKAccessor was loaded by the bootstrap loader. It
 * then redefines java.base to open the listed internal packages to JDKAccessor's module.
 */
package com.lanmeno.crs.javaagent.client;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

public class JDKAccessFactory {

    private static JDKAccessor jdkAccessor = null;

    public static synchronized JDKAccessor getAccessor(
        Instrumentation inst,
        String accessorJarName
    ) throws IOException, UnsupportedOperationException {
        if (jdkAccessor != null) {
            return jdkAccessor;
        }

        // A version such as "1.8.0_292" takes this path, while "11.0.2" does not because it lacks
        // the dot after the 1. Java 8 has no modules, so no jar or module setup is done.
        if (System.getProperty("java.version").startsWith("1.")) {
            return getAccessor();
        }

        try {
            Method getModuleMethod = Class.class.getDeclaredMethod("getModule");
            Object javaBaseModule = getModuleMethod.invoke(Object.class);
            Class moduleClass = Class.forName("java.lang.Module");
            boolean isJavaBaseModifiable = (Boolean) Instrumentation.class.getDeclaredMethod("isModifiableModule", moduleClass)
                .invoke(inst, javaBaseModule);
            if (!isJavaBaseModifiable) {
                throw new UnsupportedOperationException("java.base is not modifiable");
            }

            // A failure to open the jar surfaces as the declared IOException.
            inst.appendToBootstrapClassLoaderSearch(new JarFile(accessorJarName));

            // access to new class loader verifies we have not somehow defined JDKAccessor in AppClassLoader
            JDKAccessor accessor = new JDKAccessor();
            // A null class loader means the bootstrap loader, which is where the opened java.base
            // packages become reachable from.
            if (accessor.getClass().getClassLoader() != null) {
                throw new UnsupportedOperationException("no access to bootstrap class loader");
            }

            // open additional packages we need from java.base

            Set myModule = new HashSet();
            // The set holds JDKAccessor's own module, which is the target of every opened package
            // below.
            myModule.add(getModuleMethod.invoke(JDKAccessor.class));
    
            Map<String, Set> extraOpens = new HashMap<String, Set>();
            for (String packageToOpen : new String[]{
                "java.lang",
                "java.net",
                "java.nio",
                "java.util",
                "java.util.zip",
                "jdk.internal.loader",
                "sun.net.dns",
                "sun.net.www.http",
                "sun.net.www.protocol.http",
                "sun.net.www.protocol.https"
            }) extraOpens.put(packageToOpen, myModule);
        
            // The arguments are extra reads, exports, opens, uses and provides, in that order.
            // Only the opens map is filled, so java.base gains nothing else.
            Instrumentation.class.getDeclaredMethod("redefineModule", new Class[]{
                    moduleClass, Set.class, Map.class, Map.class, Set.class, Map.class
                }
            ).invoke(inst, new Object[]{
                    javaBaseModule, new HashSet(), new HashMap<>(), extraOpens, new HashSet(), new HashMap<>()
                }
            );

            // The cache is set only after every step succeeds, so a failed call leaves it null and
            // a later call tries again.
            jdkAccessor = accessor;
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | ClassNotFoundException ex) {
            // Only reflective failures are wrapped here; the UnsupportedOperationException and
            // IOException raised above propagate as they are.
            throw new RuntimeException(ex);
        }

        return jdkAccessor;
    }

    /**
     * If this runs first on Java 9+, it caches a plain instance, and the Instrumentation overload
     * then returns it without any module setup.
     */
    public static synchronized JDKAccessor getAccessor() {
        if (jdkAccessor != null) {
            return jdkAccessor;
        }

        jdkAccessor = new JDKAccessor();
        return jdkAccessor;
    }

}
