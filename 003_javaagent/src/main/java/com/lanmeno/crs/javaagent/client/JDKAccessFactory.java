/*
 * Builds the single shared JDKAccessor. On module-based JDKs it first loads the accessor through
 * the bootstrap class loader, then opens selected java.base packages to the accessor's module so
 * its reflection on JDK internals is permitted. Module APIs are reached reflectively so the class
 * also loads on pre-module JDKs, where a plain accessor is returned.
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
import java.util.function.Supplier;
import java.util.jar.JarFile;

public class JDKAccessFactory {
    private static JDKAccessor jdkAccessor;

    public static synchronized JDKAccessor getAccessor(
            Instrumentation inst, Supplier<String> prepareAccessorJar) throws IOException, UnsupportedOperationException {
        if (jdkAccessor != null)
            return jdkAccessor;

        // Before modules, java.version starts with "1."; later releases start with their major
        // number, so this prefix selects the plain path.
        if (System.getProperty("java.version").startsWith("1.")) {
            return getAccessor();
        }

        try {
            Method getModuleMethod = Class.class.getDeclaredMethod("getModule");
            Object javaBaseModule = getModuleMethod.invoke(Object.class);

            Class moduleClass = Class.forName("java.lang.Module");
            boolean isJavaBaseModifiable = (Boolean)Instrumentation.class.getDeclaredMethod("isModifiableModule",
                    moduleClass).invoke(inst, javaBaseModule);
            if (!isJavaBaseModifiable)
                throw new UnsupportedOperationException("java.base is not modifiable");

            // The supplied jar is appended to the bootstrap search path so JDKAccessor can resolve
            // there; the class-loader check that follows rejects an accessor loaded by any other
            // loader.
            inst.appendToBootstrapClassLoaderSearch(new JarFile(prepareAccessorJar.get()));
            JDKAccessor newJdkAccessor = new JDKAccessor();
            if (newJdkAccessor.getClass().getClassLoader() != null)
                throw new UnsupportedOperationException("no access to bootstrap class loader");

            // Target of the opens: the module that JDKAccessor belongs to.
            Set myModule = new HashSet();
            myModule.add(getModuleMethod.invoke(JDKAccessor.class));

            Map<String, Set> extraOpens = new HashMap<>();
            for (String packageToOpen : new String[]{"java.lang", "java.net", "java.nio", "java.util", "java.util.zip",
                    "jdk.internal.loader", "jdk.internal.access", "jdk.internal.misc", "sun.net.dns",
                    "sun.net.www.http", "sun.net.www.protocol.http", "sun.net.www.protocol.https"}) {
                // Skips packages not visible through Package.getPackage, since redefineModule
                // rejects opening a package the module lacks.
                if (Package.getPackage(packageToOpen) != null) {
                    extraOpens.put(packageToOpen, myModule);
                }
            }

            // The arguments are extraReads, extraExports, extraOpens, extraUses and extraProvides,
            // and only opens are added.
            Instrumentation.class.getDeclaredMethod("redefineModule",
                    moduleClass,
                    Set.class, Map.class, Map.class, Set.class, Map.class).invoke(
                            inst, javaBaseModule, new HashSet<>(), new HashMap<>(), extraOpens, new HashSet<>(),
                            new HashMap<>());

            // Cached only after redefinition succeeds, so a failed attempt is retried on the next
            // call.
            jdkAccessor = newJdkAccessor;
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException |
                ClassNotFoundException ex) {
            // Reflective failures become RuntimeException, while UnsupportedOperationException
            // from the checks passes through unwrapped.
            throw new RuntimeException(ex);
        }

        return jdkAccessor;
    }

    /**
     * Creates the accessor without any module opening; this is the path taken on pre-module JDKs.
     */
    public static synchronized JDKAccessor getAccessor() {
        if (jdkAccessor != null) {
            return jdkAccessor;
        }

        jdkAccessor = new JDKAccessor();
        return jdkAccessor;
    }
}
