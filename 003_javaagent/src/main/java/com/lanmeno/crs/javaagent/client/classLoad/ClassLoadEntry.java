/*
 * An immutable record of one class load, queued as an event. The constructor stores each argument
 * as given, including the byte array, which is not copied, so anyone changing that buffer later
 * changes this entry too.
 */
package com.lanmeno.crs.javaagent.client.classLoad;

import com.lanmeno.crs.javaagent.client.agent.VmMessage;

import java.security.ProtectionDomain;

/** Class for class load entry type in events queue. */
public class ClassLoadEntry implements VmMessage {
    /**
     * May be null; the loader is passed through exactly as received.
     */
    public final ClassLoader loader;
    public final String className;
    public final Class<?> classBeingRedefined;
    public final ProtectionDomain protectionDomain;
    public final byte[] classfileBuffer;
    /**
     * Identifier assigned to the class elsewhere; this entry only carries it.
     */
    public final int classId;
    public final int firstCallPatchingResult;                   // Result of first call patching.

    public ClassLoadEntry(ClassLoader loader,
                          String className,
                          Class<?> classBeingRedefined,
                          ProtectionDomain protectionDomain,
                          byte[] classfileBuffer,
                          int classId,
                          int patchingResult) {
        this.loader = loader;
        this.className = className;
        this.classBeingRedefined = classBeingRedefined;
        this.protectionDomain = protectionDomain;
        this.classfileBuffer = classfileBuffer;
        this.classId = classId;
        // The constructor parameter is named patchingResult but is stored as the first-call
        // patching result.
        this.firstCallPatchingResult = patchingResult;
    }
}
