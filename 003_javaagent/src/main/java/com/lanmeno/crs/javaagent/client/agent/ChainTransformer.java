package com.lanmeno.crs.javaagent.client.agent;

import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The agent's one ClassFileTransformer: gives each class its id and runs the transformers in
 * turn. A class that is loaded while this thread transforms another is passed over.
 */
public final class ChainTransformer implements ClassFileTransformer {

    private static final Logger logger = Logger.getLogger(ChainTransformer.class);

    /**
     * Set while warmUp runs the chain once, so that what the chain uses is loaded before it
     * transforms the application's classes; messages made meanwhile are dropped.
     */
    public static volatile boolean warmingUp;

    private final ChainContext.Factory contextFactory;
    private final Transformer[] transformers;
    private final AtomicInteger nextClassId = new AtomicInteger();
    private final ThreadLocal<Boolean> transforming = new ThreadLocal<>();

    private ChainTransformer(ChainContext.Factory contextFactory, Transformer[] transformers) {
        this.contextFactory = contextFactory;
        this.transformers = transformers;
    }

    /**
     * A chain of the given transformers that are not null.
     */
    public static ChainTransformer getInstance(ChainContext.Factory contextFactory, Transformer... transformers) {
        List<Transformer> present = new ArrayList<>();
        for (Transformer transformer : transformers) {
            if (transformer != null) {
                present.add(transformer);
            }
        }
        return new ChainTransformer(contextFactory, present.toArray(new Transformer[0]));
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        if (Boolean.TRUE.equals(transforming.get())) {
            return null;
        }
        transforming.set(Boolean.TRUE);
        try {
            ChainContext ctx = contextFactory.create(loader, className, classBeingRedefined, protectionDomain,
                    classfileBuffer, nextClassId.incrementAndGet());
            byte[] bytes = classfileBuffer;
            for (Transformer transformer : transformers) {
                try {
                    byte[] transformed = transformer.transform(bytes, ctx);
                    if (transformed != null) {
                        bytes = transformed;
                    }
                } catch (Throwable t) {
                    ctx.setPatchingResultUnexpected();
                    logger.debug("Transformer %s failed on class %s: %s", transformer.getClass().getName(), className, t);
                }
            }
            return bytes == classfileBuffer ? null : bytes;
        } catch (Throwable t) {
            logger.debug("Failed to transform class %s: %s", className, t);
            return null;
        } finally {
            transforming.remove();
        }
    }

    /**
     * Runs the chain once on a class file of the agent's own, under another name.
     */
    public void warmUp() {
        warmingUp = true;
        try (InputStream in = ChainTransformer.class.getResourceAsStream("ChainTransformer.class")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            transform(ChainTransformer.class.getClassLoader(), "warmup/ChainTransformer", null, null, bytes.toByteArray());
        } catch (Throwable t) {
            logger.debug("Warm-up failed: %s", t);
        } finally {
            warmingUp = false;
        }
    }
}
