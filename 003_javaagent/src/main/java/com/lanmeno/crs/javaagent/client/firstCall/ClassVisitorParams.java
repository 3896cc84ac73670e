package com.lanmeno.crs.javaagent.client.firstCall;

import com.lanmeno.crs.javaagent.client.agent.ChainContext;
import com.lanmeno.crs.javaagent.internal.asm.ClassVisitor;

import java.util.Map;

/**
 * What a class visitor supplier of a TransformationAdapter is given.
 */
public final class ClassVisitorParams {
    public final String className;
    public final TransformationAdapter adapter;
    public final ChainContext ctx;
    /**
     * The index of each method in the class file, by name and descriptor.
     */
    public final Map<String, Integer> methodIds;
    public final int api;
    public final ClassVisitor delegate;

    public ClassVisitorParams(String className, TransformationAdapter adapter, ChainContext ctx, Map<String, Integer> methodIds,
                              int api, ClassVisitor delegate) {
        this.className = className;
        this.adapter = adapter;
        this.ctx = ctx;
        this.methodIds = methodIds;
        this.api = api;
        this.delegate = delegate;
    }
}
