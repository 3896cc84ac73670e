/*
 * Runs the packaged agent on a small application jar built here, each run in a JVM of its own, and
 * checks the console output and the events the agent records. buildApplicationAndStartCloud must
 * run first: it writes app.jar and starts the CloudHost whose trust store and directory run and
 * events depend on. run launches one JVM with the given agent options and returns its exit code
 * and output; events then reads that VM's events from the dummy manager's file or from the cloud
 * store, and count tallies them by type. Each run gets its own temp directory, so files found
 * there belong to that VM alone.
 */
package com.lanmeno.crs.javaagent.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeno.crs.javaagent.client.service.JarLoadJobsTest;
import com.lanmeno.crs.stubs.cloud.CloudHost;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent's jobs: the packaged agent jar on an application jar made here, each in a JVM of its
 * own, through the dummy connection manager or the cloud host replacement.
 */
class AgentIT {

    /**
     * Made absolute because the child JVMs use the shared temp directory as their working
     * directory, where a relative path would resolve differently.
     */
    static final Path AGENT = Path.of("target/a-agent.jar").toAbsolutePath();
    static final Path FORWARDER = Path.of("../002_forwarder/target/forwarder.jar").toAbsolutePath();

    /**
     * Static, so one directory serves every test in the class; it holds app.jar, the cloud store,
     * forwarder files and one subdirectory per run.
     */
    @TempDir
    static Path dir;
    static Path app;
    static CloudHost cloud;

