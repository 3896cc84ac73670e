/*
 * Chooses how classes of version 49 and below are handled. A comma-separated setting in Tweaks
 * names enum constants, and each constant holds one transformer instance. Those transformers are
 * placed, in the setting's order, into one ChainTransformer, and every call of transform passes
 * its arguments to that chain. The available handlers pass the class through untouched, register
 * and report each declared method at once, log an error, rewrite methods to call a generated
 * mirror class or proxy jar, or refuse the class by throwing. The handlers that register methods
 * take ids from FirstCallReportingTransformer's shared counter and store entries in its shared
 * id-to-name map.
 */
package com.lanmeno.crs.javaagent.client.firstCall;

import com.lanmeno.crs.internal.asm.ClassReader;
import com.lanmeno.crs.internal.asm.ClassVisitor;
import com.lanmeno.crs.internal.asm.ClassWriter;
import com.lanmeno.crs.internal.asm.MethodVisitor;
import com.lanmeno.crs.internal.asm.Opcodes;
import com.lanmeno.crs.javaagent.client.Tweaks;
import com.lanmeno.crs.javaagent.client.agent.ChainTransformer;
import com.lanmeno.crs.javaagent.client.agent.Transformer;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handles class files with version <= 49 by delegating to the chain of transformers
 * configured in {@link Tweaks#FIRST_CALL_49_CLASSES_PROCESSING_CHAIN}.
 */
public class FirstMethodReportingAdapter_49 implements Transformer {
    private static final Logger logger = Logger.getLogger(FirstMethodReportingAdapter_49.class);

    /**
     * Maps each name allowed in the chain setting to one transformer; a token must equal a
     * constant name exactly, since valueOf is case sensitive and does not trim spaces.
     */
    private enum TYPE {
        NONE(NoReport.class),
        ALL_METHODS(ReportAll.class),
        REPORT_ERROR(ReportError.class),
        MIRROR_CLASS(FirstMethodReportingAdapter_49_MirrorClass.class),
        PROXY_JAR(FirstMethodReportingAdapter_49_ProxyJar.class),
        UNIMPLEMENTED(Unimplemented.class),
        ;

        private final Transformer transformer;

        /**
         * Creates each handler reflectively through its no-argument constructor when the enum is
         * initialized, so every listed class is initialized, static blocks included, even when the
         * chain names only one of them. A reflection failure is rethrown unchecked and aborts enum
         * initialization.
         */
        TYPE(Class<? extends Transformer> transformer) {
            try {
                this.transformer = transformer.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        public Transformer getTransformer() {
            return transformer;
        }
    }

    /**
     * Keeps the bytes as given but still marks the context as modified.
     */
    static class NoReport implements Transformer {
        @Override
        public byte[] transform(
            ClassLoader loader,
            String className,
            Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain,
            byte[] classfileBuffer,
            ChainTransformer.Context context
        ) throws IllegalClassFormatException {
            context.setModified();
            return classfileBuffer;
        }
    }


    /**
     * Visits the class only for the registration side effects; the class bytes it hands back are
     * the bytes it received.
     */
    static class ReportAll implements Transformer {
        @Override
        public byte[] transform(
            ClassLoader loader,
            String className,
            Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain,
            byte[] classfileBuffer,
            ChainTransformer.Context context
        ) throws IllegalClassFormatException {
            ClassReader cr = new ClassReader(classfileBuffer);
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

                // Ids are taken in declaration order, so a class with three methods takes three
                // consecutive ids; abstract and native methods are counted as well, because toSkip
                // is not checked here.
                @Override
                public MethodVisitor visitMethod(
                    int access,
                    String methodName,
                    String desc,
                    String signature,
                    String[] exceptions
                ) {
                    // every declared method is reported as called right away
                    long methodId = FirstCallReportingTransformer.globalMethodCounter.incrementAndGet();
                    FirstCallReportingTransformer.methodIdToNameMap.put(methodId, new FirstMethodCallEntry(context.classId, methodName + desc));
                    MethodFirstCallListener.notifyById(methodId);
                    return cv.visitMethod(access, methodName, desc, signature, exceptions);
                }
            };
            // Registration and notification happen during this visit, before the buffer is
            // returned below.
            cr.accept(v, 0);
            cw.visitEnd();

            // FIXME: why not cw.toByteArray()?
            context.setModified();
            return classfileBuffer;
        }
    }

    /**
     * Logs the loader, name, redefined class and protection domain of each class reaching it at
     * error level, then passes the bytes on unchanged and marks the context modified.
     */
    static class ReportError implements Transformer {
        @Override
        public byte[] transform(
                ClassLoader loader,
                String className,
                Class<?> classBeingRedefined,
                ProtectionDomain protectionDomain,
                byte[] classfileBuffer,
                ChainTransformer.Context context
        ) throws IllegalClassFormatException {
            logger.error(
                    "FirstMethodReportingAdapter_49.ReportError.transform" +
                            ": loader(" + loader + ")" +
                            ", className(" + className + ")" +
                            " classBeingRedefined(" + classBeingRedefined + ")" +
                            " protectionDomain(" + protectionDomain + ")"
            );
            context.setModified();
            return classfileBuffer;
        }
    }

    /**
     * Refuses any class reaching it by throwing, with the class name and its code source in the
     * message.
     */
    static class Unimplemented implements Transformer {
        @Override
        public byte[] transform(
                ClassLoader loader,
                String className,
                Class<?> classBeingRedefined,
                ProtectionDomain protectionDomain,
                byte[] classfileBuffer,
                ChainTransformer.Context context
        ) throws IllegalClassFormatException {
            throw new RuntimeException("Unimplemented, class file version: class(" + className + "), source(" + protectionDomain.getCodeSource() + ")");
        }
    }

    /**
     * Built once in the class initializer from Tweaks.FIRST_CALL_49_CLASSES_PROCESSING_CHAIN; a
     * setting of "REPORT_ERROR,NONE" yields an array holding ReportError then NoReport. An unknown
     * token makes valueOf throw, and this class then fails to initialize.
     */
    private static final Transformer delegate;
    static {
        List<Transformer> delegateChain = new ArrayList<>();
        for (String type : Tweaks.FIRST_CALL_49_CLASSES_PROCESSING_CHAIN.split(",")) {
            delegateChain.add(TYPE.valueOf(type).getTransformer());
        }
        // The first argument is a function that throws when invoked, stating that this class is
        // not meant for use as a ClassFileTransformer.
        delegate = new ChainTransformer(() -> {
            throw new RuntimeException("Not expected to use this class as ClassFileTransformer");
        }, delegateChain.toArray(new Transformer[0]));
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
        // The flag check keeps the message string from being built when first-call debugging is
        // off.
        if (Tweaks.DEBUG_FIRST_CALLS)
            logger.trace(
                    "FirstMethodReportingAdapter_49.transform" +
                            ": loader(" + loader + ")" +
                            ", className(" + className + ")" +
                            " classBeingRedefined(" + classBeingRedefined + ")" +
                            " protectionDomain(" + protectionDomain + ")"
            );
        // The returned bytes and any change to the context come from the chain.
        return delegate.transform(loader, className, classBeingRedefined, protectionDomain, classfileBuffer, context);
    }
}
