package com.lanmeno.crs.javaagent.client.firstCall;

import com.lanmeno.crs.javaagent.internal.asm.Label;
import com.lanmeno.crs.javaagent.internal.asm.MethodVisitor;

/**
 * Copies a method; an adapter's visitor reports the method's first call from its visitCode.
 */
public class DefaultMethodVisitor extends MethodVisitor {

    protected final MethodVisitorParams params;
    private boolean branches;
    private boolean frames;

    public DefaultMethodVisitor(MethodVisitorParams params) {
        super(params.api, params.delegate);
        this.params = params;
    }

    @Override
    public void visitFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {
        frames = true;
        super.visitFrame(type, numLocal, local, numStack, stack);
    }

    @Override
    public void visitJumpInsn(int opcode, Label label) {
        branches = true;
        super.visitJumpInsn(opcode, label);
    }

    @Override
    public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
        branches = true;
        super.visitTableSwitchInsn(min, max, dflt, labels);
    }

    @Override
    public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
        branches = true;
        super.visitLookupSwitchInsn(dflt, keys, labels);
    }

    @Override
    public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
        branches = true;
        super.visitTryCatchBlock(start, end, handler, type);
    }

    /**
     * A method with branches but no frames, in a class raised from version 50, would fail
     * verification: the class is then left as it is.
     */
    @Override
    public void visitEnd() {
        if (branches && !frames && params.classVisitor.raisedFromVersion50) {
            throw new TransformationAdapter.SkipException();
        }
        super.visitEnd();
    }

    /**
     * The arguments of this method's report, with a new method id.
     */
    protected Object[] reportArguments() {
        return params.classVisitor.reportArguments(TransformationAdapter.globalMethodCounter.incrementAndGet(), params);
    }
}
