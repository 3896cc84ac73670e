/*
 * Reads a class file from a stream with ASM and collects each method it declares as its name
 * followed by its descriptor, in the order the class file lists them.
 */
package com.lanmeno.crs.javaagent.client.jars.classmethods;

import com.lanmeno.crs.javaagent.internal.asm.ClassReader;
import com.lanmeno.crs.javaagent.internal.asm.ClassVisitor;
import com.lanmeno.crs.javaagent.internal.asm.MethodVisitor;
import com.lanmeno.crs.javaagent.internal.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The methods of a class file in a jar.
 */
public final class ClassMethodsDetector {

    private ClassMethodsDetector() {
    }

    /**
     * The methods of the class, each as its name and descriptor.
     */
    public static List<String> detect(String entryName, InputStream in) throws IOException {
        List<String> methods = new ArrayList<>();
        // Code, debug information and frames are skipped because only method headers are needed,
        // and returning null from visitMethod means no method body is visited.
        new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                // For example, a static main taking a String array and returning void gives
                // main([Ljava/lang/String;)V.
                methods.add(name + descriptor);
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return methods;
    }
}
