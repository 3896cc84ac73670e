package com.lanmeno.crs.forwarder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the forwarder as its user does, in a child JVM, since it ends with System.exit.
 */
class ForwarderRunnerTest {

    @TempDir
    Path dir;

    /**
     * Runs ForwarderRunner.main with the given environment and JVM options, and returns its exit
     * code followed by its output.
     */
    static Object[] runForwarder(Map<String, String> env, String... jvmOptions) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(jvmOptions));
        command.add(ForwarderRunner.class.getName());
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().putAll(env);
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), output);
        return new Object[] {process.exitValue(), output};
    }

    @Test
    void invalidSettingsEndWithExitCode1AndNameTheSetting() throws Exception {
        Object[] result = runForwarder(Map.of("FORWARDER_ACCESS_KEY", "key", "FORWARDER_DOMAIN_NAMES", "fw.example.org",
                "FORWARDER_KEYSTORE_PATH", dir.resolve("keystore.p12").toString(), "IC_HOST", "localhost"));
        assertEquals(1, result[0], (String) result[1]);
        assertTrue(((String) result[1]).contains("Invalid settings are specified when starting the forwarder: error=File must have the JKS extension"), (String) result[1]);
        assertFalse(Files.exists(dir.resolve("keystore.p12")));
    }

    @Test
    void settingsOfLaterSourcesWinAndNoCloudHostEndsWithExitCode2() throws Exception {
        Path settingsFile = dir.resolve("forwarder.properties");
        Files.writeString(settingsFile, "log.level=DEBUG\nforwarder.keystore.path=" + dir.resolve("file.jks") + "\n");
        Object[] result = runForwarder(Map.of("FORWARDER_ACCESS_KEY", "key", "FORWARDER_DOMAIN_NAMES", "fw.example.org",
                        "FORWARDER_KEYSTORE_PATH", dir.resolve("env.jks").toString(), "IC_HOST", "localhost", "LOG_LEVEL", "ERROR"),
                "-DforwarderSettings=" + settingsFile, "-DforwarderKeystorePath=" + dir.resolve("system.jks"));
        String output = (String) result[1];
        assertEquals(2, result[0], output);
        assertTrue(output.contains("Logging level changed: from=INFO, to=DEBUG"), output);
        assertTrue(output.contains("Failed to authorize the forwarder, the application will be stopped"), output);
        assertTrue(Files.exists(dir.resolve("system.jks")));
        assertFalse(Files.exists(dir.resolve("file.jks")) || Files.exists(dir.resolve("env.jks")));
    }
}
