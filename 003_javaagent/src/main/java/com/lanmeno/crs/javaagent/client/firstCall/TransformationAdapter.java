/*
 * Base bytecode adapter that rewrites one class with ASM in two passes. The first read numbers
 * each method by name and descriptor, and the second read runs the class visitor from
 * classVisitorSupplier into a ClassWriter. Support checks compare the running JVM and the class
 * file version with the adapter's minimums. On failure, a compact error state goes into the
 * ChainContext and the input bytes are returned unchanged.
 */
package com.lanmeno.crs.javaagent.client.firstCall;

import com.lanmeno.crs.javaagent.client.Tweaks;
import com.lanmeno.crs.javaagent.client.agent.ChainContext;
import com.lanmeno.crs.javaagent.client.agent.Transformer;
import com.lanmeno.crs.javaagent.client.utils.ClassFileVersion;
import com.lanmeno.crs.javaagent.internal.asm.ClassReader;
import com.lanmeno.crs.javaagent.internal.asm.ClassVisitor;
import com.lanmeno.crs.javaagent.internal.asm.ClassWriter;
import com.lanmeno.crs.javaagent.internal.asm.MethodVisitor;
import com.lanmeno.crs.javaagent.internal.asm.Opcodes;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.lang.instrument.IllegalClassFormatException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

public class TransformationAdapter implements Transformer {
    static AtomicLong globalMethodCounter = new AtomicLong();

    /**
     * Thrown from the first-pass visitor to stop reading a class that must be left unchanged.
     */
    public static class SkipException extends RuntimeException {}

    public final String name;
    public final Function<ClassVisitorParams, DefaultClassVisitor> classVisitorSupplier;
    public final Function<MethodVisitorParams, DefaultMethodVisitor> methodVisitorSupplier;
    public final Function<MethodVisitorParams, DefaultMethodVisitor> staticInitializerVisitorSupplier;
    public final int classFileVersionAfterTransformation;
    public final int minimalSupportedClassFileVersion;
    public final int minimalSupportedJVMVersion;
    public final int adapterId;

    public TransformationAdapter(String name,
                                 Function<ClassVisitorParams, DefaultClassVisitor> classVisitorSupplier,
                                 Function<MethodVisitorParams, DefaultMethodVisitor> methodVisitorSupplier,
                                 Function<MethodVisitorParams, DefaultMethodVisitor> staticInitializerVisitorSupplier,
                                 int classFileVersionAfterTransformation,
                                 int minimalSupportedClassFileVersion,
                                 int minimalSupportedJVMVersion,
                                 int adapterId) {
        this.name = name;
        // Null suppliers fall back to the default class and method visitors; the static
        // initializer supplier is kept as given and may stay null.
        this.classVisitorSupplier = classVisitorSupplier != null ? classVisitorSupplier : params -> new DefaultClassVisitor(params);
        this.methodVisitorSupplier = methodVisitorSupplier != null ? methodVisitorSupplier : params -> new DefaultMethodVisitor(params);
        this.staticInitializerVisitorSupplier = staticInitializerVisitorSupplier;
        this.classFileVersionAfterTransformation = classFileVersionAfterTransformation;
        this.minimalSupportedClassFileVersion = minimalSupportedClassFileVersion;
        this.minimalSupportedJVMVersion = minimalSupportedJVMVersion;
        this.adapterId = adapterId;
    }

    /**
     * Packs the adapter id and the index of the first matching error category into one int; a null
     * throwable means PATCHING_NONE.
     */
    public final int getErrorState(Throwable e) {
        if (e == null) {
            return ChainContext.PATCHING_NONE;
        }

        // Class entries match by isInstance, String entries by a prefix of the exception's class
        // name. RuntimeException at the end catches any remaining unchecked exception, while a
        // checked exception from outside the listed packages gives PATCHING_UNEXPECTED.
        Object[] errors = new Object[]{
                NullPointerException.class,
                "com.lanmeno.crs.javaagent.client.firstCall",
                "com.lanmeno.crs.javaagent.internal.asm",
                "com.lanmeno.crs.javaagent",
                RuntimeException.class
        };

        int adapterIdOffset = 2; // 2 bits - unused
        int errorOffset = 4; // 2 bits - size

        int error = 0;
        // The first match wins, so the narrower entries come first: NullPointerException before
        // the package prefixes, and the firstCall package before "com.lanmeno.crs.javaagent".
        for (; error < errors.length; error++) {
            if (errors[error] instanceof String && e.getClass().getName().startsWith((String) errors[error])) {
                break;
            }
            if (errors[error] instanceof Class && ((Class<?>) errors[error]).isInstance(e)) {
                break;
            }
        }

        if (error == errors.length) {
            return ChainContext.PATCHING_UNEXPECTED;
        }

        // Adding one keeps index zero free; for adapter id 1 and a NullPointerException (index 0)
        // the result is (1 << 2) | (1 << 4) = 20.
        error++; // 0 - undefined

        int result = (adapterId << adapterIdOffset) | (error << errorOffset);

        // A packed value that equals PATCHING_NONE or PATCHING_MODIFIED would read as a normal
        // outcome, so it is replaced by PATCHING_UNEXPECTED.
        result = result == ChainContext.PATCHING_NONE || result == ChainContext.PATCHING_MODIFIED ? ChainContext.PATCHING_UNEXPECTED : result;

        return result;
    }

