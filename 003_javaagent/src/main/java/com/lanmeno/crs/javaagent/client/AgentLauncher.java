/*
 * Entry point named by the agent jar. It refuses runtimes older than Java 8, and otherwise tries
 * to append its own jar to the bootstrap class path. It then loads Agent002 by name and calls its
 * static premain through reflection. Failures are printed to stderr and never propagate into the
 * application.
 */
package com.lanmeno.crs.javaagent.client;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.JarFile;

/** Entry point of the agent jar. */
public final class AgentLauncher {

    /**
     * Handles both version formats: "1.8" becomes "8" and gives 8, while "11" or "17" parse
     * directly. Any failure, such as a missing property, gives 0, which premain treats as too old.
     */
    private static int getVersion() {
        try {
            String specVersion = System.getProperty("java.specification.version");
            if (specVersion.startsWith("1.")) {
                specVersion = specVersion.substring(2, 3);
            }
            return Integer.parseInt(specVersion);
        } catch (Exception ex) {
            return 0;
        }
    }

    private static String toString(Object o) {
        if (o == null) {
            return "null";
        } else {
            return o.toString();
        }
    }

    /**
     * Tries to place a-agent.jar file to bootclasspath.
     * @param inst Instrumentation instance.
     */
    private static void tryToPutAgentToBootclasspath(Instrumentation inst) {
        try {
            // No-op if a-agent.jar loaded by bootstrap classloader
            if (AgentLauncher.class.getClassLoader() != null) {
                URLConnection connection = AgentLauncher.class.getProtectionDomain().getCodeSource().getLocation().openConnection();
                JarFile jar;
                if (connection instanceof java.net.JarURLConnection) {
                    jar = ((JarURLConnection) connection).getJarFile();
                } else {
                    // When the code source does not open as a jar connection, its location is
                    // wrapped as "jar:<location>!/" to reach the JarFile.
                    URL url = new URL("jar:" + AgentLauncher.class.getProtectionDomain().getCodeSource().getLocation().toString() + "!/");
                    jar = ((JarURLConnection) url.openConnection()).getJarFile();
                }
                inst.appendToBootstrapClassLoaderSearch(jar);
            }
        } catch (Exception e) {
            // Failure only warns; premain still goes on to load the agent class.
            System.err.println("[WARNING] " + AgentBase.AGENT_NAME + ": Failed to append a-agent.jar to boot classpath: " + e.getMessage() + (e.getCause() != null ? "; " + e.getCause().getMessage() : ""));
        }
    }

    /** Instrument the application before {@code main} method execution. */
    public static void premain(String args, Instrumentation inst) {
        if (getVersion() < 8) {
            System.err.println(AgentBase.AGENT_NAME + " requires 8+ java runtime to run");
        } else {
            try {
                tryToPutAgentToBootclasspath(inst);
                // Loaded by name and invoked reflectively, so only this small class has to link
                // before the version check passes.
                Class<?> agentClass = Class.forName("com.lanmeno.crs.javaagent.client.Agent002");
                Method premain = agentClass.getDeclaredMethod("premain", String.class, Instrumentation.class);
                premain.invoke(null, args, inst);
            } catch(Exception e) {
                System.err.println("[ERROR] " + AgentBase.AGENT_NAME + ": " + e.getMessage());
                e.printStackTrace(System.err);
            }
        }
    }
}