    @BeforeAll
    static void buildApplicationAndStartCloud() throws Exception {
        // Bytes from a fixed seed, so lib/big.jar has the same content on every run.
        byte[] big = new byte[8 * 1024];
        new Random(1).nextBytes(big);
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "testapp.Hello");
        app = dir.resolve("app.jar");
        // app.jar holds the Hello and Hungry classes, a nested jar with one class, and the nested
        // big.jar; the manifest makes Hello the class that java -jar runs.
        Files.write(app, JarLoadJobsTest.jarBytes(manifest, "testapp/Hello.class", JarLoadJobsTest.classFile("testapp/Hello"),
                "testapp/Hungry.class", JarLoadJobsTest.classFile("testapp/Hungry"),
                "lib/nested.jar", JarLoadJobsTest.jarBytes(new Manifest(), "testapp/Plain.class", JarLoadJobsTest.classFile("testapp/Plain")),
                "lib/big.jar", JarLoadJobsTest.jarBytes(new Manifest(), "data.bin", big)));
        // Its store under dir/cloud is where events looks for a VM's events.jsonl; the mailbox
        // name given here matches the api.mailbox option the cloud runs pass.
        cloud = new CloudHost(dir.resolve("cloud"), "key", Set.of("mailbox")).start();
    }

    @AfterAll
    static void stopCloud() {
        cloud.stop();
    }

    /**
     * The exit code and output of the application run with the agent's options.
     */
    static Object[] run(Path tmp, String agentOptions, Map<String, String> env, String... appArgs) throws Exception {
        // This directory becomes the child's java.io.tmpdir, which keeps each run's agent files
        // apart.
        Files.createDirectories(tmp);
        // The child uses the same java as the test, trusts the cloud replacement through its trust
        // store, and gets the agent options after '='.
        List<String> command = new ArrayList<>(Arrays.asList(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.io.tmpdir=" + tmp, "-Djavax.net.ssl.trustStore=" + cloud.getTrustStore(),
                "-Djavax.net.ssl.trustStorePassword=" + CloudHost.TRUSTSTORE_PASSWORD, "-javaagent:" + AGENT + "=" + agentOptions));
        // A JVM entry adds flags split on single spaces; a MAIN entry runs that class from app.jar
        // on the classpath instead of the manifest's main class.
        if (env.containsKey("JVM")) {
            command.addAll(Arrays.asList(env.get("JVM").split(" ")));
        }
        command.addAll(env.containsKey("MAIN") ? Arrays.asList("-cp", app.toString(), env.get("MAIN")) : Arrays.asList("-jar", app.toString()));
        command.addAll(Arrays.asList(appArgs));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).directory(dir.toFile());
        // The whole map, JVM and MAIN included, also becomes the child's environment, which is how
        // a variable reaches the VM's reported environment.
        builder.environment().putAll(env);
        Process process = builder.start();
        // Stderr is merged into stdout and read to its end before waiting, so the child never
        // blocks on a full pipe; a hung child fails with its output as the message.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(90, TimeUnit.SECONDS), output);
        return new Object[] {process.exitValue(), output};
    }

    /**
     * The events of the VM that ran with java.io.tmpdir at tmp: from the dummy manager's file, or
     * from the cloud replacement's store for the VM id in the output.
     */
    static List<String> events(Path tmp, String output) throws IOException {
        Path file;
        try (Stream<Path> files = Files.list(tmp)) {
            // The dummy manager's events file starts with VM_EVENTS_; only the first match is
            // read.
            file = files.filter(f -> f.getFileName().toString().startsWith("VM_EVENTS_")).findFirst().orElse(null);
        }
        if (file == null) {
            // Without that file the VM id comes from the 'Agent authenticated: vmId=...' line; if
            // no such line exists, replaceAll returns the output unchanged and that is used as the
            // directory name.
            String vmId = output.replaceAll("(?s).*Agent authenticated: vmId=([-0-9a-f]+).*", "$1");
            file = dir.resolve("cloud").resolve(vmId).resolve("events.jsonl");
        }
        if (!Files.exists(file)) {
            return new ArrayList<>();
        }
        // Splitting at newlines and at each {"eventId" opening gives one string per event whether
        // events sit one per line or back to back, e.g. {"eventId":1,...}{"eventId":2,...} gives
        // ":1,...}" and ":2,...}"; the cut-off prefix is not needed by the checks.
        return Arrays.stream(Files.readString(file).split("\\{\"eventId\"|\n")).filter(l -> !l.isEmpty()).collect(Collectors.toList());
    }

    static long count(List<String> events, String type) {
        // The closing quote is part of the match, so a type does not also count longer types that
        // start with it.
        return events.stream().filter(e -> e.contains("\"eventType\":\"" + type + "\"")).count();
    }

    @Test
    void premainLogsItsStartAndBadOptionsLeaveTheAgentOffButTheApplicationRunning() throws Exception {
        // The deprecated accessor option is warned about and left out of the logged args, which
        // then start at connectionManager.
        Object[] started = run(dir.resolve("start"), "accessor=old.jar,connectionManager=dummy,api.url=https://localhost,log=info", Map.of());
        String output = (String) started[1];
        assertEquals(0, started[0], output);
        assertTrue(output.contains("WARNING: \"accessor\" parameter is deprecated and it has no effect anymore."), output);
        assertTrue(output.contains("started with args='connectionManager=dummy,api.url=https://localhost,log=info'"), output);
        assertTrue(output.contains("hello"), output);

        // An unknown option logs an error and leaves the agent off: exit code 0, hello still
        // printed, no exception text and no events for the run.
        Object[] bad = run(dir.resolve("bad"), "noSuchOption=1,connectionManager=dummy", Map.of());
        output = (String) bad[1];
        assertEquals(0, bad[0], output);
        assertTrue(output.contains("[CRS.Options][error] unknown option 'noSuchOption'"), output);
        assertTrue(output.contains("hello"), output);
        assertFalse(output.contains("Exception"), output);
        assertTrue(events(dir.resolve("bad"), output).isEmpty());
    }

    @Test
    void dummyModeWritesTheVmsEventsWithTheFilteredInventoryToTempFiles() throws Exception {
        Path tmp = dir.resolve("dummy");
        Map<String, String> env = new HashMap<>();
        // The variable reaches the child's environment and the JVM entry adds a system property,
        // so the VM_CREATE check can see that neither name appears in the inventory while HOME and
        // java.version do.
        env.put("SECRET_TOKEN", "s3cret");
        env.put("JVM", "-Dmy.password=pw");
        Object[] result = run(tmp, "connectionManager=dummy,api.url=https://localhost,notifyClassLoad=true,delayTermination=5000", env);
        List<String> events = events(tmp, (String) result[1]);
        String create = events.stream().filter(e -> e.contains("VM_CREATE")).findFirst().orElseThrow(() -> new AssertionError(result[1]));
        assertTrue(create.contains("\"HOME\":") && create.contains("\"java.version\":"), create);
        assertFalse(create.contains("SECRET_TOKEN") || create.contains("my.password"), create);
        assertTrue(events.stream().anyMatch(e -> e.contains("VM_PATCH") && e.contains("\"systemInformation\":")));
        assertTrue(events.stream().anyMatch(e -> e.contains("VM_PATCH") && e.contains("\"machineAttributes\":")));
        assertTrue(events.stream().anyMatch(e -> e.contains("VM_PATCH") && e.contains("\"mainMethod\":\"testapp/Hello\"")), events.toString());
        assertEquals(1, count(events, "VM_PERFORMANCE_METRICS"));
        assertEquals(1, count(events, "VM_SHUTDOWN"));
        // Artifact data is written to files of its own, beside the events file in the run's temp
        // directory.
        try (Stream<Path> files = Files.list(tmp)) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("VM_ARTIFACT_DATA_")));
        }
    }

    @Test
    void theAgentReportsStraightToTheCloudAndThroughTheForwarder() throws Exception {
        // This run reports to the cloud replacement directly, so its events are read from the
        // cloud store by the vmId in the output.
        Object[] straight = run(dir.resolve("straight"), "api.url=https://localhost,api.mailbox=mailbox,delayTermination=5000,log=info", Map.of());
        assertEquals(1, count(events(dir.resolve("straight"), (String) straight[1]), "VM_CREATE"), (String) straight[1]);

        // The forwarder runs on port 18444 with the same trust store, writing its log to
        // forwarder.log, which the loop below watches.
        List<String> command = Arrays.asList(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djavax.net.ssl.trustStore=" + cloud.getTrustStore(), "-jar", FORWARDER.toString());
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("forwarder.log").toFile());
        builder.environment().putAll(Map.of("FORWARDER_ACCESS_KEY", "key", "FORWARDER_DOMAIN_NAMES", "localhost", "IC_HOST", "localhost",
                "FORWARDER_PORT", "18444", "FORWARDER_KEYSTORE_PATH", dir.resolve("forwarder.jks").toString()));
        Process forwarder = builder.start();
        try {
            // Polls for up to about ten seconds, 100 times 100 ms, for the start line and then
            // waits 300 ms more; the loop ends either way, so a forwarder that never started shows
            // up as failed assertions.
            for (int i = 0; i < 100 && !Files.readString(dir.resolve("forwarder.log")).contains("Start forwarding"); i++) {
                Thread.sleep(100);
            }
            Thread.sleep(300);
            Object[] through = run(dir.resolve("through"), "api.url=https://localhost:18444,api.mailbox=mailbox,delayTermination=5000,log=info", Map.of());
            List<String> events = events(dir.resolve("through"), (String) through[1]);
            assertEquals(1, count(events, "VM_CREATE"), (String) through[1]);
            assertEquals(1, count(events, "VM_SHUTDOWN"), (String) through[1]);
            // An /events request with the x-forwarder-id header shows the events went through the
            // forwarder.
            assertTrue(cloud.getRequests().stream().anyMatch(r -> r.uri().contains("/events") && r.headers().containsKey("x-forwarder-id")));

            // An unknown mailbox is refused with 401: the agent logs that it failed to start, yet
            // the application exits 0 and prints hello.
            Object[] refused = run(dir.resolve("refused"), "api.url=https://localhost:18444,api.mailbox=unknown,delayTermination=2000", Map.of());
            String output = (String) refused[1];
            assertEquals(0, refused[0], output);
            assertTrue(output.contains("[error] CRS failed to start: CRSException(401)"), output);
            assertTrue(output.contains("hello"), output);
        } finally {
            // Forcibly stopped in finally, so a failed assertion does not leave the forwarder
            // running after the test.
            forwarder.destroyForcibly();
        }
    }

    @Test
    void classesFirstCallsMainMethodAndJarsAreReportedWithDetailsOnTheCloudsRequest() throws Exception {
        Path tmp = dir.resolve("report");
        // The small maxJarFileCacheSize is what the NESTED_JAR check below relies on for
        // lib/big.jar.
        Object[] result = run(tmp, "api.url=https://localhost,api.mailbox=mailbox,notifyClassLoad=true,notifyJarLoad=true,notifyFirstCall=true,"
                + "sendClassMethods=true,maxJarFileCacheSize=4,delayTermination=20000,log=info", Map.of(), "3000");
        String output = (String) result[1];
        List<String> events = events(tmp, output);
        assertTrue(events.stream().anyMatch(e -> e.contains("VM_CLASS_LOADED") && e.contains("\"className\":\"testapp/Hello\"")), output);
        assertTrue(events.stream().anyMatch(e -> e.contains("\"mainMethod\":\"testapp/Hello\"")), output);
        // Exactly one first-call event is expected for greet, which is named by its JVM method
        // descriptor.
        assertEquals(1, events.stream().filter(e -> e.contains("VM_METHOD_FIRST_CALLED") && e.contains("greet()Ljava/lang/String;")).count());
        List<String> jars = events.stream().filter(e -> e.contains("VM_JAR_LOADED")).collect(Collectors.toList());
        // Entries are expected as a name followed by '|', so testapp/Plain.class carries at least
        // one value.
        assertTrue(jars.stream().anyMatch(e -> e.contains("lib/nested.jar!/") && e.contains("\"entries\":[\"") && e.contains("testapp/Plain.class|")), jars.toString());
        // The parent of a jar over the temp space limit reports the failure of its nested jars.
        assertTrue(jars.stream().anyMatch(e -> e.contains("app.jar!/\"") && e.contains("NESTED_JAR")), jars.toString());
        assertTrue(jars.stream().anyMatch(e -> e.contains("lib/nested.jar!/") && e.contains("parentCentralDirectoryHash")));
    }

    @Test
    void heartbeatsLogLinesUpstreamExtraLogFileAndLogLevels() throws Exception {
        Path tmp = dir.resolve("logs");
        Path extra = dir.resolve("extra.log");
        // log=debug sets the console level and log:upstream=info the upstream one, so debug lines
        // show in the output while sendCRSLogs sends info lines such as Agent authenticated as
        // VM_LOG_ENTRY events; extraLogFile gets that line too.
        Object[] result = run(tmp, "api.url=https://localhost,api.mailbox=mailbox,sendCRSLogs=true,log=debug,log:upstream=info,extraLogFile=" + extra
                + ",delayTermination=3000", Map.of(), "5000");
        String output = (String) result[1];
        List<String> events = events(tmp, output);
        // Two heartbeats at least, not an exact count, since the number depends on how long the
        // run lasts.
        assertTrue(count(events, "VM_HEARTBEAT") >= 2, output);
        assertTrue(events.stream().anyMatch(e -> e.contains("VM_LOG_ENTRY") && e.contains("Agent authenticated")), output);
        assertTrue(output.contains("][debug] "), output);
        assertTrue(Files.readString(extra).contains("Agent authenticated"));
    }

    /**
     * The time in ms of the day of the first log line that holds the text.
     */
    private static long time(String output, String text) {
        String line = Arrays.stream(output.split("\n")).filter(l -> l.contains(text)).findFirst().orElseThrow(() -> new AssertionError(text));
        // Needs a line that starts with a 'yyyy-MM-dd HH:mm:ss.SSS ' timestamp, where characters
        // 11 to 23 are HH:mm:ss.SSS; e.g. 14:03:07.250 gives ((14*60+3)*60+7)*1000+250 = 50587250
        // ms.
        String[] hms = line.substring(11, 23).split("[:.]");
        return ((Long.parseLong(hms[0]) * 60 + Long.parseLong(hms[1])) * 60 + Long.parseLong(hms[2])) * 1000 + Long.parseLong(hms[3]);
    }

    @Test
    void shutdownEndsWithinTheDelayDelayedStartAndTheMemorySafeguard() throws Exception {
        long start = System.nanoTime();
        Object[] quick = run(dir.resolve("quick"), "connectionManager=dummy,api.url=https://localhost,delayTermination=500,log=info", Map.of(), "2000");
        assertEquals(0, quick[0], (String) quick[1]);
        assertTrue(((String) quick[1]).contains("Agent terminated"), (String) quick[1]);
        // The 20-second bound includes starting the JVM; Agent terminated in the output shows the
        // shutdown ran.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(20));

        // log=info+time puts a timestamp on each line, which time reads to check that
        // authentication came at least delayInitiation, 1500 ms, after the start line.
        Object[] delayed = run(dir.resolve("delayed"), "connectionManager=dummy,api.url=https://localhost,delayInitiation=1500,delayTermination=1000,log=info+time", Map.of(), "3000");
        String output = (String) delayed[1];
        assertEquals(0, delayed[0], output);
        assertTrue(time(output, "started with args") + 1500 <= time(output, "Agent authenticated"), output);

        Map<String, String> env = new HashMap<>();
        // Runs testapp.Hungry in a 64 MB heap for the memory safeguard; with protectAppResources
        // the output must say recovered and exactly one VM_DISCONNECTED event is expected.
        env.put("JVM", "-Xmx64m");
        env.put("MAIN", "testapp.Hungry");
        Path tmp = dir.resolve("oom");
        Object[] hungry = run(tmp, "connectionManager=dummy,api.url=https://localhost,protectAppResources=true,notifyClassLoad=true,delayTermination=2000", env, "3000");
        assertTrue(((String) hungry[1]).contains("recovered"), (String) hungry[1]);
        assertEquals(1, count(events(tmp, (String) hungry[1]), "VM_DISCONNECTED"), (String) hungry[1]);
    }
}
