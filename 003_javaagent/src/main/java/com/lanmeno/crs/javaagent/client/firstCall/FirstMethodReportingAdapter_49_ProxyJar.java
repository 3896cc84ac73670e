/*
 * Rewrites a class so that each method with code first calls a static no-argument void method
 * whose class and method names GenerateAndLoadProxyJar derives from the method's id, after asking
 * it to load its jar for that id. Ids come from the shared counter and are registered with class
 * id and name plus descriptor in the shared map, and the class's ids are recorded in
 * classToMethodsMap. The rewrite runs only when FirstCallReportingTransformer says the agent was
 * loaded by the bootstrap class loader; otherwise a warning is logged at class initialization and
 * classes pass through.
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
 * Instruments each method to call a static method from a generated proxy jar on entry.
 */
class FirstMethodReportingAdapter_49_ProxyJar implements Transformer {
    private static final Logger logger = Logger.getLogger(FirstMethodReportingAdapter_49_ProxyJar.class);

    /**
     * Maps a class id to its method ids. The map is synchronized for transforms on several
     * threads, and a later transform under the same class id replaces the list.
     */
    static final Map<Integer, Collection<Long>> classToMethodsMap;

    static {
        // This transformer works only if the javaagent was loaded by the bootstrap class loader
        if (!FirstCallReportingTransformer.aagentLoadedByBootstrapClassLoader) {
            logger.warning(
                    "FirstMethodReportingAdapter_49_ProxyJar cannot be used, " +
                            "since javaagent was not loaded by bootstrap classloader. " +
                            "Classfiles with version <= 49 may be skipped (target JVM version 1.5)."
            );
        }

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
        // Without the bootstrap condition the bytes are returned as they are, and the context is
        // not marked modified.
        if (!FirstCallReportingTransformer.aagentLoadedByBootstrapClassLoader) {
            return classfileBuffer;
        }
        List<Long> methodsList = new ArrayList<>();
        ClassReader cr = new ClassReader(classfileBuffer);
        // Flags 0 suffice, because the inserted call takes nothing and returns void, so stack
        // depth, locals and frames are unchanged.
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

                // Interfaces, synthetic classes and modules are copied, but none of their methods
                // are instrumented.
                toSkip = 0 != (access & Opcodes.ACC_INTERFACE) ||  // interfaces
                        0 != (access & Opcodes.ACC_SYNTHETIC) ||   // synthetic classes
                        0 != (access & Opcodes.ACC_MODULE) ||      // modules
                        0 != (access & Opcodes.ACC_MODULE);
            }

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
                    // Fires once per method that has a body, before its first instruction, so each
                    // instrumented method receives exactly one id.
                    @Override
                    public void visitCode() {
                        mv.visitCode();
                        long methodId = FirstCallReportingTransformer.globalMethodCounter.incrementAndGet();
                        FirstCallReportingTransformer.methodIdToNameMap.put(methodId, new FirstMethodCallEntry(context.classId, methodName+desc));

                        methodsList.add(methodId);

                        // The jar step for this id runs during the transform, before the call
                        // naming that id's class and method is written.
                        GenerateAndLoadProxyJar.loadJarIfNeeded(context.instrumentation, methodId);

                        mv.visitMethodInsn(
                                Opcodes.INVOKESTATIC,
                                GenerateAndLoadProxyJar.getClassName(methodId),
                                GenerateAndLoadProxyJar.getMethodName(methodId),
                                "()V",
                                false
                        );
                    }
                };
                // Native and abstract methods have no body; they, and every method of a skipped
                // class, get the plain writer visitor.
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
        // Put after the visit, so the list is complete for this class id.
        classToMethodsMap.put(context.classId, methodsList);
        return res;
    }
}
