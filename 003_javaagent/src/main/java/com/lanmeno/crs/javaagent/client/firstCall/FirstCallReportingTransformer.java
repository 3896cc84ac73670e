/*
 * Wraps a chain of bytecode adapters that instrument classes so that the first call of each method
 * is reported. getInstance reads a comma-separated list of adapter type names and keeps only the
 * adapters whose minimum JVM version is met. It then initializes MethodFirstCallListener with the
 * message queue and builds a delegate lambda that tries the adapters in order. transform leaves
 * classes from the bootstrap loader and from excluded package prefixes unchanged, then runs the
 * delegate, optionally dumping the class bytes before and after. Static initializers decide once,
 * when this class loads, whether the listener class is reachable and whether dumping is possible.
 */
package com.lanmeno.crs.javaagent.client.firstCall;

import com.lanmeno.crs.javaagent.client.Options;
import com.lanmeno.crs.javaagent.client.Tweaks;
import com.lanmeno.crs.javaagent.client.agent.ChainContext;
import com.lanmeno.crs.javaagent.client.agent.Transformer;
import com.lanmeno.crs.javaagent.client.service.MessageQueueServiceInterface;
import com.lanmeno.crs.javaagent.client.utils.VersionHelper;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.io.File;
import java.lang.instrument.IllegalClassFormatException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Collectors;

public class FirstCallReportingTransformer implements Transformer {
    private static final Logger logger = Logger.getLogger(FirstCallReportingTransformer.class);

    /**
     * Shared by every instance: the first exception leaked by an adapter is logged at error level
     * and sets this to false, so later leaks are logged only at debug level.
     */
    private static boolean processingExceptionNotSent = true;


    /**
     * True when MethodFirstCallListener reports a null class loader, which in the JVM means the
     * bootstrap class loader defined it.
     */
    final static boolean aagentLoadedByBootstrapClassLoader;
    /**
     * False when the listener class could not be loaded; transform then returns every class
     * unchanged.
     */
    final static boolean methodFirstCallListenerAvailable;

    private final Transformer delegate;

    static {
        boolean res = false;
        boolean available = true;
        try {
            // Class.forName both checks that the class resolves and returns it, so a failure here
            // leaves res false and marks the listener unavailable.
            res = null == Class.forName("com.lanmeno.crs.javaagent.client.firstCall.MethodFirstCallListener").getClassLoader();
        } catch (Exception e) {
            available = false;
            logger.error("Unexpected state of IC Agent: class MethodFirstCallListener expected to be defined in a-agent.jar: %s", e);
        }
        aagentLoadedByBootstrapClassLoader = res;
        methodFirstCallListenerAvailable = available;
    }

    /**
     * Instances come only from getInstance, which supplies the adapter chain as the delegate.
     */
    private FirstCallReportingTransformer(Transformer delegate) {
        this.delegate = delegate;
    }

    private static final boolean dumpTransformation;
    static {
        // Dumping is enabled only if Tweaks.DUMP_TRANSFORMATION is set and the dump directory
        // exists or can be created; a failure just logs a warning and leaves dumping off without
        // affecting class loading.
        boolean dumpTransformation0 = false;
        if (Tweaks.DUMP_TRANSFORMATION) {
            try {
                if (!Files.isDirectory(Paths.get(Tweaks.DUMP_TRANSFORMATION_DIRECTORY))) {
                    Files.createDirectories(Paths.get(Tweaks.DUMP_TRANSFORMATION_DIRECTORY));
                }

                dumpTransformation0 = true;
            } catch (Exception e) {
                dumpTransformation0 = false;
                logger.warning("Disabling dump of transformed classes to directory='%s' due to exception: %s.", Tweaks.DUMP_TRANSFORMATION_DIRECTORY, e);
            }
        }

        dumpTransformation = dumpTransformation0;
    }

