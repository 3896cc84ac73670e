package com.lanmeno.crs.javaagent.client.agent;

import java.lang.instrument.IllegalClassFormatException;

/**
 * One step of the ChainTransformer: takes the class file as the steps before it left it and gives
 * it back, changed or not.
 */
@FunctionalInterface
public interface Transformer {
    byte[] transform(byte[] classfileBuffer, ChainContext ctx) throws IllegalClassFormatException;
}
