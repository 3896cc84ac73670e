/*
 * Generates on demand jars of stub classes whose static methods each run one invokedynamic
 * bootstrapped by MethodFirstCallListener.reportIndy with the method's number, and appends each
 * jar to the bootstrap class loader search path. Method numbers follow a fixed layout of 100
 * methods per class, 100 classes per package and 10 packages per jar, so one jar holds 100,000
 * methods. loadJarIfNeeded builds the next jar when a methodId is past the range of the jars
 * already loaded. getClassName and getMethodName map a methodId to its stub under the same layout.
 */
package com.lanmeno.crs.javaagent.client.firstCall;

import com.lanmeno.crs.internal.asm.ClassWriter;
import com.lanmeno.crs.internal.asm.Handle;
import com.lanmeno.crs.internal.asm.Label;
import com.lanmeno.crs.internal.asm.MethodVisitor;
import com.lanmeno.crs.javaagent.client.Tweaks;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.instrument.Instrumentation;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import static com.lanmeno.crs.internal.asm.Opcodes.*;

/**
 * Build new jar file with classes/methods to instrument and load it into bootstrap class loader
 */
public class GenerateAndLoadProxyJar {
    private static final Logger logger = Logger.getLogger(GenerateAndLoadProxyJar.class);

    /**
     * Slash-form prefix of every generated package; getClassName builds names from it, so it must
     * match the entry names written into the jar.
     */
    public static final String PREFIX = "azul/GENERATED/";

    /**
     * Count of jars already appended; written only under the class lock and raised only after an
     * append succeeds.
     */
    private static long lastJar = 0;
    private static final long maxInJar = 10;
    private static final long maxInPackage = 100;
    private static final long maxInClass = 100;

    private static final long maxJarsAllowed = Tweaks.T49_MAX_JARS_AMOUNT;

    public static void loadJarIfNeeded(Instrumentation instrumentation, long methodId) {
        // Fast path: lastJar times 100,000 is the bound for ids already handled, e.g. with lastJar
        // = 2 any methodId up to 200,000 returns here.
        if (methodId <= lastJar * maxInJar * maxInPackage * maxInClass) {
            return;
        }
        // This check passes when lastJar equals the limit, so one more jar can still be built
        // before it throws.
        if (lastJar > maxJarsAllowed) {
            throw new RuntimeException("Too many jars for t49/proxy-jar adapter created, old classes of version (49-) will be skipped [ limit = " + maxJarsAllowed + " ]");
        }

        // Preload the classes needed to write the jar
        File.class.getClassLoader();
        FileOutputStream.class.getClassLoader();
        JarOutputStream.class.getClassLoader();
        ZipEntry.class.getClassLoader();
        JarFile.class.getClassLoader();
        ClassWriter.class.getClassLoader();
        MethodVisitor.class.getClassLoader();
        synchronized (GenerateAndLoadProxyJar.class) {
            // Another thread may have loaded the jar for this methodId meanwhile.
            if (methodId <= lastJar * maxInJar * maxInPackage * maxInClass) {
                return;
            }
            try {
                // Jar jarNo holds packages (jarNo-1)*10 to jarNo*10-1; for jarNo = 1 that is
                // p0..p9, classes C0..C999 and methods m0..m99999.
                long jarNo = lastJar + 1;
                File file = File.createTempFile("jar_cache" + jarNo + ".", ".jar");

                FileOutputStream fout = new FileOutputStream(file);
                JarOutputStream out = new JarOutputStream(fout);

                for (long packageNo = lastJar * maxInJar; packageNo < jarNo * maxInJar; ++packageNo) {
                    String packageName = PREFIX + "p" + packageNo + "/";
                    out.putNextEntry(new ZipEntry(packageName));
                    for (long classNo = packageNo * maxInPackage; classNo < (packageNo + 1) * maxInPackage; ++classNo) {
                        String className = packageName + "C" + classNo;

                        String classFileName = className + ".class";
                        out.putNextEntry(new ZipEntry(classFileName));

                        // Class C<classNo> gets methods classNo*100 to classNo*100+99, matching
                        // getClassName's division by 100.
                        byte[] classFile = generateClass(className, classNo * maxInClass, (classNo + 1) * maxInClass);
                        out.write(classFile);
                        out.closeEntry();
                    }
                }
                // Closing the jar stream writes the zip directory, so the file is complete before
                // JarFile opens it below.
                out.close();
                fout.close();
                if (Tweaks.DEBUG_FIRST_CALLS) {
                    logger.debug("Created and loaded proxy jar: %s (number is %d)", file, jarNo);
                }
                instrumentation.appendToBootstrapClassLoaderSearch(new JarFile(file));
                // A failure before this point leaves lastJar unchanged, so a later call retries
                // the same jarNo.
                ++lastJar;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static byte[] generateClass(String className, long firstMethod, long lastMethod) {
        // Flags 0 means ASM computes neither frames nor max sizes, hence the explicit visitMaxs
        // values; version V1_8 permits invokedynamic.
        ClassWriter cw = new ClassWriter(0);

        cw.visit(V1_8, ACC_PUBLIC + ACC_SUPER, className, null, "java/lang/Object", null);

        cw.visitSource(className+".java", null);

        MethodVisitor mv;
        {
            mv = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
            mv.visitCode();
            Label l0 = new Label();
            mv.visitLabel(l0);
            mv.visitLineNumber(2, l0);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
            mv.visitInsn(RETURN);
            mv.visitMaxs(1, 1);
            mv.visitEnd();
        }
        for (long methodNo = firstMethod; methodNo < lastMethod; ++methodNo) {
            mv = cw.visitMethod(ACC_PUBLIC + ACC_STATIC, getMethodName(methodNo), "()V", null, null);
            mv.visitCode();
            // The bootstrap receives methodNo as a boxed long static argument, which tells it
            // which method id was reached; the ()V call site takes and returns nothing.
            mv.visitInvokeDynamicInsn("reportIndy",
                    // signature
                    "()V",
                    // bootstrapMethodHandle
                    new Handle(
                            REF_invokeStatic,
                            "com/lanmeno/crs/javaagent/client/firstCall/MethodFirstCallListener",
                            "reportIndy",
                            "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;[Ljava/lang/Object;)Ljava/lang/invoke/CallSite;",
                            false
                    ),
                    // bootstrapMethodArguments
                    (Object)methodNo
            );
            mv.visitInsn(RETURN);
            mv.visitMaxs(1, 1);
            mv.visitEnd();
        }

        cw.visitEnd();

        return cw.toByteArray();
    }

    /**
     * Example: methodId 123456 gives classNo 1234 and packageNo 12, so "azul/GENERATED/p12/C1234",
     * which lies in jar 2 (packages 10..19).
     */
    public static String getClassName(long methodId) {
        long classNo = methodId / maxInClass;
        long packageNo = classNo / maxInPackage;
        return GenerateAndLoadProxyJar.PREFIX + "p" + packageNo + "/C" + classNo;
    }

    public static String getMethodName(long methodId) {
        return "m" + methodId;
    }
}
