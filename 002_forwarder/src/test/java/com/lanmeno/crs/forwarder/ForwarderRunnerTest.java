/*
 * Starts the forwarder with bad or unreachable settings and checks its exit code, its log output
 * and which keystore files it creates. runForwarder runs one child process to its end and returns
 * the exit code and output as a two-element array.
 */
package com.lanmeno.crs.forwarder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ForwarderRunnerTest {

    @TempDir
    Path dir;

    /**
     * Index 0 holds the Integer exit code, index 1 the output; the process is force-closed
     * afterwards.
     */
    static Object[] runForwarder(Map<String, String> env, String... jvmOptions) throws IOException, InterruptedException {
        try (ForwarderProcess forwarder = new ForwarderProcess(env, jvmOptions)) {
            int exitCode = forwarder.awaitExit();
            return new Object[] {exitCode, forwarder.output()};
        }
    }

    @Test
    void invalidSettingsEndWithExitCode1AndNameTheSetting() throws Exception {
        // keystore.p12 fails the JKS extension check, so the forwarder exits with 1 before
        // creating the file.
        Object[] result = runForwarder(Map.of("FORWARDER_ACCESS_KEY", "key", "FORWARDER_DOMAIN_NAMES", "fw.example.org",
                "FORWARDER_KEYSTORE_PATH", dir.resolve("keystore.p12").toString(), "IC_HOST", "localhost"));
        assertEquals(1, result[0], (String) result[1]);
        assertTrue(((String) result[1]).contains("Invalid settings are specified when starting the forwarder: error=File must have the JKS extension"), (String) result[1]);
        assertFalse(Files.exists(dir.resolve("keystore.p12")));
    }

    @Test
    void settingsOfLaterSourcesWinAndNoCloudHostEndsWithExitCode2() throws Exception {
        Path settingsFile = dir.resolve("forwarder.properties");
        // The keystore path comes from three sources: this file, the environment and a system
        // property; only system.jks gets created, so the system property wins. The file's DEBUG
        // likewise beats the environment's ERROR.
        Files.writeString(settingsFile, "log.level=DEBUG\nforwarder.keystore.path=" + dir.resolve("file.jks") + "\n");
        Object[] result = runForwarder(Map.of("FORWARDER_ACCESS_KEY", "key", "FORWARDER_DOMAIN_NAMES", "fw.example.org",
                        "FORWARDER_KEYSTORE_PATH", dir.resolve("env.jks").toString(), "IC_HOST", "localhost", "LOG_LEVEL", "ERROR"),
                "-DforwarderSettings=" + settingsFile, "-DforwarderKeystorePath=" + dir.resolve("system.jks"));
        String output = (String) result[1];
        assertEquals(2, result[0], output);
        assertTrue(output.contains("Logging level changed: from=INFO, to=DEBUG"), output);
        // No cloud listens on localhost here, so authorization fails and the exit code is 2.
        assertTrue(output.contains("Failed to authorize the forwarder, the application will be stopped"), output);
        assertTrue(Files.exists(dir.resolve("system.jks")));
        assertFalse(Files.exists(dir.resolve("file.jks")) || Files.exists(dir.resolve("env.jks")));
    }
}
