/*
 * Talks to the cloud over HTTPS, with every call going through request(). request() buffers the
 * whole body, optionally traces it, sends it with a fixed length, and turns any non-2xx status
 * into a CRSException carrying that status. start authenticates with retries and stores the token
 * and VM id in volatile fields, which every later send reads. withToken re-authenticates once on a
 * 401. Event batches are cut so that each JSON array plus the inventory envelope fits
 * MAX_REQUEST_BYTES. An artifact chunk takes two requests: a token-bearing POST that returns an
 * upload URL, then a PUT to that URL without a token.
 */
package com.lanmeno.crs.javaagent.client;

import com.lanmeno.crs.javaagent.client.models.Payload;
import com.lanmeno.crs.javaagent.client.models.VMArtifactChunk;
import com.lanmeno.crs.javaagent.client.models.VMEvent;
import com.lanmeno.crs.javaagent.client.safeguards.ReferenceFactory;
import com.lanmeno.crs.javaagent.client.service.DataWriter;
import com.lanmeno.crs.javaagent.client.service.ServerRequestsService;
import com.lanmeno.crs.javaagent.client.util.TraceFileWriter;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * The agent's HTTPS connection to the cloud (or a forwarder in front of it): it gets a token and
 * the VM's id, then sends event batches and artifact chunks with the token; a refused token is
 * renewed once. The cloud's requests in its answers go to ServerRequestsService.
 */
public class ConnectionManager implements InterfaceConnectionManager {

    private static final Logger logger = Logger.getLogger(ConnectionManager.class);

    private final ReferenceFactory referenceFactory;
    private final String restAPI;
    private final String mailbox;
    private final ConnectionListener listener;
    private final TraceFileWriter trace;
    /**
     * Kept so that a re-authentication inside withToken sends the same redundancy-control map as
     * the first one.
     */
    private volatile Map<String, Object> redundancyControl;
    /**
     * Volatile because authenticate may rewrite the token and VM id on whichever thread hit a 401,
     * while other threads read them for their own sends.
     */
    private volatile String token;
    private volatile String vmId;

    public ConnectionManager(ReferenceFactory referenceFactory, Map<Client.ClientProp, Object> props, Client client, ConnectionListener listener) {
        this.referenceFactory = referenceFactory;
        this.restAPI = (String) props.get(Client.ClientProp.API_URL);
        this.mailbox = (String) props.get(Client.ClientProp.API_MAILBOX);
        this.listener = listener;
        // A null trace disables tracing; request and stop both check for null.
        this.trace = Tweaks.DEBUG_REQUEST_ANY_JSON ? new TraceFileWriter("crs-traffic-", logger) : null;
    }

    /**
     * Gets the token and the VM's id, with MAX_RETRIES tries RETRY_SLEEP apart.
     *
     * @throws CRSException with the cloud's status when it refuses the VM
     */
    @Override
    public void start(Map<String, Object> redundancyControl) throws IOException {
        // Stored before authenticating, because authenticate reads the field rather than taking
        // the map as an argument.
        this.redundancyControl = redundancyControl;
        // A one-element array lets the lambda record a refusal. requestWithRetries swallows a
        // CRSException and only returns false, so this is the one way the cloud's status reaches
        // the caller.
        IOException[] failure = new IOException[1];
        boolean authenticated = requestWithRetries(() -> {
            try {
                return authenticate();
            } catch (CRSException e) {
                failure[0] = e;
                throw e;
            }
        }, "/crs/auth/rt/token", Tweaks.MAX_RETRIES, Tweaks.RETRY_SLEEP);
        if (!authenticated) {
            // A recorded CRSException is rethrown with its status, e.g. 409 for redundancy
            // control. Otherwise, after every retry failed with a plain IOException, a generic
            // IOException is thrown.
            throw failure[0] != null ? failure[0] : new IOException("Authentication with " + restAPI + " failed");
        }
        listener.authenticated();
    }

