/*
 * Rewrites a class so that each method with code first calls a static no-argument void method m$
 * followed by the id, on a class named from PREFIX, a dollar sign and the context's class id. Each
 * id comes from the shared counter and is registered with class id and name plus descriptor in the
 * shared map. The ids for one class are recorded in classToMethodsMap once the whole class has
 * been written. The rewrite is gated on isClassLoaderPreloaded, which the static initializer sets.
 */
package com.lanmeno.crs.javaagent.client.firstCall;

import com.lanmeno.crs.internal.asm.ClassReader;
import com.lanmeno.crs.internal.asm.ClassVisitor;
import com.lanmeno.crs.internal.asm.ClassWriter;
import com.lanmeno.crs.internal.asm.MethodVisitor;
import com.lanmeno.crs.internal.asm.Opcodes;
import com.lanmeno.crs.javaagent.client.agent.ChainTransformer;
import com.lanmeno.crs.javaagent.client.agent.Transformer;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Instruments each method to call a static method of a generated mirror class on entry.
 */
@Deprecated
class FirstMethodReportingAdapter_49_MirrorClass implements Transformer {
    private static final Logger logger = Logger.getLogger(FirstMethodReportingAdapter_49_MirrorClass.class);

    public static final String PREFIX = "azul/GENERATED/Class";

    // always false, so classes are returned unchanged
    static final boolean isClassLoaderPreloaded;
    /**
     * Maps a class id to the method ids given out for it. The map is synchronized because classes
     * can be transformed on several threads, and a second transform under the same class id
     * replaces the earlier list.
     */
    static final Map<Integer, Collection<Long>> classToMethodsMap;
    static {
        boolean isClassLoaderPreloadedTemp = false;

        isClassLoaderPreloaded = isClassLoaderPreloadedTemp;

        classToMethodsMap = Collections.synchronizedMap(new HashMap<Integer, Collection<Long>>());
    }

    @Override
    public byte[] transform(
            ClassLoader loader,
            String className,
            Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain,
            byte[] classfileBuffer,
            ChainTransformer.Context context
    ) throws IllegalClassFormatException {
        // This early return also skips setModified and the map update below.
        if (!isClassLoaderPreloaded) {
            return classfileBuffer;
        }
        List<Long> methodsList = new ArrayList<>();
        ClassReader cr = new ClassReader(classfileBuffer);
        // No computing flag is needed, because the added call takes no arguments and returns void,
        // so max stack, max locals and the existing frames stay correct.
        ClassWriter cw = new ClassWriter(0);

        AtomicBoolean modifiedFlag = new AtomicBoolean(false);
        ClassVisitor v = new ClassVisitor(Opcodes.ASM4, cw) {
            private boolean toSkip = false;

            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                cv.visit(
                        version,
                        access,
                        name,
                        signature,
                        superName,
                        interfaces
                );
                cv.visitEnd();

                toSkip = 0 != (access & Opcodes.ACC_INTERFACE) ||  // interfaces
                        0 != (access & Opcodes.ACC_SYNTHETIC) ||   // synthetic classes
                        0 != (access & Opcodes.ACC_MODULE) ||      // modules
                        0 != (access & Opcodes.ACC_MODULE);
            }

            // Every method is copied through the writer; the wrapping visitor that adds the call
            // is returned only for methods with code in classes that toSkip does not flag.
            @Override
            public MethodVisitor visitMethod(
                    int access,
                    final String methodName,
                    final String desc,
                    String signature,
                    String[] exceptions
            ) {
                MethodVisitor delegate = cv.visitMethod(access, methodName, desc, signature, exceptions);
                MethodVisitor v = new MethodVisitor(Opcodes.ASM4, delegate) {
                    // Runs once per method body, before its first original instruction. For
                    // example, method id 42 in class id 7 becomes a call to m$42 on PREFIX$7.
                    @Override
                    public void visitCode() {
                        mv.visitCode();
                        long methodId = FirstCallReportingTransformer.globalMethodCounter.incrementAndGet();
                        FirstCallReportingTransformer.methodIdToNameMap.put(methodId, new FirstMethodCallEntry(context.classId, methodName+desc));

                        methodsList.add(methodId);

                        mv.visitMethodInsn(
                                Opcodes.INVOKESTATIC,
                                PREFIX+"$"+context.classId,
                                "m$"+methodId,
                                "()V",
                                false
                        );
                    }
                };
                return (toSkip ||
                        0 != (access & Opcodes.ACC_NATIVE) ||
                        0 != (access & Opcodes.ACC_ABSTRACT))
                        ? delegate : v;
            }
        };
        cr.accept(v, 0);
        cw.visitEnd();
        byte[] res = cw.toByteArray();
        context.setModified();
        // Stored only after the visit, when the list holds the ids of all instrumented methods.
        classToMethodsMap.put(context.classId, methodsList);
        return res;
    }
}