    @Override
    public byte[] transform(byte[] classfileBuffer, ChainContext ctx) throws IllegalClassFormatException {
        // The cheap global checks come first: the bypass switch and the listener availability flag
        // return the input bytes untouched before the class name is examined.
        if (Tweaks.BYPASS) {
            return classfileBuffer;
        }

        if (!methodFirstCallListenerAvailable) {
            return classfileBuffer;
        }

        try {
            // A class with a null name is handled like a system class and returned unchanged.
            if (ctx.className == null) {
                if (Tweaks.DEBUG_FIRST_CALLS) {
                    logger.trace("Skip system class from transformation: %s", ctx);
                }

                return classfileBuffer;
            }

            // The prefix is "com/lanmeno/crs/", so the only classes under com/lanmeno/ that stay
            // eligible are those under "com/lanmeno/crs/testing/".
            final String prefix = "com/lanmeno/crs/javaagent/".substring(0, 16);
            // Classes with a null class loader (defined by the bootstrap loader) are skipped, and
            // so is any name under a listed platform, library or agent prefix. For example
            // "java/util/List" and "com/fasterxml/x/Y" come back unchanged, and so does any class
            // whose loader is null.
            final String className = ctx.className;
            //  com/lanmeno/crs/javaagent/testing - for some of test classes
            if (ctx.classLoader == null ||
                    className.startsWith("java/") || className.startsWith("jdk/") ||
                    className.startsWith("com/sun/") ||
                    className.startsWith("sun/") || className.startsWith("javax/") ||
                    (className.startsWith("com/lanmeno/") && !className.startsWith(prefix + "testing/")) ||
                    className.startsWith("azul/") ||
                    className.startsWith("apple/laf/") || className.startsWith("apple/security/") ||
                    className.startsWith("com/apple/eawt/") || className.startsWith("com/apple/eawt/event/") ||
                    className.startsWith("com/apple/eio/") || className.startsWith("com/apple/laf/") ||
                    className.startsWith("com/oracle/security/ucrypto/") ||
                    className.startsWith("com/fasterxml/") ||
                    className.startsWith("com/lanmeno/crs/javaagent/internal/asm/") ||
                    className.startsWith("org/ietf/") ||
                    className.startsWith("org/jcp/") ||
                    className.startsWith("org/w3c/") ||
                    className.startsWith("org/xml/") ||
                    className.startsWith("azul/GENERATED/")
            ) {
                if (Tweaks.DEBUG_FIRST_CALLS) {
                    logger.trace("Skip system class from transformation: %s", ctx);
                }

                return classfileBuffer;
            }

            if (Tweaks.DEBUG_FIRST_CALLS) {
                logger.trace("going to transform class for reporting first method calls later: %s", ctx);
            }

            // The before and after dumps go to separate subdirectories so the two versions of one
            // class can be compared; both do nothing unless dumping is enabled.
            dumpClassFile("before", className, classfileBuffer);

            // The delegate is the adapter-chain lambda built in getInstance; it may return the
            // same array, meaning no adapter changed the class.
            classfileBuffer = delegate.transform(classfileBuffer, ctx);

            dumpClassFile("after", className, classfileBuffer);

            return classfileBuffer;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the bytes under the dump directory, then the prefix, then the package path. With
     * prefix "after" and class "a/b/C" the file is <dump dir>/after/a/b/C.class, and the parent
     * directories are created first. It runs only when first-call debugging and dumping are both
     * on. An I/O error is only logged, together with the paths computed so far, which start as
     * "<unset>".
     */
    public static void dumpClassFile(final String prefix, String className, byte[] classfileBuffer) {
        if (Tweaks.DEBUG_FIRST_CALLS && dumpTransformation) {
            String baseDirectory = "<unset>";
            String packageDirectory = "<unset>";
            String classFile = "<unset>";
            String classDir = "<unset>";
            try {
                baseDirectory = Tweaks.DUMP_TRANSFORMATION_DIRECTORY + File.separator + prefix + File.separator;
                new File(baseDirectory).mkdirs();

                // The parent of "a/b/C" is "a/b"; a class in the default package has no parent, so
                // only the base directory is created.
                classDir = new File(className).getParent();
                if (classDir != null) {
                    packageDirectory = baseDirectory + classDir + File.separator;
                    new File(packageDirectory).mkdirs();
                }
                classFile =
                        Tweaks.DUMP_TRANSFORMATION_DIRECTORY + File.separator + prefix + File.separator + new File(className+".class").getPath();

                Files.write(Paths.get(classFile), classfileBuffer);
            } catch (Exception e) {
                logger.warning("Failed to dump class file %s transformation. base dir=%s, directory=%s, classFile=%s, classDir=%s, exception=%s",
                        prefix,
                        baseDirectory, packageDirectory, classFile, classDir, e
                );
            }
        }
    }

    /**
     * Maps the names accepted in the pipeline property to adapters; valueOf needs the exact
     * upper-case name, so "indy", or " INDY" with a leading space, fails and is dropped with an
     * error log.
     */
    private enum TYPE {
        CONDY(Adapters.condy()),
        INDY(Adapters.indy()),
        MIRROR(Adapters.mirror()),
        ;

        private final TransformationAdapter adapter;

        TYPE(TransformationAdapter adapter) {
            this.adapter = adapter;
        }

        public TransformationAdapter getAdapter() {
            return adapter;
        }
    }

    /**
     * Returns null instead of a transformer when first-call notification is off, the queue is
     * null, no named adapter survives parsing and the JVM-version filter, or anything is thrown
     * during setup. The listener gets the queue before the adapters are built, so reports from
     * instrumented code have a destination.
     */
    static FirstCallReportingTransformer getInstance(MessageQueueServiceInterface eventQueue, String pipelineDescribingProperty) {
        if (!Options.notifyFirstCall.isYes()) {
            return null;
        }

        if (eventQueue == null) {
            logger.warning("Instantiating of FirstCallReportingTransformer is not allowed without EventQueue");
            return null;
        }
        try {
            MethodFirstCallListener.init(eventQueue);

            // For example "CONDY,INDY" on a JVM below the CONDY adapter's minimum yields only the
            // INDY adapter; the order in the property is the order in which adapters are tried.
            final TransformationAdapter[] adapters = Arrays.stream(pipelineDescribingProperty.split(","))
                    .map(s -> {
                        try {
                            return TYPE.valueOf(s).getAdapter();
                        } catch (Exception e) {
                            logger.error("Failed to initialize adapter '%s' due to %s", s, e);
                            return null;
                        }
                    })
                    .filter(t -> t != null && t.isSupportingJVM(VersionHelper.JAVA_MAJOR_VERSION))
                    .collect(Collectors.toList()).toArray(new TransformationAdapter[0]);

            if (adapters.length == 0 || Arrays.stream(adapters).allMatch(ta -> null == ta)) {
                return null;
            }

            // Tries adapters in order and stops once one returns a different array, compared by
            // reference, so at most one adapter's output is kept; an adapter that rejects the
            // class version or returns its input lets the next one try.
            return new FirstCallReportingTransformer((bytes, ctx) -> {
                byte[] origin = bytes;
                for (TransformationAdapter adapter : adapters) {
                    if (bytes != origin) {
                        break;
                    }
                    if (adapter.canTransformClass(ctx)) {
                        try {
                            bytes = adapter.transform(bytes, ctx);
                        } catch (Exception e) {
                            ctx.setPatchingResultUnexpected();
                            if (processingExceptionNotSent) {
                                logger.error("Adapter %s leaked exception %s during processing class %d", adapter.name, e, ctx.classId);
                                processingExceptionNotSent = false;
                            } else {
                                logger.debug("Adapter %s leaked exception %s during processing class %d", adapter.name, e, ctx.classId);
                            }
                            return origin;
                        }
                    }
                }

                // The class is marked as having no adapter applied only when no adapter changed
                // the bytes and none recorded a result, such as an error state.
                if (bytes == origin && ctx.patchingResult == ChainContext.PATCHING_NONE) {
                    logger.trace("No adapters were applied in order to report first method call events on class [id=%d], ctx: %s", ctx.classId, ctx);
                    ctx.setPatchingResultNoAdaptersApplied();
                }

                return bytes;
            });
        } catch (Throwable t) {
            logger.error("Failed to instantiate FirstCallReportingTransformer due to errors %s", t);
            return null;
        }

    }

    /**
     * Uses the adapter list configured in Tweaks.FIRST_CALL_PROCESSING_CHAIN.
     */
    public static FirstCallReportingTransformer getInstance(MessageQueueServiceInterface messageQueue) {
        return getInstance(messageQueue, Tweaks.FIRST_CALL_PROCESSING_CHAIN);
    }
}