    private Response<String[]> authenticate() throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("mailbox", mailbox);
        body.put("redundancyControl", redundancyControl);
        // The body carries mailbox and redundancyControl in that order and no bearer token.
        Response<String[]> response = request("POST", restAPI + "/crs/auth/rt/token", null, out -> out.write(Utils.serializer.serialize(body).getBytes(StandardCharsets.UTF_8)));
        String[] lines = response.getBody();
        // The answer must have at least two non-empty lines, the token then the VM id; e.g.
        // "abc\nvm-7\n" gives token "abc" and VM id "vm-7". Extra lines are ignored. A shorter
        // answer is a 400 CRSException, which requestWithRetries does not retry.
        if (lines.length < 2) {
            throw new CRSException(CRSException.PROTOCOL_FAILURE, "Invalid token answer", null);
        }
        token = lines[0];
        vmId = lines[1];
        return response;
    }

    @Override
    public Response<String[]> sendVMEventBatch(Collection<VMEvent> vmEvents) throws IOException {
        InventoryInjectionHelper envelope = InventoryInjectionHelper.getInstance();
        // The envelope's UTF-8 size is taken from the array budget; e.g. with a 20-byte prefix
        // plus suffix, each array may use MAX_REQUEST_BYTES - 20 bytes.
        int overhead = (envelope.getBatchPrefix() + envelope.getBatchSuffix()).getBytes(StandardCharsets.UTF_8).length;
        Iterator<Payload.DataWithCounters> arrays = VMEvent.toJsonArrays(vmEvents, MAX_REQUEST_BYTES - overhead);
        // If the iterator yields no array, no request is made and null is returned.
        Response<String[]> response = null;
        while (arrays.hasNext()) {
            Payload.DataWithCounters array = arrays.next();
            byte[] body = (envelope.getBatchPrefix() + array.data + envelope.getBatchSuffix()).getBytes(StandardCharsets.UTF_8);
            // The lambda reads vmId and token when it runs, so the retry inside withToken after a
            // 401 uses the renewed values.
            response = withToken(() -> request("POST", restAPI + "/crs/vm/" + vmId + "/events", token, out -> out.write(body)));
            // Counted only after the request succeeded. If a later array fails, the arrays already
            // sent stay counted and the exception leaves the loop.
            PerformanceMetrics.logEventBatch(array.counters.values().stream().mapToInt(Integer::intValue).sum());
            // Only these three types have their own counters; other types appear only in the batch
            // total above.
            array.counters.forEach((type, count) -> {
                if (type == VMEvent.Type.VM_CLASS_LOADED) {
                    PerformanceMetrics.logClassLoads(count);
                } else if (type == VMEvent.Type.VM_JAR_LOADED) {
                    PerformanceMetrics.logJarLoads(count);
                } else if (type == VMEvent.Type.VM_METHOD_FIRST_CALLED) {
                    PerformanceMetrics.logMethodEntries(count);
                }
            });
            // request has already dropped empty lines; trimming here also skips lines that hold
            // only whitespace.
            for (String line : response.getBody()) {
                if (!line.trim().isEmpty()) {
                    ServerRequestsService.handle(line);
                }
            }
        }
        // Only the last array's response is returned.
        return response;
    }

    /**
     * Posts the chunk, then puts the writer's data to the upload URL of the answer's first line.
     */
    @Override
    public Response<String[]> sendVMArtifactChunk(VMArtifactChunk chunk, DataWriter dataWriter) throws IOException {
        // Only this POST goes through withToken; the PUT below carries no bearer and gets no 401
        // renewal.
        Response<String[]> created = withToken(() -> request("POST", restAPI + "/crs/vm/" + vmId + "/artifacts", token,
                out -> out.write(chunk.toJson().getBytes(StandardCharsets.UTF_8))));
        String[] lines = created.getBody();
        // The first line must be an https upload URL; an optional second line is stored on the
        // chunk as its storage key.
        if (lines.length < 1 || !lines[0].startsWith("https://")) {
            throw new CRSException(CRSException.PROTOCOL_FAILURE, "Invalid artifact answer", null);
        }
        if (lines.length > 1) {
            chunk.storageKey(lines[1]);
        }
        // A null dataWriter sends an empty body with length 0.
        return request("PUT", lines[0], null, out -> {
            if (dataWriter != null) {
                dataWriter.writeData(out);
            }
        });
    }

    /**
     * Renews the token once when the cloud does not know it.
     */
    private Response<String[]> withToken(ResponseSupplier request) throws IOException {
        try {
            return request.get();
        } catch (CRSException e) {
            // Only 401 leads to renewal; any other status is rethrown unchanged. The request is
            // repeated once, so a second 401, or a failure inside authenticate, propagates.
            if (e.getCode() != 401) {
                throw e;
            }
            logger.debug("Token refused, authenticating again");
            authenticate();
            return request.get();
        }
    }

    @Override
    public boolean requestWithRetries(ResponseSupplier request, String endpoint, int maxAttempts, long fixedDelayMs) {
        // Math.max makes at least one attempt even when maxAttempts is 0 or negative. With
        // maxAttempts 3 there are up to three tries and two sleeps, with none after the last try.
        for (int attempt = 1; attempt <= Math.max(1, maxAttempts); attempt++) {
            try {
                request.get();
                return true;
            } catch (CRSException e) {
                logger.debug("Request %s refused: %s", endpoint, e);
                return false;
            } catch (IOException e) {
                logger.debug("Request %s failed (attempt %d of %d): %s", endpoint, attempt, maxAttempts, e);
                if (attempt < maxAttempts) {
                    try {
                        Thread.sleep(fixedDelayMs);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag for the caller and gives up without further
                        // attempts.
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
            }
        }
        return false;
    }

    @FunctionalInterface
    private interface BodyWriter {
        void write(OutputStream out) throws IOException;
    }

    private Response<String[]> request(String method, String url, String bearer, BodyWriter body) throws IOException {
        // The cast holds only for https URLs.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (bearer != null) {
                connection.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            // The body is buffered in full so its exact length is known for fixed-length streaming
            // and the trace can print it; memory use equals the body size.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            body.write(bytes);
            if (trace != null) {
                trace.println(method + " " + url + "\n" + bytes.toString("UTF-8"));
            }
            connection.setFixedLengthStreamingMode(bytes.size());
            try (OutputStream out = connection.getOutputStream()) {
                bytes.writeTo(out);
            }
            int code = connection.getResponseCode();
            // The status class is code / 100, so 200 through 299 succeed; an error response may
            // give a null error stream, which read turns into "".
            String text = read(code / 100 == 2 ? connection.getInputStream() : connection.getErrorStream());
            if (code / 100 != 2) {
                throw new CRSException(code, method + " " + url + " answered " + code + ": " + text.trim(), null);
            }
            List<String> lines = new ArrayList<>();
            // Splits on "\n" and drops empty lines, so blank lines never reach callers.
            for (String line : text.split("\n")) {
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
            return new Response<String[]>().code(code).body(lines.toArray(new String[0]));
        } finally {
            // Runs on success and on every exception.
            connection.disconnect();
        }
    }

    /**
     * Reads until read returns 0 or less, closes the stream, and decodes the bytes as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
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
    public void stop(Utils.Deadline deadline) {
        // Stopping only closes the trace file when there is one.
        if (trace != null) {
            trace.close();
        }
    }
}
