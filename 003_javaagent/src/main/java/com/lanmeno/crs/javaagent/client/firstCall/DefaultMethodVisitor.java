package com.lanmeno.crs.javaagent.client.firstCall;

import com.lanmeno.crs.javaagent.internal.asm.MethodVisitor;

/**
 * Copies a method; an adapter's visitor reports the method's first call from its visitCode.
 */
public class DefaultMethodVisitor extends MethodVisitor {

    protected final MethodVisitorParams params;

    public DefaultMethodVisitor(MethodVisitorParams params) {
        super(params.api, params.delegate);
        this.params = params;
    }

    /**
     * The arguments of this method's report, with a new method id.
     */
    protected Object[] reportArguments() {
        return params.classVisitor.reportArguments(TransformationAdapter.globalMethodCounter.incrementAndGet(), params);
    }
}
