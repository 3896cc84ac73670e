/*
 * Instruments classes of version 50 and up so that each method body starts by loading a dynamic
 * constant and then discarding it; the constant's bootstrap, MethodFirstCallListener.report,
 * receives the method's id. Versions 50 to 54 are written as 55, the first version to allow
 * dynamic constants, and frames are computed for version 50 input. Method visitors add generated
 * names to a list held by the class visitor, and its visitEnd declares one private static Object
 * field per distinct name once every method has been seen. Ids come from the shared counter and
 * are registered with class id and name plus descriptor in the shared map.
 */
package com.lanmeno.crs.javaagent.client.firstCall;

import com.lanmeno.crs.internal.asm.ClassReader;
import com.lanmeno.crs.internal.asm.ClassVisitor;
import com.lanmeno.crs.internal.asm.ClassWriter;
import com.lanmeno.crs.internal.asm.ConstantDynamic;
import com.lanmeno.crs.internal.asm.FieldVisitor;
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Reports the first call of each method by loading a dynamic constant on method entry.
 * Classfile versions 50-54 are raised to 55, and a private static field is added per instrumented
 * method.
 */
public class FirstMethodReportingAdapter_55 implements Transformer {
    private static final Logger logger = Logger.getLogger(FirstMethodReportingAdapter_55.class);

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
                "FirstMethodReportingAdapter_55.transform" +
                    ": loader(" + loader + ")" +
                    ", className(" + className + ")" +
                    " classBeingRedefined(" + classBeingRedefined + ")" +
                    " protectionDomain(" + protectionDomain + ")"
            );
        // The major version sits at byte offset 6, after the magic number and the minor version;
        // Opcodes.V1_6 is 50.
        ClassReader cr = new ClassReader(classfileBuffer);
        // A version 50 class need not carry frames, which the raised version needs: they are
        // computed for it.
        ClassWriter cw = new ClassWriter(cr.readUnsignedShort(6) == Opcodes.V1_6 ? ClassWriter.COMPUTE_FRAMES : 0);

        ClassVisitor v = new ClassVisitor(Opcodes.ASM9, cw) {
            private boolean toSkip = false;
            // Names are gathered in the order method bodies are visited; the list can hold the
            // same name twice when two methods share a name and descriptor hash.
            private final List<String> fieldNames = new ArrayList<>();
            // Tracks names already declared, so each field is declared once; a repeated field name
            // and descriptor would make the class invalid.
            private final Set<String> fieldsAdded = new HashSet<>();
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                // For example, 50 or 54 becomes 55, while 55 and later are kept.
                cv.visit(
                        version >= 50 && version < 55 ? 55 : version,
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
                        0 != (access & Opcodes.ACC_MODULE) ||
                        version < 50;  // only classfiles >= 50 are instrumented
            }
            // Runs after all methods have been visited, the first point where the full list of
            // names is known, and declares the fields before the writer is closed.
            @Override
            public void visitEnd() {
                for (String f : fieldNames) {
                    // A repeated name is skipped, so two overloads whose descriptors hash alike
                    // share one field.
                    if (fieldsAdded.contains(f))
                        continue;
                    // Each field is private and static, so it is not serialized and does not
                    // change the default serial id, has type Object, and carries the same name as
                    // the dynamic constant loaded in its method.
                    FieldVisitor fv = cv.visitField(
                        Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC,
                        f,
                        "Ljava/lang/Object;",
                        null,
                        null
                    );
                    fieldsAdded.add(f);
                    fv.visitEnd();
                }
                cv.visitEnd();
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
                    // An empty body such as a lone return may declare 0 max stack, but the ldc
                    // below pushes one reference, so 0 is raised to 1.
                    @Override
                    public void visitMaxs(int maxStack, int maxLocals) {
                        // keep at least one stack slot and one local
                        mv.visitMaxs(
                            Math.max(1, maxStack),
                            Math.max(maxLocals, 1)
                        );
                    }
                    // Frames stay valid as read, because the added ldc and pop come before the
                    // first label and leave the stack empty again.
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
                    // Runs before the first original instruction of each method with code.
                    @Override
                    public void visitCode() {
                        mv.visitCode();
                        // For a method run with descriptor ()V, this is _fmc$run$ followed by the
                        // decimal hashCode of "()V", which may carry a minus sign.
                        String fieldToBeAdded = "_fmc$" + methodName +  "$" + Objects.hashCode(desc);
                        // one field per method name and descriptor hash
                        fieldNames.add(fieldToBeAdded);

                        long methodId = FirstCallReportingTransformer.globalMethodCounter.incrementAndGet();
                        FirstCallReportingTransformer.methodIdToNameMap.put(methodId, new FirstMethodCallEntry(context.classId, methodName+desc));
                        // The constant is named after the field and typed Object, with the id as a
                        // long static argument. The JVM resolves a dynamic constant once, the
                        // first time the ldc runs, and that resolution is when report receives the
                        // id; later executions reuse the resolved value.
                        mv.visitLdcInsn(
                                new ConstantDynamic(
                                        fieldToBeAdded,
                                        "Ljava/lang/Object;",
                                        new Handle(
                                                Opcodes.H_INVOKESTATIC,
                                                "com/lanmeno/crs/javaagent/client/firstCall/MethodFirstCallListener",
                                                "report",
                                                "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/Class;Ljava/lang/Object;)Ljava/lang/Object;",
                                                false
                                        ),
                                        methodId
                                )
                        );
                        // remove value from stack
                        mv.visitInsn(Opcodes.POP);
                    }
                };
                // Native and abstract methods have no body to prefix; in skipped classes every
                // method is copied as read.
                return (toSkip ||
                        0 != (access & Opcodes.ACC_NATIVE) ||
                        0 != (access & Opcodes.ACC_ABSTRACT))
                        ? delegate : v;
            }
        };
        cr.accept(v, 0);
        cw.visitEnd();
        // The rewritten class is returned for every input, and the context is not marked modified
        // here.
        byte[] res = cw.toByteArray();
        return res;
    }
}
