/*
 * Defines the contract for sending VM events and artifact chunks to a backend. A connection has a
 * start-then-stop lifecycle, and a listener is told about authentication and sync failures.
 */
package com.lanmeno.crs.javaagent.client;

import com.lanmeno.crs.javaagent.client.models.VMArtifactChunk;
import com.lanmeno.crs.javaagent.client.models.VMEvent;
import com.lanmeno.crs.javaagent.client.service.DataWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public interface InterfaceConnectionManager {
    interface ConnectionListener {
        void authenticated();

        void syncFailed(Result<String[]> result);
    }

    @FunctionalInterface
    interface ResponseSupplier {
        Response<String[]> get() throws IOException;
    }
    
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes; the dummy manager passes it as the byte limit for each
     * serialized event chunk.
     */
    int MAX_REQUEST_BYTES = (2 * 1024 * 1024);

    Response<String[]> sendVMEventBatch(Collection<VMEvent> vmEvents) throws IOException;

    boolean requestWithRetries(
            InterfaceConnectionManager.ResponseSupplier request, String endpoint, int maxAttempts, long fixedDelayMs);

    Response<String[]> sendVMArtifactChunk(VMArtifactChunk chunk, DataWriter dataWriter) throws IOException;

    String getVmId();

    String getMailbox();

    String getRestAPI();

    void start(Map<String, Object> inventory) throws IOException;

    void stop(Utils.Deadline deadline);
}
