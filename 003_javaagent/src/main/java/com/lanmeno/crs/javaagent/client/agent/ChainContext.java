package com.lanmeno.crs.javaagent.client.agent;

import com.lanmeno.crs.javaagent.client.Tweaks;
import com.lanmeno.crs.javaagent.client.Utils;

import java.lang.instrument.Instrumentation;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProtectionDomain;

/**
 * What the steps of the ChainTransformer know of the class being transformed, and what they
 * record of it.
 */
public class ChainContext {

    /**
     * The patching results: nothing recorded, the class was changed, an unexpected failure, no
     * adapter could be applied. An adapter's own failure is a code of TransformationAdapter's.
     */
    public static final int PATCHING_NONE = 0;
    public static final int PATCHING_MODIFIED = 1;
    public static final int PATCHING_UNEXPECTED = -1;
    public static final int PATCHING_NO_ADAPTERS_APPLIED = -2;

    /**
     * Makes the context of each class that the chain transforms.
     */
    @FunctionalInterface
    public interface Factory {
        ChainContext create(ClassLoader classLoader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer, int classId);
    }

    public final ClassLoader classLoader;
    public final String className;
    public final Class<?> classBeingRedefined;
    public final ProtectionDomain protectionDomain;
    /**
     * The class file as the JVM gave it.
     */
    public final byte[] origin;
    public final int classId;
    /**
     * In ASM's form, (minor << 16) | major; 0 for bytes that are no class file.
     */
    public final int classVersion;
    /**
     * Hex SHA-256 of the original class file, as its class-load event reports it.
     */
    public final String classHash;
    public final Instrumentation instrumentation;
    public volatile int patchingResult = PATCHING_NONE;
    public volatile Throwable patchingFailure;

    ChainContext(ClassLoader classLoader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
                 byte[] origin, int classId, Instrumentation instrumentation) {
        this.classLoader = classLoader;
        this.className = className;
        this.classBeingRedefined = classBeingRedefined;
        this.protectionDomain = protectionDomain;
        this.origin = origin;
        this.classId = classId;
        this.instrumentation = instrumentation;
        boolean classFile = origin != null && origin.length >= 8 && (origin[0] & 0xff) == 0xca && (origin[1] & 0xff) == 0xfe
                && (origin[2] & 0xff) == 0xba && (origin[3] & 0xff) == 0xbe;
        this.classVersion = classFile ? ((origin[4] & 0xff) << 24 | (origin[5] & 0xff) << 16 | (origin[6] & 0xff) << 8 | (origin[7] & 0xff)) : 0;
        this.classHash = classFile ? sha256(origin) : Tweaks.malformedClassHash;
    }

    public static Factory contextFactory(Instrumentation instrumentation) {
        return (loader, name, redefined, domain, bytes, id) -> new ChainContext(loader, name, redefined, domain, bytes, id, instrumentation);
    }

    private static String sha256(byte[] bytes) {
        try {
            return Utils.encodeToStringOrNull(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            return Tweaks.malformedClassHash;
        }
    }

    public void setPatchingResult(int result, Throwable failure) {
        this.patchingResult = result;
        this.patchingFailure = failure;
    }

    public void setPatchingResultUnexpected() {
        this.patchingResult = PATCHING_UNEXPECTED;
    }

    public void setPatchingResultNoAdaptersApplied() {
        this.patchingResult = PATCHING_NO_ADAPTERS_APPLIED;
    }

    public void setModified() {
        this.patchingResult = PATCHING_MODIFIED;
    }

    @Override
    public String toString() {
        return "ChainContext[classId=" + classId + ", className=" + className + ", classVersion=" + classVersion
                + ", patchingResult=" + patchingResult + "]";
    }
}
