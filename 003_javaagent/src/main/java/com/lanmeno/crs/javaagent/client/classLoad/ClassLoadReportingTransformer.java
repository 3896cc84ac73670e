/*
 * Reports class loads without changing bytecode: each transform call with a non-null loader and
 * class name wraps the chain context into a ClassLoadMessage and posts it to the message queue,
 * then returns the incoming buffer unchanged. Instances come only from getInstance, which yields
 * one only when class-load or jar-load notification is switched on.
 */
package com.lanmeno.crs.javaagent.client.classLoad;

import com.lanmeno.crs.javaagent.client.Options;
import com.lanmeno.crs.javaagent.client.agent.ChainContext;
import com.lanmeno.crs.javaagent.client.agent.ChainTransformer;
import com.lanmeno.crs.javaagent.client.agent.Transformer;
import com.lanmeno.crs.javaagent.client.service.MessageQueueServiceInterface;
import com.lanmeno.crs.javaagent.util.logging.Logger;

public class ClassLoadReportingTransformer implements Transformer {
    static Logger logger = Logger.getLogger(ClassLoadReportingTransformer.class);

    private final MessageQueueServiceInterface messageQueue;

    private ClassLoadReportingTransformer(MessageQueueServiceInterface messageQueue) {
        this.messageQueue = messageQueue;
    }

    @Override
    public byte[] transform(byte[] classfileBuffer, ChainContext context) {
        if (context.classLoader != null && context.className != null) {
            // The message carries context.origin as its class bytes, not the classfileBuffer
            // argument passed to this call.
            ClassLoadMessage msg = new ClassLoadMessage(context.classLoader, context.className, context.classBeingRedefined,
                    context.protectionDomain, context.origin, context.classId, context.patchingResult);
            // While the chain is still warming up nothing is sent, and the message built above is
            // dropped.
            if (!ChainTransformer.warmingUp) {
                messageQueue.notifyWith(msg);
            }
        }

        return classfileBuffer;
    }

    /**
     * Returns null when both notify options are off or no queue is given, so callers must check
     * for null before using the result.
     */
    public static ClassLoadReportingTransformer getInstance(MessageQueueServiceInterface messageQueue) {
        if (!Options.notifyClassLoad.isYes() && !Options.notifyJarLoad.isYes()) {
            return null;
        }
        if (messageQueue == null) {
            logger.warning("Instantiating of ClassLoadReportingTransformer is not allowed without EventQueue");
            return null;
        }
        return new ClassLoadReportingTransformer(messageQueue);
    }
}
