/*
 * Starts ForwarderRunner in a child JVM with the test's class path, extra JVM options and
 * environment, and gathers its merged stdout and stderr on a daemon thread. Tests poll that text
 * with awaitOutput, wait for the exit code with awaitExit, and end the process with stop
 * (graceful) or close (forced).
 */
package com.lanmeno.crs.forwarder;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The forwarder started as its user starts it, ForwarderRunner in a JVM of its own, since it ends
 * with System.exit.
 */
class ForwarderProcess implements AutoCloseable {

    private final Process process;
    /**
     * StringBuffer, since the reader thread appends while test threads read.
     */
    private final StringBuffer output = new StringBuffer();

    ForwarderProcess(Map<String, String> env, String... jvmOptions) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(jvmOptions));
        command.add(ForwarderRunner.class.getName());
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // Added on top of the inherited environment, so these values override the test JVM's own.
        builder.environment().putAll(env);
        process = builder.start();
        Thread reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Stops at end of stream, when read returns -1 after the process closes its
                // output.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    output.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        // A daemon, so a reader blocked on a live process cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    String output() {
        return output.toString();
    }

    /**
     * Waits until the output holds the text, and fails when the process ends first.
     */
    String awaitOutput(String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (output.indexOf(text) >= 0) {
                return output();
            }
            // The 200 ms pause lets the reader append output written just before the exit.
            if (!process.isAlive() && output.indexOf(text) < 0) {
                Thread.sleep(200);
                if (output.indexOf(text) < 0) {
                    fail("Forwarder ended without '" + text + "':\n" + output);
                }
            }
        }
        return fail("No '" + text + "' in time:\n" + output);
    }

    int awaitExit() throws InterruptedException {
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), output());
        // Lets the reader thread append the last output before the caller inspects it.
        Thread.sleep(200);
        return process.exitValue();
    }

    /**
     * Sends SIGTERM, as a user's stop does; unlike Process.destroy, it leaves the output open.
     */
    int stop() throws InterruptedException {
        process.toHandle().destroy();
        return awaitExit();
    }

    @Override
    public void close() {
        // A forced kill, also called on an ended process, so try-with-resources can always use it.
        process.destroyForcibly();
    }
}
