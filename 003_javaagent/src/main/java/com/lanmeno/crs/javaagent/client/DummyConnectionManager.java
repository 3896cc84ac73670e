/*
 * Stands in for a remote connection by writing everything to two log files in the JVM temp
 * directory. One file holds VM event batches and the other holds artifact chunks, and both are
 * named with a random per-instance VM id. start must run before either send method, because it
 * opens the writers and only then reports authentication to the listener; stop flushes and closes
 * them. Event batches also update PerformanceMetrics counters, and requestWithRetries makes a
 * single attempt with no waiting.
 */
package com.lanmeno.crs.javaagent.client;

import com.lanmeno.crs.javaagent.client.models.Payload;
import com.lanmeno.crs.javaagent.client.models.VMArtifactChunk;
import com.lanmeno.crs.javaagent.client.models.VMEvent;
import com.lanmeno.crs.javaagent.client.service.DataWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class DummyConnectionManager implements InterfaceConnectionManager {
    /**
     * Joined with vmId and ".log", giving file names such as VM_EVENTS_<uuid>.log.
     */
    private static final String VM_EVENTS_OUTPUT_NAME = "VM_EVENTS_";
    private static final String VM_ARTIFACTS_OUTPUT_NAME = "VM_ARTIFACT_DATA_";

    /**
     * A random UUID per instance, so each manager writes its own pair of files.
     */
    private final String vmId;
    private final String mailbox;
    private final String restAPI;
    private final ConnectionListener listener;
    /**
     * Both writers are null until start opens them.
     */
    private PrintWriter vmEventsOutput;
    private PrintWriter vmArtifactChunksOutput;

    /**
     * props must hold String values for API_URL and API_MAILBOX or the casts throw
     * ClassCastException; a missing key leaves its field null.
     */
    public DummyConnectionManager(Map<Client.ClientProp, Object> props, ConnectionListener listener) {
        this.listener = listener;
        this.vmId = UUID.randomUUID().toString();
        this.restAPI = (String) props.get(Client.ClientProp.API_URL);
        this.mailbox = (String) props.get(Client.ClientProp.API_MAILBOX);
    }

    @Override
    public Response<String[]> sendVMEventBatch(Collection<VMEvent> events) throws IOException {
        // Splits events into JSON array strings capped at MAX_REQUEST_BYTES each, and each chunk
        // becomes one line of the events file.
        Iterator<Payload.DataWithCounters> it = VMEvent.toJsonArrays(events, MAX_REQUEST_BYTES);
        while (it.hasNext()) {
            Payload.DataWithCounters dataWithCounters = it.next();
            String data = dataWithCounters.data;
            vmEventsOutput.println(data);
            // The chunk's event total is the sum of its per-kind counters, so 3 class loads and 2
            // method entries log a batch of 5.
            PerformanceMetrics.logEventBatch(dataWithCounters.counters.values().stream().mapToInt(Integer::intValue).sum());
            dataWithCounters.counters.forEach((k, c) ->  {
                switch (k) {
                    case VM_CLASS_LOADED:
                        PerformanceMetrics.logClassLoads(c);
                        break;
                    case VM_JAR_LOADED:
                        PerformanceMetrics.logJarLoads(c);
                        break;
                    case VM_METHOD_FIRST_CALLED:
                        PerformanceMetrics.logMethodEntries(c);
                        break;
                    // Other event kinds count toward the batch total only.
                    default:
                        break;
                }
            });
        }
        return null;
    }

    @Override
    public boolean requestWithRetries(ResponseSupplier request, String requestName, int maxRetries, long retrySleep) {
        // Calls the supplier once: an IOException yields false, and any other exception
        // propagates.
        try {
            request.get();
            return true;
        } catch (IOException e) {}
        return false;
    }

    @Override
    public Response<String[]> sendVMArtifactChunk(VMArtifactChunk chunk, DataWriter dataWriter) throws IOException {
        // Writes the chunk's metadata line first, then, when a writer is given, writes its bytes
        // decoded with the platform charset as the next line.
        vmArtifactChunksOutput.println(chunk.toJson());
        if (dataWriter != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            dataWriter.writeData(baos);
            vmArtifactChunksOutput.println(baos.toString());
        }
        // Reports success code 200 whatever was written, with only the code set.
        Response<String[]> response = new Response<>();
        response.code(200);
        return response;
    }

    @Override
    public String getVmId() {
        return vmId;
    }

    @Override
    public String getMailbox() {
        return mailbox;
    }

    @Override
    public String getRestAPI() {
        return restAPI;
    }

    @Override
    public void start(Map<String, Object> inventory) throws IOException {
        String tmpDir = System.getProperty("java.io.tmpdir");
        Path events = Paths.get(tmpDir, VM_EVENTS_OUTPUT_NAME + vmId + ".log");
        // Files.newBufferedWriter creates or truncates the file, so a second start on the same
        // instance overwrites earlier output.
        vmEventsOutput = new PrintWriter(Files.newBufferedWriter(events));
        Path artifacts = Paths.get(tmpDir, VM_ARTIFACTS_OUTPUT_NAME + vmId + ".log");
        vmArtifactChunksOutput = new PrintWriter(Files.newBufferedWriter(artifacts));
        // Called only after both files are open.
        listener.authenticated();
    }

    @Override
    public void stop(Utils.Deadline deadline) {
        // Nothing is open when the VM ends before start has run.
        if (vmEventsOutput == null) {
            return;
        }
        // These PrintWriters do not autoflush, so buffered lines reach the files here unless a
        // full buffer pushed them out earlier.
        vmEventsOutput.flush();
        vmEventsOutput.close();
        vmArtifactChunksOutput.flush();
        vmArtifactChunksOutput.close();
    }
}
