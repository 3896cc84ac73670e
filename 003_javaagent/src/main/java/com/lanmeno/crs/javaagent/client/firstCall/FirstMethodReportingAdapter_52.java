/*
 * Instruments classes of version 50 and up so that each method body starts with an invokedynamic
 * whose bootstrap, MethodFirstCallListener.reportIndy, receives the method's id as a static
 * argument. Versions 50 and 51 are written as 52, and frames are computed for version 50 input.
 * Each instrumented method takes the next id from the shared counter and stores its class id and
 * name plus descriptor in the shared map, so the id the bootstrap receives can be looked up there.
 */
package com.lanmeno.crs.javaagent.client.firstCall;

import com.lanmeno.crs.internal.asm.ClassReader;
import com.lanmeno.crs.internal.asm.ClassVisitor;
import com.lanmeno.crs.internal.asm.ClassWriter;
import com.lanmeno.crs.internal.asm.Handle;
import com.lanmeno.crs.internal.asm.Label;
import com.lanmeno.crs.internal.asm.MethodVisitor;
import com.lanmeno.crs.internal.asm.Opcodes;
import com.lanmeno.crs.javaagent.client.Tweaks;
import com.lanmeno.crs.javaagent.client.agent.ChainTransformer;
import com.lanmeno.crs.javaagent.client.agent.Transformer;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

/**
 * Reports the first call of each method:
 *  (1) change classfile version 50-51 to 52,
 *  (2) use invokedynamic to call static method
 */
public class FirstMethodReportingAdapter_52 implements Transformer {
    private static final Logger logger = Logger.getLogger(FirstMethodReportingAdapter_52.class);

    @Override
    public byte[] transform(
            ClassLoader loader,
            String className,
            Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain,
            byte[] classfileBuffer,
            ChainTransformer.Context context
    ) throws IllegalClassFormatException {
        if (Tweaks.DEBUG_FIRST_CALLS)
            logger.trace(
                "FirstMethodReportingAdapter_52.transform" +
                    ": loader(" + loader + ")" +
                    ", className(" + className + ")" +
                    " classBeingRedefined(" + classBeingRedefined + ")" +
                    " protectionDomain(" + protectionDomain + ")"
            );
        // The major version is the unsigned short at byte offset 6, after the four-byte magic
        // number and the two-byte minor version; for example, 0x0032 there is 50, which equals
        // Opcodes.V1_6.
        ClassReader cr = new ClassReader(classfileBuffer);
        // A version 50 class need not carry frames, which the raised version needs: they are
        // computed for it.
        ClassWriter cw = new ClassWriter(cr.readUnsignedShort(6) == Opcodes.V1_6 ? ClassWriter.COMPUTE_FRAMES : 0);

        ClassVisitor v = new ClassVisitor(Opcodes.ASM9, cw) {
            private boolean toSkip = false;
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                // Input below 50 is not expected here; with assertions off, it is still copied
                // with toSkip set, so its methods stay as read.
                assert version >= 50;
                // invokedynamic is valid only from version 51, so 50 and 51 become 52, while 52
                // and later keep their number.
                cv.visit(
                        version >= 50 && version < 52 ? 52 : version,
                        access,
                        name,
                        signature,
                        superName,
                        interfaces
                );
                cv.visitEnd();

                // Interfaces, synthetic classes and modules keep their methods as read.
                toSkip = 0 != (access & Opcodes.ACC_INTERFACE) ||  // interfaces
                        0 != (access & Opcodes.ACC_SYNTHETIC) ||   // synthetic classes
                        0 != (access & Opcodes.ACC_MODULE) ||      // modules
                        0 != (access & Opcodes.ACC_MODULE) ||
                        version < 50;  // only classfiles >= 50 are instrumented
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
                MethodVisitor v = new MethodVisitor(Opcodes.ASM9, delegate) {
                    // For version 50 input, COMPUTE_FRAMES makes the writer recompute these
                    // values. Otherwise they are written as given, so a body declaring 0 stack and
                    // 0 locals goes out as 1 and 1.
                    @Override
                    public void visitMaxs(int maxStack, int maxLocals) {
                        // keep at least one stack slot and one local
                        mv.visitMaxs(
                                Math.max(1, maxStack),
                                Math.max(maxLocals, 1)
                        );
                    }
                    // Frames pass through unchanged, because the added call sits before the first
                    // label and leaves the stack empty, so every existing frame still matches.
                    @Override
                    public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
                        mv.visitFrame(
                                type,
                                nLocal,
                                local,
                                nStack,
                                stack
                        );
                    }
                    @Override
                    public void visitLabel(final Label label) {
                        mv.visitLabel(label);
                    }
                    // The call site becomes the method's first instruction. The JVM links an
                    // invokedynamic site when it first runs, and that linking is when the
                    // bootstrap receives the id.
                    @Override
                    public void visitCode() {
                        mv.visitCode();
                        long methodId = FirstCallReportingTransformer.globalMethodCounter.incrementAndGet();
                        FirstCallReportingTransformer.methodIdToNameMap.put(methodId, new FirstMethodCallEntry(context.classId, methodName+desc));
                        // The site name and type are reportIndy and ()V, so nothing is pushed or
                        // popped. The id becomes a long constant, which the bootstrap receives in
                        // its Object array.
                        mv.visitInvokeDynamicInsn("reportIndy", "()V",
                            new Handle(Opcodes.H_INVOKESTATIC,
                                "com/lanmeno/crs/javaagent/client/firstCall/MethodFirstCallListener",
                                "reportIndy",
                                "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;[Ljava/lang/Object;)Ljava/lang/invoke/CallSite;",
                                false
                            ),
                            methodId
                        );
                    }
                };
                // Native and abstract methods have no body to prefix; skipped classes keep all
                // their methods unchanged.
                return (toSkip ||
                        0 != (access & Opcodes.ACC_NATIVE) ||
                        0 != (access & Opcodes.ACC_ABSTRACT))
                        ? delegate : v;
            }
        };
        cr.accept(v, 0);
        cw.visitEnd();
        // The rewritten bytes are returned even when no method was instrumented, and the context
        // is not marked modified here.
        byte[] res = cw.toByteArray();
        return res;
    }
}
