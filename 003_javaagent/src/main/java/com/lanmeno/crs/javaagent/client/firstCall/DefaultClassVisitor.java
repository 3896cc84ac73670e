package com.lanmeno.crs.javaagent.client.firstCall;

import com.lanmeno.crs.javaagent.internal.asm.ClassVisitor;
import com.lanmeno.crs.javaagent.internal.asm.MethodVisitor;
import com.lanmeno.crs.javaagent.internal.asm.Opcodes;

/**
 * Copies a class and hands each method with a body to the adapter's method visitor. Interfaces,
 * synthetic classes and modules are copied as they are. A class older than the adapter's version
 * after transformation is raised to it; one raised from version 50, which need not carry frames,
 * is left as it is when a method with branches has none.
 */
public class DefaultClassVisitor extends ClassVisitor {

    protected final ClassVisitorParams params;
    private boolean skip;
    boolean raisedFromVersion50;
    private int instrumentedMethods;

    public DefaultClassVisitor(ClassVisitorParams params) {
        super(params.api, params.delegate);
        this.params = params;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        skip = 0 != (access & (Opcodes.ACC_INTERFACE | Opcodes.ACC_SYNTHETIC | Opcodes.ACC_MODULE));
        int raised = params.adapter.classFileVersionAfterTransformation;
        raisedFromVersion50 = !skip && (version & 0xFFFF) == Opcodes.V1_6 && raised > Opcodes.V1_6;
        super.visit(!skip && (version & 0xFFFF) < raised ? raised : version, access, name, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        MethodVisitor delegate = super.visitMethod(access, name, descriptor, signature, exceptions);
        if (skip || delegate == null || 0 != (access & (Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT))) {
            return delegate;
        }
        MethodVisitorParams methodParams = new MethodVisitorParams(api, delegate, this, access, name, descriptor, signature, exceptions);
        instrumentedMethods++;
        if ("<clinit>".equals(name) && params.adapter.staticInitializerVisitorSupplier != null) {
            return params.adapter.staticInitializerVisitorSupplier.apply(methodParams);
        }
        return params.adapter.methodVisitorSupplier.apply(methodParams);
    }

    @Override
    public void visitEnd() {
        if (instrumentedMethods > 0) {
            params.ctx.setModified();
        }
        super.visitEnd();
    }

    /**
     * The arguments that MethodFirstCallListener's bootstraps read: method id, class id, class
     * hash, method name with descriptor.
     */
    Object[] reportArguments(long methodId, MethodVisitorParams method) {
        return new Object[] {methodId, params.ctx.classId, params.ctx.classHash, method.methodFullDescriptor};
    }
}
