/*
 * Receives first-call reports from instrumented bytecode and forwards each as a
 * FirstMethodCallMessage to the queue given to init. report has the shape of a constant-dynamic
 * bootstrap method and reportIndy that of an invokedynamic bootstrap method; both unpack four
 * static arguments and call notify. init must run before any report arrives, because notify calls
 * the stored queue directly.
 */
package com.lanmeno.crs.javaagent.client.firstCall;

import com.lanmeno.crs.javaagent.client.Options;
import com.lanmeno.crs.javaagent.client.Tweaks;
import com.lanmeno.crs.javaagent.client.service.MessageQueueServiceInterface;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class MethodFirstCallListener {
    /**
     * Internal name with slashes instead of dots, the form bytecode uses to name owner classes.
     */
    public static final String methodListenerClassName = MethodFirstCallListener.class.getName().replace('.', '/');

    private static final Logger logger = Logger.getLogger(MethodFirstCallListener.class);

    /**
     * Counts every notify call that passes the option check; repeated reports are counted again.
     */
    private static AtomicLong methodsAmount = new AtomicLong();
    /**
     * Filled only when PRINT_FIRST_METHODS is set; the shutdown hook holds the set's lock while
     * iterating, as iterating a synchronized set requires.
     */
    private static Set<String> methods = Collections.synchronizedSet(new HashSet<>());

    private static volatile MessageQueueServiceInterface aagentMessageQueue;

    public static void init(MessageQueueServiceInterface messageQueue) {
        aagentMessageQueue = messageQueue;

        if (Tweaks.DEBUG_FIRST_CALLS || Tweaks.PRINT_FIRST_METHODS) {
            // When the debug or print tweak is on, a shutdown hook prints the report count at JVM
            // exit and, with printing on, each recorded method name.
            Runtime.getRuntime().addShutdownHook(
                    new Thread(() -> {
                        System.out.println("reported methods amount: " + methodsAmount.get());

                        if (Tweaks.PRINT_FIRST_METHODS) {

                            synchronized (methods) {
                                for (String s : methods) {
                                    System.out.println("method was called: " + s);
                                }
                            }
                        }
                    })
            );
        }
    }

    /**
     * Returns early when first-call notification is switched off, so nothing is counted or sent.
     */
    public static void notify(Long methodId, Integer classId, String classHash, String methodNameAndDesc) {
        if (!Options.notifyFirstCall.isYes()) {
            return;
        }

        methodsAmount.incrementAndGet();
        FirstMethodCallMessage method = new FirstMethodCallMessage(classId, classHash, methodNameAndDesc);
        if (Tweaks.DEBUG_FIRST_CALLS) {
            logger.trace("notify: classId=" + classId + ", classHash=" + classHash + ", id=" + methodId + ", method=" + method);
        }

        if (Tweaks.PRINT_FIRST_METHODS) {
            methods.add(method.name);
        }

        aagentMessageQueue.notifyWith(method);
    }

    public static Object report(MethodHandles.Lookup lookup, String name, Class c, Object... args) {
        if (Tweaks.DEBUG_FIRST_CALLS) {
            logger.trace("report: lookup=" + lookup + ", name=" + name + ", class=" + c + ", args=[" + Arrays.stream(args).map(o -> Objects.toString(o)).collect(Collectors.joining(", ")) + "]");
        }

        // The four static arguments must be a Long method id, an Integer class id, a String class
        // hash and a String of name plus descriptor; any other type fails with a
        // ClassCastException.
        assert args.length == 4;
        notify((Long)args[0], (Integer)args[1], (String)args[2], (String)args[3]);

        // The empty string becomes the value of the dynamic constant; the JVM runs a dynamic
        // constant's bootstrap once, so this report runs once per constant.
        return "";
    }

    /**
     * No-op target that each invokedynamic call site is bound to once it has reported.
     */
    public static void emptyMethod() {
    }

    public static CallSite reportIndy(MethodHandles.Lookup lookup, String invokedName, MethodType invokedType, Object... args) {
        if (Tweaks.DEBUG_FIRST_CALLS) {
            logger.trace("reportIndy: lookup=" + lookup + ", name=" + invokedName + ", type=" + invokedType + ", args=[" + Arrays.stream(args).map(o -> Objects.toString(o)).collect(Collectors.joining(", ")) + "]");
        }

        try {
            assert args.length == 4;
            notify((Long) args[0], (Integer) args[1], (String) args[2], (String) args[3]);

            // A ConstantCallSite is never relinked, so later executions call emptyMethod without
            // re-entering this bootstrap; because emptyMethod has type ()V, the instrumented
            // invokedynamic must use descriptor ()V.
            return new ConstantCallSite(
                    lookup
                            .findStatic(
                                    MethodFirstCallListener.class,
                                    "emptyMethod",
                                    MethodType.methodType(void.class)
                            )
            );
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
