package com.lanmeno.crs.javaagent.util.logging;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The agent's own logger. Each line goes downstream (stderr, and any output added with
 * addDownstreamOutput) when its level reaches the downstream level, and upstream (the outputs added
 * with addUpstreamOutput) when it reaches the upstream level; the levels come from the 'log' options
 * through LogConfiguration. A message is a format for its arguments; a message that does not fit
 * them is written as it is, followed by them, and a Throwable among them adds its stack trace where
 * the options ask for it.
 */
public final class Logger {

    public enum Level {
        TRACE, DEBUG, INFO, WARNING, ERROR
    }

    private static volatile LogConfiguration configuration = new LogConfiguration(Collections.<Map.Entry<String, String>>emptyList());
    private static final List<OutputStream> downstreamOutputs = new CopyOnWriteArrayList<>(Collections.<OutputStream>singletonList(System.err));
    private static final List<OutputStream> upstreamOutputs = new CopyOnWriteArrayList<>();
    /**
     * Set while a line is written, so that logging from an output drops the inner line instead of
     * recursing.
     */
    private static final ThreadLocal<Boolean> writing = new ThreadLocal<>();

    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    public static Logger getLogger(Class<?> forClass) {
        return new Logger(forClass.getName());
    }

    /**
     * Sets the levels from the 'log' options, e.g. ("log", "debug") or ("log:upstream", "info+stack").
     */
    public static void configure(Collection<Map.Entry<String, String>> logOptions) {
        configuration = new LogConfiguration(logOptions);
    }

    public static void addUpstreamOutput(OutputStream output) {
        upstreamOutputs.add(output);
    }

    public static void addDownstreamOutput(OutputStream output) {
        downstreamOutputs.add(output);
    }

    private Config config() {
        LogConfiguration current = configuration;
        Config config = current.getConfig(current.getTagForClass(name));
        return config != null ? config : current.getConfig(null);
    }

    public boolean isEnabled(Level level) {
        Config config = config();
        return level.compareTo(config.getDownstreamLevel()) >= 0
                || (!upstreamOutputs.isEmpty() && level.compareTo(config.getUpstreamLevel()) >= 0);
    }

    public void log(Level level, String format, Object... args) {
        if (!isEnabled(level) || Boolean.TRUE.equals(writing.get())) {
            return;
        }
        writing.set(Boolean.TRUE);
        try {
            Config config = config();
            String message = format(format, args);
            String prefix = (configuration.showTimestamp() ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ").format(new Date()) : "")
                    + "[CRS." + shortName() + "][" + level.name().toLowerCase() + "] ";
            String trace = stackTrace(args);
            if (level.compareTo(config.getDownstreamLevel()) >= 0) {
                write(downstreamOutputs, prefix + message + "\n" + (config.showDownstreamStacktrace() ? trace : ""));
            }
            if (level.compareTo(config.getUpstreamLevel()) >= 0) {
                write(upstreamOutputs, prefix + message + "\n" + (config.showUpstreamStacktrace() ? trace : ""));
            }
        } catch (Throwable ignored) {
            // logging never fails the caller
        } finally {
            writing.remove();
        }
    }

    private String shortName() {
        return name.substring(name.lastIndexOf('.') + 1);
    }

    private static String format(String format, Object[] args) {
        if (args == null || args.length == 0) {
            return String.valueOf(format);
        }
        try {
            return String.format(String.valueOf(format), args);
        } catch (RuntimeException e) {
            StringBuilder sb = new StringBuilder(String.valueOf(format));
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
            return sb.toString();
        }
    }

    private static String stackTrace(Object[] args) {
        StringWriter trace = new StringWriter();
        if (args != null) {
            for (Object arg : args) {
                if (arg instanceof Throwable) {
                    ((Throwable) arg).printStackTrace(new PrintWriter(trace));
                }
            }
        }
        return trace.toString();
    }

    private static void write(List<OutputStream> outputs, String line) {
        byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
        for (OutputStream output : outputs) {
            try {
                output.write(bytes, 0, bytes.length);
                output.flush();
            } catch (Throwable ignored) {
                // an output that fails loses this line
            }
        }
    }

    public void trace(String format, Object... args) {
        log(Level.TRACE, format, args);
    }

    public void debug(String format, Object... args) {
        log(Level.DEBUG, format, args);
    }

    public void info(String format, Object... args) {
        log(Level.INFO, format, args);
    }

    public void warning(String format, Object... args) {
        log(Level.WARNING, format, args);
    }

    public void error(String format, Object... args) {
        log(Level.ERROR, format, args);
    }
}
