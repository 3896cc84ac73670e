/*
 * Runs a real forwarder process against a local cloud host stub and checks its jobs end to end:
 * certificate issue, verification and reissue, forwarding of runtime requests, upload URL
 * rewriting, answers the forwarder gives on its own, the state report and exit codes.
 * startCloudAndForwarder starts the stub, builds a TLS context trusting its CA, then one shared
 * forwarder on PORT that most tests talk to; some tests start extra forwarders on PORT + 1 to PORT
 * + 3. All tests share the stub's recorded requests and the temp directory. The two ordered tests
 * run last because one stops the stub and the other the shared forwarder.
 */
package com.lanmeno.crs.forwarder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeno.crs.stubs.cloud.CloudHost;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The forwarder's jobs against the cloud host replacement on 127.0.0.1:443, the runtime played by
 * an HTTP client that trusts the replacement's CA.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CloudJobsTest {

    /**
     * Base port; extra forwarders use PORT + 1 to PORT + 3 so they do not clash with the shared
     * one, which keeps running.
     */
    private static final int PORT = 18443;

    /**
     * Static, so one directory serves the whole class: the stub's files under cloud, every
     * keystore and state.json.
     */
    @TempDir
    static Path dir;
    private static CloudHost cloud;
    private static ForwarderProcess forwarder;
    private static SSLContext runtimeSsl;

    @BeforeAll
    static void startCloudAndForwarder() throws Exception {
        // The same "key" is the shared forwarder's access key below, and "mailbox" is the mailbox
        // the token requests name.
        cloud = new CloudHost(dir.resolve("cloud"), "key", Set.of("mailbox")).start();
        KeyStore trustStore = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(cloud.getTrustStore())) {
            trustStore.load(in, CloudHost.TRUSTSTORE_PASSWORD.toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trustStore);
        // No client key, only trust in the stub's truststore, so a handshake with the forwarder
        // succeeds only if its served certificate chains to that CA.
        runtimeSsl = SSLContext.getInstance("TLS");
        runtimeSsl.init(null, trust.getTrustManagers(), null);

        Map<String, String> env = env("key", "main.jks", PORT);
        // The smallest valid pool (SettingsTest refuses 0), which
        // parallelRuntimeRequestsGetTheirOwnAnswers stresses with 80 concurrent requests.
        env.put("CLOUD_CONNECTION_POOL_SIZE", "1");
        env.put("FORWARDER_STATE_REPORT_PATH", dir.resolve("state.json").toString());
        // A 300 ms period lets stateReportIsRewrittenEachPeriod see several rewrites within its
        // one-second wait.
        env.put("FORWARDER_STATE_CHECK_PERIOD", "300ms");
        forwarder = start(env);
        // Waits for the readiness line; awaitOutput fails if the process ends first or 60 s pass.
        forwarder.awaitOutput("Start forwarding *:" + PORT);
    }

    @AfterAll
    static void stopCloudAndForwarder() {
        forwarder.close();
        cloud.stop();
    }

    /**
     * A mutable copy, since callers put more settings into it and a Map.of result refuses put.
     */
    private static Map<String, String> env(String accessKey, String keystore, int port) {
        return new HashMap<>(Map.of("FORWARDER_ACCESS_KEY", accessKey, "FORWARDER_DOMAIN_NAMES", "localhost", "IC_HOST", "localhost",
                "FORWARDER_PORT", String.valueOf(port), "FORWARDER_KEYSTORE_PATH", dir.resolve(keystore).toString()));
    }

    private static ForwarderProcess start(Map<String, String> env) throws Exception {
        // These options make the forwarder trust the stub's CA on its own outgoing connections to
        // the cloud.
        return new ForwarderProcess(env, "-Djavax.net.ssl.trustStore=" + cloud.getTrustStore(),
                "-Djavax.net.ssl.trustStorePassword=" + CloudHost.TRUSTSTORE_PASSWORD);
    }

    private static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        // A full https URL, such as a rewritten upload URL, is used as given; any other path goes
        // to the shared forwarder on PORT.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(path.startsWith("https:") ? path : "https://localhost:" + PORT + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                // A large body waits for the forwarder's answer, which may refuse it before it is sent.
                .expectContinue(body != null && body.length() > 1024 * 1024);
        // headers holds name, value pairs in turn, as HttpRequest.Builder.headers takes them.
        if (headers.length > 0) {
            request.headers(headers);
        }
        // A new client each time: the forwarder closes a connection after some answers (404, 413).
        HttpClient runtime = HttpClient.newBuilder().sslContext(runtimeSsl).version(HttpClient.Version.HTTP_1_1).build();
        return runtime.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Covers every request the stub has recorded so far, from all tests and all forwarders,
     * filtered by a part of the URI.
     */
    private static List<CloudHost.Request> cloudRequests(String uriPart) {
        return cloud.getRequests().stream().filter(r -> r.uri().contains(uriPart)).toList();
    }

    /**
     * Connects straight over TLS and returns the leaf certificate served on the port; a refused
     * connection is retried every 100 ms, 21 attempts in all (about 2 s), then rethrown.
     */
    private static X509Certificate servedCertificate(int port) throws Exception {
        // The port is bound right after the forwarder logs its start.
        for (int attempt = 0; ; attempt++) {
            try (SSLSocket socket = (SSLSocket) runtimeSsl.getSocketFactory().createSocket("localhost", port)) {
                socket.startHandshake();
                return (X509Certificate) socket.getSession().getPeerCertificates()[0];
            } catch (java.net.ConnectException e) {
                if (attempt == 20) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    void authorizationIssuesThenVerifiesTheCertificateChecksAnOwnOneAndRefusesAWrongKey() throws Exception {
        // main.jks is the keystore the shared forwarder filled with its issued key under the alias
        // forwarder-ic; "changeit" is the default keystore password SettingsTest checks.
        KeyStore keystore = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(dir.resolve("main.jks"))) {
            keystore.load(in, "changeit".toCharArray());
        }
        assertTrue(keystore.isKeyEntry("forwarder-ic"));
        assertFalse(cloudRequests("/crs/org/crs/forwarder/cert/init").isEmpty());
        assertFalse(cloudRequests("/crs/org/crs/forwarder/cert/sign").isEmpty());

        // Counted before the restart, since the stub may already have seen verify calls.
        int verifications = cloudRequests("/forwarder/cert/verify").size();
        // Restarting on the same keystore on another port must make exactly one more verify call.
        try (ForwarderProcess restarted = start(env("key", "main.jks", PORT + 1))) {
            restarted.awaitOutput("Start forwarding");
            assertTrue(restarted.output().contains("IC-issued certificate verified successfully"));
            assertEquals(verifications + 1, cloudRequests("/forwarder/cert/verify").size());
        }

        KeyStore own = KeyStore.getInstance("JKS");
        own.load(null, null);
        // Copies the issued key and chain under another alias, forwarder, into own.jks, which the
        // forwarder then reports as a custom certificate.
        own.setKeyEntry("forwarder", keystore.getKey("forwarder-ic", "changeit".toCharArray()), "changeit".toCharArray(),
                keystore.getCertificateChain("forwarder-ic"));
        try (var out = Files.newOutputStream(dir.resolve("own.jks"))) {
            own.store(out, "changeit".toCharArray());
        }
        try (ForwarderProcess withOwnCertificate = start(env("key", "own.jks", PORT + 1))) {
            withOwnCertificate.awaitOutput("Start forwarding");
            assertTrue(withOwnCertificate.output().contains("Forwarder successfully authorized with custom certificate"));
            // An absolute count: no other test here makes a /forwarder/state request.
            assertEquals(1, cloudRequests("/forwarder/state").size());
        }

        // The stub refuses the key "wrong", so authorization fails and the process ends with exit
        // code 2.
        try (ForwarderProcess wrongKey = start(env("wrong", "wrong.jks", PORT + 1))) {
            assertEquals(2, wrongKey.awaitExit());
            assertTrue(wrongKey.output().contains("Please double-check your forwarder settings"), wrongKey.output());
        }
    }

    @Test
    void certificateIsReissuedBeforeExpiryAndServedToTheNextConnection() throws Exception {
        // A six-second certificate makes the reissue happen within the test; the finally block
        // restores 30 days so later forwarders get long-lived ones.
        cloud.setCertificateValidity(Duration.ofSeconds(6));
        try (ForwarderProcess shortLived = start(env("key", "short.jks", PORT + 2))) {
            shortLived.awaitOutput("Start forwarding");
            X509Certificate first = servedCertificate(PORT + 2);
            shortLived.awaitOutput("Forwarder certificate successfully reissued");
            X509Certificate next = servedCertificate(PORT + 2);
            // A new serial and a later expiry show that the next handshake got the reissued
            // certificate without a restart.
            assertNotEquals(first.getSerialNumber(), next.getSerialNumber());
            assertTrue(next.getNotAfter().after(first.getNotAfter()));
        } finally {
            cloud.setCertificateValidity(Duration.ofDays(30));
        }
    }

    @Test
    void runtimeRequestsAreForwardedWithTheForwarderHeaders() throws Exception {
        HttpResponse<String> token = send("POST", "/crs/auth/rt/token", "{\"mailbox\":\"mailbox\",\"redundancyControl\":{}}");
        assertEquals(200, token.statusCode(), token.body());
        String[] lines = token.body().split("\n");
        CloudHost.Request tokenRequest = cloudRequests("/crs/auth/rt/token").get(0);
        // The token call carries the access key to the cloud; the events call below must not.
        assertEquals("key", tokenRequest.headers().get("x-api-key"));
        assertEquals("1.0.0+local", tokenRequest.headers().get("x-forwarder-version"));
        for (String header : List.of("x-forwarder-id", "x-forwarder-session-id", "x-forwarder-time")) {
            assertFalse(tokenRequest.headers().getOrDefault(header, "").isEmpty(), header);
        }

        HttpResponse<String> events = send("POST", "/crs/vm/" + lines[1] + "/events",
                "{\"batch\":[{\"eventType\":\"VM_JAR_LOADED\",\"eventPayload\":{\"requestCookie\":\"jar-1\"}}]}",
                "Authorization", "Bearer " + lines[0]);
        assertEquals(200, events.statusCode(), events.body());
        assertTrue(events.body().contains("\"cookie\":\"jar-1\""), events.body());
        CloudHost.Request eventsRequest = cloudRequests("/events").get(0);
        assertNull(eventsRequest.headers().get("x-api-key"));
        assertFalse(eventsRequest.headers().getOrDefault("x-forwarder-id", "").isEmpty());

        // 2 MiB + 1 byte (2097153 characters) is refused with 413; being over 1 MiB, send asks for
        // 100-continue, so the body need not be sent first.
        assertEquals(413, send("POST", "/crs/vm/" + lines[1] + "/events", "x".repeat(2 * 1024 * 1024 + 1)).statusCode());
    }

    @Test
    void artifactUploadUrlIsRewrittenAndTheUploadReachesTheCloud() throws Exception {
        String[] token = send("POST", "/crs/auth/rt/token", "{\"mailbox\":\"mailbox\"}").body().split("\n");
        HttpResponse<String> artifact = send("POST", "/crs/vm/" + token[1] + "/artifacts", "{\"artifactId\":1}",
                "Authorization", "Bearer " + token[0]);
        String[] lines = artifact.body().split("\n");
        // The cloud's upload URL comes back pointing at the forwarder, carrying the encoded
        // original in the uploadURL parameter.
        assertTrue(lines[0].startsWith("https://localhost:" + PORT + "/forwarder/artifact/upload?uploadURL="), artifact.body());

        HttpResponse<String> upload = send("PUT", lines[0], "artifact data");
        assertEquals(200, upload.statusCode(), upload.body());
        // The second line of the artifact answer names the file the stub stores the upload in.
        assertEquals(lines[1], upload.body());
        assertEquals("artifact data", Files.readString(dir.resolve("cloud").resolve(lines[1] + ".data")));

        // An upload URL that names another host than the IC host is refused, and nothing reaches that host.
        String otherHost = ForwarderUtils.encode("https://127.0.0.1/crs/upload/other?key=k");
        assertEquals(500, send("PUT", "/forwarder/artifact/upload?uploadURL=" + otherHost, "artifact data").statusCode());
        assertTrue(cloudRequests("/crs/upload/other").isEmpty());
    }

    @Test
    void pingHomepageHealthAndUnknownRoutesAreAnsweredByTheForwarder() throws Exception {
        // Counted first, so equality afterwards proves OPTIONS and HEAD were answered without any
        // cloud call.
        int cloudRequests = cloud.getRequests().size();
        assertEquals(200, send("OPTIONS", "/crs/anything", null).statusCode());
        assertEquals(200, send("HEAD", "/crs/anything", null).statusCode());
        assertEquals(cloudRequests, cloud.getRequests().size());
        assertTrue(send("GET", "/", null).body().contains("<h1>Forwarder</h1>"));
        String health = send("GET", "/forwarder/health", null).body();
        // Without extended=true the answer lacks the JVM figures ForwarderMonitor adds only in
        // extended mode.
        assertTrue(health.startsWith("{\"sessionId\":\"") && !health.contains("javaVersion"), health);
        assertTrue(send("GET", "/forwarder/health?extended=true", null).body().contains("\"javaVersion\":"));
        assertEquals(404, send("GET", "/unknown", null).statusCode());
    }

    @Test
    void stateReportIsRewrittenEachPeriod() throws Exception {
        Path report = dir.resolve("state.json");
        String first = Files.readString(report);
        // At a 300 ms period a second spans about three rewrites; uptime changes between
        // snapshots, so the contents differ.
        Thread.sleep(1000);
        String next = Files.readString(report);
        assertTrue(next.contains("\"sessionId\":") && next.contains("\"heapUsedBytes\":"), next);
        assertNotEquals(first, next);
    }

    @Test
    void parallelRuntimeRequestsGetTheirOwnAnswers() throws Exception {
        String[] token = send("POST", "/crs/auth/rt/token", "{\"mailbox\":\"mailbox\"}").body().split("\n");
        HttpClient runtimes = HttpClient.newBuilder().sslContext(runtimeSsl).version(HttpClient.Version.HTTP_1_1).build();
        // 8 rounds of 80 concurrent requests on one client; each answer must echo its own cookie,
        // which fails if answers get swapped between requests.
        for (int round = 0; round < 8; round++) {
            List<CompletableFuture<HttpResponse<String>>> answers = new ArrayList<>();
            for (int i = 0; i < 80; i++) {
                String cookie = "parallel-" + round + "-" + i;
                answers.add(runtimes.sendAsync(HttpRequest.newBuilder(URI.create("https://localhost:" + PORT + "/crs/vm/" + token[1] + "/events"))
                        .POST(HttpRequest.BodyPublishers.ofString("{\"batch\":[{\"eventType\":\"VM_JAR_LOADED\",\"eventPayload\":{\"requestCookie\":\"" + cookie + "\"}}]}"))
                        .header("Authorization", "Bearer " + token[0]).build(), HttpResponse.BodyHandlers.ofString()));
            }
            for (int i = 0; i < 80; i++) {
                String body = answers.get(i).join().body();
                assertTrue(body.contains("\"cookie\":\"parallel-" + round + "-" + i + "\""), body);
            }
        }
    }

    @Test
    @Order(Integer.MAX_VALUE - 1)
    void failedReissueIsRetriedUntilTheCertificateExpiresThenEndsWithExitCode3() throws Exception {
        // The stub stops right after start, so the reissue before the six-second expiry fails; the
        // forwarder keeps retrying and exits with 3 once the certificate has expired.
        cloud.setCertificateValidity(Duration.ofSeconds(6));
        try (ForwarderProcess shortLived = start(env("key", "unreachable.jks", PORT + 3))) {
            shortLived.awaitOutput("Start forwarding");
            cloud.stop();
            assertEquals(3, shortLived.awaitExit(), shortLived.output());
            String output = shortLived.output();
            int failed = output.indexOf("Failed to reissue the forwarder certificate: reissueResult=FAILED");
            // The failure must come before the last scheduling line, showing a retry was scheduled
            // after it.
            assertTrue(failed > 0 && failed < output.lastIndexOf("Schedule the forwarder certificate reissue"), output);
            assertTrue(output.contains("The forwarder certificate has expired"), output);
        }
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void stopOnSigtermLogsTheStats() throws Exception {
        // Sends SIGTERM to the shared forwarder, which is why this test must run last.
        forwarder.stop();
        assertTrue(forwarder.output().contains("Forwarder stats: {sessionId="), forwarder.output());
    }
}
