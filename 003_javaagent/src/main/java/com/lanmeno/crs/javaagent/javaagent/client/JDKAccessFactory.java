/*
 * Creates and caches one JDKAccessor for the whole process. On Java 8 it only constructs the
 * accessor. On later runtimes it first confirms that java.base can be modified, then appends the
 * supplied jar to the bootstrap class path and requires that JDKAccessor resolves to the bootstrap
 * loader. Last, it opens a fixed set of java.base packages to the accessor's module. The static
 * field is assigned only after every step succeeds, so a failed call caches nothing and a later
 * call repeats the whole sequence.
 */
package com.lanmeno.crs.javaagent.javaagent.client;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.jar.JarFile;

public class JDKAccessFactory {
    private static JDKAccessor jdkAccessor;

    /**
     * Reflective lookup failures are rethrown wrapped in RuntimeException. A non-modifiable
     * java.base or a non-bootstrap accessor raises UnsupportedOperationException, and an
     * unreadable jar raises IOException from JarFile.
     */
    public static synchronized JDKAccessor getAccessor(Instrumentation inst, Supplier<String> prepareAccessorJar) throws IOException, UnsupportedOperationException {
        if (null != jdkAccessor) {
            return jdkAccessor;
        } else if (System.getProperty("java.version").startsWith("1.")) {
            return getAccessor();
        }

        try {
            Method getModuleMethod = Class.class.getDeclaredMethod("getModule");
            // Calling getModule on Object.class yields the java.base module, which is the module
            // redefined below.
            Object javaBaseModule = getModuleMethod.invoke(Object.class);
            Class moduleClass = Class.forName("java.lang.Module");
            boolean isJavaBaseModifiable = (Boolean)Instrumentation.class.getDeclaredMethod("isModifiableModule", moduleClass).invoke(inst, javaBaseModule);
            if (!isJavaBaseModifiable) {
                throw new UnsupportedOperationException("java.base is not modifiable");
            }
            // The supplier is consulted only on this path, after the modifiability check, and its
            // value is opened as a jar file path.
            inst.appendToBootstrapClassLoaderSearch(new JarFile(prepareAccessorJar.get()));

            JDKAccessor newAccessor = new JDKAccessor();
            // A null class loader means the bootstrap loader; anything else aborts before any
            // package is opened.
            if (newAccessor.getClass().getClassLoader() != null) {
                throw new UnsupportedOperationException("no access to bootstrap class loader");
            }

            Set myModule = new HashSet();
            myModule.add(getModuleMethod.invoke(JDKAccessor.class));

            Map<String, Set> extraOpens = new HashMap<>();
            for (String packageToOpen : new String[]{
                "java.lang",
                "java.net",
                "java.nio",
                "java.util",
                "java.util.zip",
                "jdk.internal.loader",
                "jdk.internal.access",
                "jdk.internal.misc",
                "sun.net.dns",
                "sun.net.www.http",
                "sun.net.www.protocol.http",
                "sun.net.www.protocol.https",
            }) {
                // Packages for which Package.getPackage returns null are left out, so only the
                // packages it reports at call time get opened.
                if (null != Package.getPackage(packageToOpen)) {
                    extraOpens.put(packageToOpen, myModule);
                }
            }

            // Only the opens map is non-empty; reads, exports, uses and provides stay empty, so
            // each listed package is opened to the accessor's module alone.
            Instrumentation.class
                    .getDeclaredMethod("redefineModule", moduleClass, Set.class, Map.class, Map.class, Set.class, Map.class)
                    .invoke(inst, javaBaseModule, new HashSet<>(), new HashMap<>(), extraOpens, new HashSet<>(), new HashMap<>());

            jdkAccessor = newAccessor;
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | ClassNotFoundException ex) {
            throw new RuntimeException(ex);
        }
        return jdkAccessor;
    }

    public static synchronized JDKAccessor getAccessor() {
        if (null != jdkAccessor) {
            return jdkAccessor;
        }
        jdkAccessor = new JDKAccessor();
        return jdkAccessor;
    }
}