    /**
     * Any JVM major version at or above minimalSupportedJVMVersion passes.
     */
    public boolean isSupportingJVM(int javaMajorVersion) {
        final boolean supports = javaMajorVersion >= minimalSupportedJVMVersion;

        logger.trace(
                "Check if transformation adapter [%s] is applicable to JVM of version [%d] -- %s (minimal supported JVM version is %d)",
                name,
                javaMajorVersion,
                supports,
                minimalSupportedJVMVersion
        );

        return supports;
    }

    /**
     * Both versions go through ClassFileVersion.normalizeClassVersion before the at-least
     * comparison.
     */
    public boolean canTransformClass(ChainContext context) {
        final boolean canRetransform =
                ClassFileVersion.normalizeClassVersion(context.classVersion) >= ClassFileVersion.normalizeClassVersion(minimalSupportedClassFileVersion);

        logger.trace(
                "Check if transformation adapter [%s] can retransform class [id=%d,version=%d] -- %s (minimal supported class version is %d), ctx: %s",
                name,
                context.classId,
                context.classVersion,
                canRetransform,
                minimalSupportedClassFileVersion,
                context
        );

        return canRetransform;
    }

    /**
     * For example getFieldName("x") returns "_fmc$x".
     */
    public static String getFieldName(String name) {
        return "_fmc$" + name;
    }

    private static final Logger logger = Logger.getLogger(TransformationAdapter.class);

    @Override
    public byte[] transform(byte[] classfileBuffer, ChainContext ctx) throws IllegalClassFormatException {
        if (Tweaks.DEBUG_FIRST_CALLS) {
            logger.trace("BaseAdapter.transform: [%s] %s", name, ctx);
        }

        // One-element arrays let the anonymous visitor update these values, since locals captured
        // by inner classes must be effectively final.
        final int[] classAccessFlags = new int[]{0};
        final int[] methodIdCounter = new int[1];
        final Map<String, Integer> methodIds = new HashMap<>();

        // first pass: number the methods, skip classes carrying access flag ACC_MODULE
        try {
            // The first pass only records "name+desc" keys with ids 0, 1, 2 in declaration order;
            // visitMethod returns null, so method bodies are not visited.
            new ClassReader(classfileBuffer).accept(
                    new ClassVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                            // A module descriptor (ACC_MODULE) aborts the read through
                            // SkipException, and the original bytes are returned.
                            if (0 != (access & Opcodes.ACC_MODULE)) {
                                classAccessFlags[0] = access;
                                throw new SkipException();
                            }
                        }

                        @Override
                        public MethodVisitor visitMethod(int access, String methodName, String desc, String signature, String[] exceptions) {
                            methodIds.put(methodName + desc, methodIdCounter[0]++);
                            return null;
                        }
                    },
                    0
            );

            final ClassReader cr = new ClassReader(classfileBuffer);
            // Flags 0 mean ASM computes neither maximum stack sizes nor frames, so the supplied
            // visitors must leave those consistent themselves.
            final ClassWriter cw = new ClassWriter(0);
            final ClassVisitor v = classVisitorSupplier.apply(new ClassVisitorParams(ctx.className, this, ctx, methodIds, Opcodes.ASM9, cw));
            // The class visitor writes into cw and gets the method id map, the context and this
            // adapter through ClassVisitorParams.
            cr.accept(v, 0);
            cw.visitEnd();
            return cw.toByteArray();
        } catch (SkipException se) {
            if (Tweaks.DEBUG_FIRST_CALLS) {
                logger.trace("Skip synthetic class file [access flags == %d] from processing: %s", classAccessFlags[0], ctx);
            }

            return classfileBuffer;
        } catch (Throwable t) {
            // Any other failure is encoded by getErrorState into the context, and the caller gets
            // the untouched input, which in the chain lets the next adapter try.
            ctx.setPatchingResult(getErrorState(t), t);

            return classfileBuffer;
        }
    }
}
