package com.lanmeno.crs.javaagent.runtime.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.function.Consumer;

/**
 * Consumes an input stream on a daemon thread and passes its content to a consumer,
 * either line by line or as raw chunks.
 *
 * <p>Draining a child process's output this way keeps its buffers from filling up
 * and blocking the process.</p>
 */
public class StreamGobbler {
    private final InputStream inputStream;
    private final Consumer<String> consumer;
    private final boolean lineByLine;
    private final Thread thread;

    public StreamGobbler(InputStream inputStream, Consumer<String> consumer) {
        this(inputStream, consumer, false);
    }

    public StreamGobbler(InputStream inputStream, Consumer<String> consumer, boolean lineByLine) {
        this.inputStream = inputStream;
        this.consumer = consumer;
        this.lineByLine = lineByLine;

        // The thread starts inside the constructor, so reading begins at once; the fields above
        // are assigned first because run reads them.
        thread = new Thread(this::run);
        thread.setDaemon(true);
        thread.setName("StreamGobbler-" + (lineByLine ? "lines" : "bytes"));
        thread.start();
    }

    /**
     * Returns once the stream reaches end of input or a read fails.
     */
    public void join() throws InterruptedException {
        thread.join();
    }

    private void run() {
        try {
            if (lineByLine) {
                new BufferedReader(new InputStreamReader(inputStream)).lines().forEach(consumer);
            } else {
                // Chunks follow read sizes, not lines; each holds at most 1024 bytes, decoded with
                // the platform default charset.
                byte[] buffer = new byte[1024]; // Buffer size for reading
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    consumer.accept(new String(buffer, 0, length)); // Send raw chunk
                }
            }
        } catch (IOException | UncheckedIOException e) { // sometimes it's unchecked if stream is closed
            // A read error ends the drain without rethrowing; the consumer just stops receiving
            // data.
            System.out.println("Error reading from stream: " + e.getMessage());
        }
        thread.interrupt();
    }

    public boolean isAlive() {
        return thread.isAlive();
    }
}
