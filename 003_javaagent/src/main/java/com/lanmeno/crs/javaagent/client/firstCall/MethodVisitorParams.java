/*
 * Bundles the arguments of an ASM visitMethod call with the API level, the downstream method
 * visitor and the owning class visitor, so the method visitor suppliers in TransformationAdapter
 * take a single parameter.
 */
package com.lanmeno.crs.javaagent.client.firstCall;

import com.lanmeno.crs.javaagent.internal.asm.MethodVisitor;

public final class MethodVisitorParams {
    public final int api;
    public final MethodVisitor delegate;
    public final DefaultClassVisitor classVisitor;
    final int access;
    final String methodName;
    final String desc;
    final String signature;
    final String[] exceptions;
    final String methodFullDescriptor;

    public MethodVisitorParams(int api, MethodVisitor delegate, DefaultClassVisitor classVisitor, int access,
                               String methodName, String desc, String signature, String[] exceptions) {
        this.api = api;
        this.delegate = delegate;
        this.classVisitor = classVisitor;
        this.access = access;
        this.methodName = methodName;
        this.desc = desc;
        this.signature = signature;
        this.exceptions = exceptions;
        // Name plus descriptor, such as "run()V", the same key format as the method id map built
        // in TransformationAdapter.transform.
        methodFullDescriptor = methodName + desc;
    }
}
