/*
 * Builds, on first use, a shared provider of the host's identity (redundancyControl), basic OS and
 * JVM facts (systemInformation) and machine attributes (machineAttributes). getInstance chooses
 * the Windows implementation when os.name starts with "windows". Otherwise it uses an inline
 * implementation that reads the machine-id files and the DMI product UUID. initProps runs once
 * before the instance is kept. The public methods catch the implementation's IOException and log
 * it at debug level, so callers get partial or empty maps rather than errors. execCommand is the
 * helper an implementation uses to run a command and collect its output.
 */
package com.lanmeno.crs.javaagent.client.sysinfo;

import com.lanmeno.crs.javaagent.client.sysinfo.windows.WindowsSystemInfoProvider;
import com.lanmeno.crs.javaagent.runtime.utils.StreamGobbler;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The machine's information, identity and attributes: on Windows from its commands, elsewhere from
 * what the JDK and the plain system files give.
 */
public final class SystemInfoProvider {

    private static final Logger logger = Logger.getLogger(SystemInfoProvider.class);
    /**
     * Written only under the class lock in getInstance; volatile makes the finished instance
     * visible to other threads.
     */
    private static volatile SystemInfoProvider instance;

    private final SystemInfoProviderImpl impl;

    private SystemInfoProvider(SystemInfoProviderImpl impl) {
        this.impl = impl;
    }

    public static synchronized SystemInfoProvider getInstance() {
        if (instance == null) {
            // A missing os.name yields "", which selects the non-Windows implementation.
            boolean windows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
            SystemInfoProviderImpl impl = windows ? new WindowsSystemInfoProvider() : new SystemInfoProviderImpl() {
                @Override
                protected Map<String, String> redundancyControl() throws IOException {
                    Map<String, String> control = new LinkedHashMap<>();
                    // Null when neither machine-id file is readable, and in that case the map
                    // stays empty.
                    String machineId = machineId();
                    if (machineId != null) {
                        control.put("machineId", machineId);
                    }
                    return control;
                }

                @Override
                protected void initProps() {
                }

                @Override
                protected Map<String, String> getMaCSProperties() throws IOException {
                    // This calls the implementation's own redundancyControl, not the outer one, so
                    // the attributes are machineId plus systemUUID, each present only when it can
                    // be read. hostName is not included.
                    Map<String, String> macs = redundancyControl();
                    Path productUuid = Paths.get("/sys/class/dmi/id/product_uuid");
                    if (Files.isReadable(productUuid)) {
                        // Trimmed to drop the trailing newline that the file holds.
                        macs.put("systemUUID", new String(Files.readAllBytes(productUuid), StandardCharsets.UTF_8).trim());
                    }
                    return macs;
                }
            };
            try {
                // A failure is logged and the instance is still created, so later calls work with
                // whatever the implementation managed to hold.
                impl.initProps();
            } catch (IOException | InterruptedException e) {
                logger.debug("Failed to read the system information: %s", e);
            }
            instance = new SystemInfoProvider(impl);
        }
        return instance;
    }

    private static String machineId() throws IOException {
        // The first readable file wins: /etc/machine-id is tried before the dbus copy.
        for (String file : Arrays.asList("/etc/machine-id", "/var/lib/dbus/machine-id")) {
            Path path = Paths.get(file);
            if (Files.isReadable(path)) {
                return new String(Files.readAllBytes(path), StandardCharsets.UTF_8).trim();
            }
        }
        return null;
    }

    public Map<String, String> redundancyControl() {
        Map<String, String> control = new LinkedHashMap<>();
        // Each source fails on its own, so a missing host name does not lose the machine identity.
        // An implementation key equal to "hostName" would replace this value.
        try {
            control.put("hostName", InetAddress.getLocalHost().getHostName());
        } catch (IOException e) {
            logger.debug("No host name: %s", e);
        }
        try {
            control.putAll(impl.redundancyControl());
        } catch (IOException e) {
            logger.debug("No machine identity: %s", e);
        }
        return control;
    }

    public Map<String, Object> systemInformation() {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("osName", os.getName());
        info.put("osVersion", os.getVersion());
        info.put("osArch", os.getArch());
        info.put("availableProcessors", os.getAvailableProcessors());
        // This is the JVM's heap limit in bytes, not the machine's memory.
        info.put("maxMemory", Runtime.getRuntime().maxMemory());
        return info;
    }

    public Map<String, String> machineAttributes() {
        try {
            return impl.getMaCSProperties();
        } catch (IOException e) {
            logger.debug("No machine attributes: %s", e);
            return Collections.emptyMap();
        }
    }

    /**
     * What a system gives of itself.
     */
    public abstract static class SystemInfoProviderImpl {

        protected abstract Map<String, String> redundancyControl() throws IOException;

        /**
         * Called once by getInstance, before the instance is published.
         */
        protected abstract void initProps() throws IOException, InterruptedException;

        protected abstract Map<String, String> getMaCSProperties() throws IOException;

        /**
         * Runs the command and collects its output lines.
         *
         * @return whether it ran and ended with 0 within 30 seconds
         */
        protected boolean execCommand(String attribute, List<String> output, String command, String... params) {
            List<String> commandLine = new ArrayList<>();
            commandLine.add(command);
            commandLine.addAll(Arrays.asList(params));
            try {
                // stderr is merged into stdout so that one gobbler collects both into output.
                Process process = new ProcessBuilder(commandLine).redirectErrorStream(true).start();
                StreamGobbler gobbler = new StreamGobbler(process.getInputStream(), output::add, true);
                boolean ended = process.waitFor(30, TimeUnit.SECONDS);
                // Joining the gobbler makes output hold every line it read before the result is
                // returned.
                gobbler.join();
                // The short-circuit reads exitValue only after the process has ended; reading it
                // earlier would throw IllegalThreadStateException.
                return ended && process.exitValue() == 0;
            } catch (IOException | InterruptedException | RuntimeException e) {
                // Any failure, including an interrupt, counts as the command not having run.
                logger.debug("Command for %s failed: %s", attribute, e);
                return false;
            }
        }
    }
}
