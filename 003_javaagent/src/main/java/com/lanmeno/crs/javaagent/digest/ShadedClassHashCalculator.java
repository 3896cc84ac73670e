/*
 * Feeds a class file's structure into a Digest in a form that ignores package relocation. A
 * ClassReader drives an anonymous ClassVisitor, and each visited class header, field, method and
 * instruction becomes one text line. That line passes through update, which strips package
 * prefixes with the PACKAGE pattern before hashing. Debug information and stack frames are
 * skipped, so line numbers and local variable names do not count. The caller owns the Digest and
 * can call updateHash for several classes before reading the hash.
 */
package com.lanmeno.crs.javaagent.digest;

import com.lanmeno.crs.javaagent.internal.asm.ClassReader;
import com.lanmeno.crs.javaagent.internal.asm.ClassVisitor;
import com.lanmeno.crs.javaagent.internal.asm.FieldVisitor;
import com.lanmeno.crs.javaagent.internal.asm.Handle;
import com.lanmeno.crs.javaagent.internal.asm.Label;
import com.lanmeno.crs.javaagent.internal.asm.MethodVisitor;
import com.lanmeno.crs.javaagent.internal.asm.Opcodes;
import com.lanmeno.crs.javaagent.internal.asm.Type;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * A class hash that stays the same when the class's packages are relocated (shaded): the class's
 * structure and code, as ASM visits them without debug information, are hashed with package names
 * left out of every class name and type descriptor; the constant pool's layout, which relocation
 * rebuilds, does not count.
 */
public final class ShadedClassHashCalculator {

    /**
     * Removes runs of slash-ended segments that are not preceded by a word character or $. For
     * example, "Lcom/acme/Foo;" becomes "Foo;" (the leading L is taken too),
     * "(Ljava/lang/String;)V" becomes "(String;)V", and "com/acme/Foo" becomes "Foo".
     */
    private static final Pattern PACKAGE = Pattern.compile("(?<![\\w$])([\\w$]+/)+");

    private ShadedClassHashCalculator() {
    }

    /**
     * Reads the class file from the stream and adds its shaded form to the digest.
     */
    public static void updateHash(InputStream in, Digest digest) throws IOException {
        // Every line goes straight into the caller's MessageDigest, so this method only adds data;
        // the hash is completed later by asHexString.
        MessageDigest md = digest.getMessageDigest();
        new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                // The interfaces list prints as "[a/B, c/D]" and, once stripped, hashes as "[B,
                // D]". A null list hashes as empty text.
                update(md, "class", access, name, superName, interfaces == null ? null : Arrays.asList(interfaces));
            }

            @Override
            public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                // The field's constant value is included, so changing its initial constant changes
                // the hash.
                update(md, "field", access, name, descriptor, value);
                // Returning null means the field's annotations and attributes are not visited.
                return null;
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                update(md, "method", access, name, descriptor);
                // Method events not overridden here, such as labels and annotations, add nothing
                // to the hash.
                return new MethodVisitor(api) {
                    @Override
                    public void visitInsn(int opcode) {
                        // Each call adds its items joined by spaces, then a newline. For example,
                        // opcode 4 adds "4 \n".
                        update(md, opcode);
                    }

                    @Override
                    public void visitIntInsn(int opcode, int operand) {
                        update(md, opcode, operand);
                    }

                    @Override
                    public void visitVarInsn(int opcode, int var) {
                        update(md, opcode, var);
                    }

                    @Override
                    public void visitTypeInsn(int opcode, String type) {
                        // type is an internal name, so its package is stripped.
                        update(md, opcode, type);
                    }

                    @Override
                    public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
                        update(md, opcode, owner, name, descriptor);
                    }

                    @Override
                    public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
                        // isInterface is left out of the hash.
                        update(md, opcode, owner, name, descriptor);
                    }

                    @Override
                    public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrap, Object... arguments) {
                        // The bootstrap Handle and the arguments are hashed through their text,
                        // with packages stripped.
                        update(md, "indy", name, descriptor, bootstrap, Arrays.asList(arguments));
                    }

                    @Override
                    public void visitJumpInsn(int opcode, Label label) {
                        // Only the opcode is hashed: the jump target is a Label, whose position
                        // does not count.
                        update(md, opcode);
                    }

                    @Override
                    public void visitLdcInsn(Object value) {
                        // Type constants are hashed as descriptors so that package stripping
                        // applies; other constants are hashed as their string value.
                        update(md, "ldc", value instanceof Type ? ((Type) value).getDescriptor() : value);
                    }

                    @Override
                    public void visitIincInsn(int var, int increment) {
                        update(md, "iinc", var, increment);
                    }

                    @Override
                    public void visitMultiANewArrayInsn(String descriptor, int dimensions) {
                        update(md, "multianewarray", descriptor, dimensions);
                    }

                    @Override
                    public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
                        // Only the caught type is hashed. A null type becomes empty text.
                        update(md, "catch", type);
                    }
                };
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    private static void update(MessageDigest md, Object... items) {
        StringBuilder line = new StringBuilder();
        for (Object item : items) {
            // A null item becomes empty text but still gets its space, so the other items keep
            // their positions. For example, the items 1, null, "a" give "1  a \n".
            line.append(item == null ? "" : PACKAGE.matcher(String.valueOf(item)).replaceAll("")).append(' ');
        }
        // Each line is hashed as UTF-8 bytes, so the result does not depend on the platform's
        // default charset.
        md.update(line.append('\n').toString().getBytes(StandardCharsets.UTF_8));
    }
}
