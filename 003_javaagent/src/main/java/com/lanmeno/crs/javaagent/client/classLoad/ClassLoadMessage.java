/*
 * Immutable record of one class-load event: the reporting transformer builds it from the chain
 * context and hands it to the message queue as a VmMessage, and each field is public final and set
 * once in the constructor.
 */
package com.lanmeno.crs.javaagent.client.classLoad;

import com.lanmeno.crs.javaagent.client.agent.VmMessage;

import java.security.ProtectionDomain;

public class ClassLoadMessage implements VmMessage {
    public final ClassLoader loader;
    public final String className;
    public final Class<?> classBeingRedefined;
    public final ProtectionDomain protectionDomain;
    /**
     * Holds the array reference exactly as given, with no copy, so any later writes to that array
     * by the caller show through here.
     */
    public final byte[] classfileBuffer;
    public final int classId;
    public final int firstCallPatchingResult;

    public ClassLoadMessage(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer, int classId, int patchingResult) {
        this.loader = loader;
        this.className = className;
        this.classBeingRedefined = classBeingRedefined;
        this.protectionDomain = protectionDomain;
        this.classfileBuffer = classfileBuffer;
        this.classId = classId;
        firstCallPatchingResult = patchingResult;
    }
}
