/*
 * Runs a Client against a local CloudHost that is started once for the class, then checks the
 * requests the host recorded to see what the client sent. The host's trust store is made the JVM's
 * default before any test runs, so the client's HTTPS calls to localhost are accepted. All tests
 * share the host and its request log, so each one either counts requests relative to what was
 * there before it ran or filters them by the VM id its own client got. A listener reports every
 * sync failure into one static list.
 */
package com.lanmeno.crs.javaagent.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeno.crs.javaagent.client.models.VMEvent;
import com.lanmeno.crs.javaagent.client.safeguards.ReferenceFactory;
import com.lanmeno.crs.stubs.cloud.CloudHost;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Client's rules against the cloud host replacement on 127.0.0.1:443.
 */
class ClientJobsTest {

    @TempDir
    static Path dir;
    static CloudHost cloud;
    /**
     * Collects the reasons passed to syncFailed by every client that client() builds; it is static
     * and never cleared, so entries from earlier tests remain.
     */
    static final List<Result<String[]>> failures = new ArrayList<>();

    @BeforeAll
    static void startCloud() throws Exception {
        // The tests connect with the mailbox "mailbox" and expect a client naming "unknown" to be
        // refused with 401.
        cloud = new CloudHost(dir.resolve("cloud"), "key", Set.of("mailbox")).start();
        // These are JVM-wide properties, so they must be set before any client opens a TLS
        // connection, and they stay set for the rest of the run.
        System.setProperty("javax.net.ssl.trustStore", cloud.getTrustStore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", CloudHost.TRUSTSTORE_PASSWORD);
    }

    @AfterAll
    static void stopCloud() {
        cloud.stop();
    }

    private static Client client(String mailbox) {
        Map<Client.ClientProp, Object> props = new EnumMap<>(Client.ClientProp.class);
        props.put(Client.ClientProp.API_URL, "https://localhost");
        props.put(Client.ClientProp.API_MAILBOX, mailbox);
        props.put(Client.ClientProp.APP_ENV_TAG, "test");
        // The one-element array lets the anonymous listener reach the Client it is passed to; once
        // authenticated, it calls connectionEstablished on that client so the client carries on
        // without a test driving it.
        Client[] client = new Client[1];
        client[0] = new Client(props, new Client.ClientListener() {
            @Override
            public void authenticated() {
                client[0].connectionEstablished();
            }

            @Override
            public void syncFailed(Result<String[]> reason) {
                failures.add(reason);
            }
        }, ReferenceFactory.getHardReferenceFactoryInstance());
        return client[0];
    }

    /**
     * Keeps only requests to this VM's events path, so requests from other tests' VMs on the
     * shared host are left out.
     */
    private static List<CloudHost.Request> eventRequests(String vmId) {
        return cloud.getRequests().stream().filter(r -> r.uri().equals("/crs/vm/" + vmId + "/events")).collect(Collectors.toList());
    }

    @Test
    void eventsAreHeldUntilConnectedThenSentInTheEnvelopeSplitByTheSizeLimit() throws Exception {
        // Counted before this client exists, because the host is shared and earlier tests have
        // already sent events.
        long eventsBefore = cloud.getRequests().stream().filter(r -> r.uri().contains("/events")).count();
        Client client = client("mailbox");
        client.getVmEventConsumer().consumeVMStart(Collections.singletonMap("mainMethod", "app/Main"), Collections.emptyMap(), 1);
        // Each payload is 900 * 1024 = 921,600 characters. With three of them plus the start
        // event, the assertions below expect the batch to arrive as exactly two requests, each
        // within MAX_REQUEST_BYTES.
        String big = String.join("", Collections.nCopies(900 * 1024, "x"));
        for (int i = 0; i < 3; i++) {
            client.getVmEventConsumer().consumeVMEvent(new VMEvent().eventType(VMEvent.Type.VM_PATCH).eventPayload(Collections.singletonMap("data", big)));
        }
        // Events consumed before startup must be held. The pause gives any sender time to act
        // before the count is compared with eventsBefore.
        Thread.sleep(300);
        assertEquals(eventsBefore, cloud.getRequests().stream().filter(r -> r.uri().contains("/events")).count());

        client.startup(Collections.singletonMap("hostName", "test"));
        String vmId = client.getVmId();
        assertNotNull(vmId);
        // waitFor gives up quietly after about 5 seconds, so the exact count is asserted only
        // after shutdown.
        RecordingConsumer.waitFor(() -> eventRequests(vmId).size() >= 2);
        client.shutdown(Utils.Deadline.in(5, TimeUnit.SECONDS));
        List<CloudHost.Request> requests = eventRequests(vmId);
        assertEquals(2, requests.size());
        String first = requests.get(0).body();
        // The first body opens the envelope: metadata carrying AppEnv from APP_ENV_TAG "test",
        // empty metrics, then the batch. The VM_CREATE from consumeVMStart must come before the
        // patches.
        assertTrue(first.startsWith("{\"metadata\":{\"AppEnv\":\"test\"},\"metrics\":{},\"batch\":[{"), first.substring(0, 100));
        assertTrue(first.indexOf("VM_CREATE") < first.indexOf("VM_PATCH"));
        for (CloudHost.Request request : requests) {
            assertTrue(request.body().length() <= InterfaceConnectionManager.MAX_REQUEST_BYTES);
            assertEquals("Bearer", request.headers().get("authorization").split(" ")[0]);
        }
    }

    @Test
    void anExpiredTokenIsRenewedAndARefusedMailboxFails() throws Exception {
        long tokensBefore = tokenRequests();
        Client client = client("mailbox");
        client.startup(Collections.emptyMap());
        // After the host expires the tokens, the next event needs a new token. That makes two
        // token requests in all: one at startup and one renewal.
        cloud.expireTokens();
        client.getVmEventConsumer().consumeVMEvent(new VMEvent().eventType(VMEvent.Type.VM_PATCH));
        RecordingConsumer.waitFor(() -> eventRequests(client.getVmId()).stream().anyMatch(r -> r.body().contains("VM_PATCH")));
        client.shutdown(Utils.Deadline.in(2, TimeUnit.SECONDS));
        assertEquals(2, tokenRequests() - tokensBefore);
        assertTrue(eventRequests(client.getVmId()).stream().anyMatch(r -> r.body().contains("VM_PATCH")));

        // A mailbox that the host does not know is refused at startup with a CRSException of code
        // 401.
        CRSException refused = org.junit.jupiter.api.Assertions.assertThrows(CRSException.class, () -> client("unknown").startup(Collections.emptyMap()));
        assertEquals(401, refused.getCode());
    }

    @Test
    void redundancyControlRefusesASecondLiveVmOfTheSameMachine() throws Exception {
        // With at most one live VM, a second VM with the same machineId is refused as redundancy
        // control, while another machine id still starts. The finally block puts the limit back to
        // 0 even when an assertion fails, because the host is shared.
        cloud.setMaxLiveVms(1);
        try {
            Client first = client("mailbox");
            first.startup(Collections.singletonMap("machineId", "m-1"));
            CRSException refused = org.junit.jupiter.api.Assertions.assertThrows(CRSException.class,
                    () -> client("mailbox").startup(Collections.singletonMap("machineId", "m-1")));
            assertTrue(refused.isRedundancyControl());
            client("mailbox").startup(Collections.singletonMap("machineId", "m-2"));
        } finally {
            cloud.setMaxLiveVms(0);
        }
    }

    private static long tokenRequests() {
        return cloud.getRequests().stream().filter(r -> r.uri().equals("/crs/auth/rt/token")).count();
    }

    @Test
    void requestsAreRetriedAndGivenUpOnRefusal() {
        ConnectionManager manager = (ConnectionManager) client("mailbox").getConnectionManager();
        AtomicInteger attempts = new AtomicInteger();
        // An IOException is retried until all 3 attempts are used, and then the call returns
        // false.
        assertFalse(manager.requestWithRetries(() -> {
            attempts.incrementAndGet();
            throw new IOException("down");
        }, "x", 3, 10));
        assertEquals(3, attempts.get());
        attempts.set(0);
        // A CRSException of 401 stops after the first attempt, with no retry.
        assertFalse(manager.requestWithRetries(() -> {
            attempts.incrementAndGet();
            throw new CRSException(401);
        }, "x", 3, 10));
        assertEquals(1, attempts.get());
        attempts.set(0);
        // One failure and then a 200 response gives true after 2 attempts.
        assertTrue(manager.requestWithRetries(() -> {
            if (attempts.incrementAndGet() < 2) {
                throw new IOException("once");
            }
            return new Response<String[]>().code(200);
        }, "x", 3, 10));
        assertEquals(2, attempts.get());
    }
}
