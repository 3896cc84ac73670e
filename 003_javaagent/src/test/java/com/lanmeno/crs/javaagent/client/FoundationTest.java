/*
 * Checks the static building blocks of the agent: how Options are read and which origin wins, how
 * Logger levels and stack traces follow the log options, tag parsing, the safeguarded queue's
 * lookups, Deadline arithmetic, hex encoding, and the JSON written for the models. Options and
 * Logger hold static state shared by every test in the run. For that reason the option test sets
 * every option back to null, and the logger test ends by reading an empty option string.
 */
package com.lanmeno.crs.javaagent.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeno.crs.javaagent.client.models.VMArtifact;
import com.lanmeno.crs.javaagent.client.models.VMArtifactChunk;
import com.lanmeno.crs.javaagent.client.models.VMEvent;
import com.lanmeno.crs.javaagent.client.models.VMInstance;
import com.lanmeno.crs.javaagent.client.safeguards.ReferenceFactory;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The rules of the agent's foundation: options, its logger, deadlines and the JSON of its models.
 */
class FoundationTest {

    @Test
    void optionsAreReadWithTheirKindsAndTheUserWinsOverTheAgentsChoice() {
        // A value set with origin ERGONOMIC is replaced by the user's string. Setting "on" again
        // as ERGONOMIC afterwards still leaves the user's "auto".
        Options.mode.set("on", Options.Origin.ERGONOMIC);
        // The string holds comma-separated name=value pairs. "YES" counts as yes, notifyJarLoad is
        // not named and so is not yes, and delayInitiation is not named and so reads as 0.
        Options.read("mode=auto,notifyClassLoad=YES,delayTermination=2500,api.url=https://localhost,extraLogFile=/tmp/x.log");
        assertEquals("auto", Options.mode.get());
        assertTrue(Options.notifyClassLoad.isYes());
        assertFalse(Options.notifyJarLoad.isYes());
        assertEquals(2500, Options.delayTermination.getLong());
        assertEquals(0, Options.delayInitiation.getLong());
        Options.mode.set("on", Options.Origin.ERGONOMIC);
        assertEquals("auto", Options.mode.get());
        // api.url becomes API_URL. The returned map is a copy: putting a mailbox into it does not
        // show up in the next call.
        Map<Client.ClientProp, Object> props = Options.getClientProps();
        assertEquals("https://localhost", props.get(Client.ClientProp.API_URL));
        props.put(Client.ClientProp.API_MAILBOX, "changed");
        assertFalse(Options.getClientProps().containsKey(Client.ClientProp.API_MAILBOX));
        // dumpCrsArgs gives each value back as text, so 2500 comes out as "2500".
        assertEquals("2500", Options.dumpCrsArgs().get("delayTermination"));

        // One read reports every problem in one message: a value that is not a number, and a name
        // without '='.
        IllegalStateException error = assertThrows(IllegalStateException.class,
                () -> Options.read("delayInitiation=soon,sendCRSLogs"));
        assertTrue(error.getMessage().contains("invalid value 'soon' of option 'delayInitiation'"), error.getMessage());
        assertTrue(error.getMessage().contains("option without value 'sendCRSLogs'"), error.getMessage());

        // With lifetimejfr set, a predicate that rejects it makes checkIntegrity throw, while one
        // that accepts every option passes.
        Options.read("lifetimejfr=x");
        assertThrows(IllegalStateException.class, () -> Options.checkIntegrity(option -> option != Options.lifetimejfr));
        Options.checkIntegrity(option -> true);
        // Clears every option with origin USER so that later tests do not see these values.
        for (Options option : Options.values()) {
            option.set(null, Options.Origin.USER);
        }
    }

    @Test
    void loggerWritesLevelsFromLogOptionsAndNeverThrows() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Outputs are static in Logger, so this stream stays attached for the rest of the run.
        Logger.addDownstreamOutput(out);
        Logger logger = Logger.getLogger(FoundationTest.class);
        // "info+stack" makes INFO the lowest level written and adds stack traces, so the debug
        // line below is dropped.
        Options.read("log=info+stack");
        logger.debug("hidden %s", 1);
        logger.info("shown %d of %s", 2, "three");
        // With no arguments the message is not used as a format, so "100%" is written unchanged.
        logger.warning("100% literal");
        // %s writes the exception's toString. Because of "+stack", its stack trace follows on the
        // next lines.
        logger.error("failed: %s", new IllegalArgumentException("boom"));
        // String.format ignores arguments beyond the format, so "b" is dropped and the line reads
        // "extra a".
        logger.info("extra %s", "a", "b");
        String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
        assertFalse(text.contains("hidden"));
        assertTrue(text.contains("[CRS.FoundationTest][info] shown 2 of three\n"), text);
        assertTrue(text.contains("[warning] 100% literal\n"), text);
        assertTrue(text.contains("[error] failed: java.lang.IllegalArgumentException: boom\njava.lang.IllegalArgumentException: boom\n\tat "), text);
        assertTrue(text.contains("[info] extra a\n"), text);
        assertTrue(logger.isEnabled(Logger.Level.INFO));
        assertFalse(logger.isEnabled(Logger.Level.DEBUG));

        out.reset();
        // Raising the level to warning drops the info line that follows.
        Options.read("log=warning,log+other=trace");
        logger.info("not any more");
        // %d with a String argument makes String.format throw. The logger then writes the format
        // as it is, followed by a space and each argument.
        logger.error("%d %s", "wrong kinds");
        text = new String(out.toByteArray(), StandardCharsets.UTF_8);
        assertFalse(text.contains("not any more"));
        assertTrue(text.contains("[error] %d %s wrong kinds"), text);
        Options.read("");
    }

    @Test
    void tagsAreNameValuePairsWithSpacesAroundTheirParts() {
        // The spaces around the name and the value are trimmed, so "AppEnv = prod" yields "prod".
        assertEquals("prod", new TagsMap.Builder().withRawString("AppEnv = prod").build().getAppEnv());
    }

    @Test
    void theSafeguardedQueueFindsEveryElementThatItHolds() {
        // The second "a" is a distinct instance equal to the first. After poll takes the first,
        // contains and remove still find the second, so lookups go by equality rather than
        // identity.
        BlockingQueue<String> queue = ReferenceFactory.getReferenceFactoryFactory(true).apply(() -> { }).createNewBlockingQueue();
        queue.add("a");
        queue.add(new String("a"));
        queue.add("b");
        assertEquals("a", queue.poll());
        assertTrue(queue.contains("a"));
        assertTrue(queue.remove("a"));
        assertEquals("b", queue.peek());
        assertTrue(queue.contains("b"));
        assertArrayEquals(new String[] {"b"}, queue.toArray(new String[0]));
    }

    @Test
    void deadlinesTellTheTimeLeftAndRunOnlyBeforeTheyExpire() throws Exception {
        // Ten seconds ahead, the remainder lies between 9000 and 10000 ms, which allows for the
        // time taken since creation. A null deadline counts as never expired, and
        // applyIfNotExpired passes the remaining milliseconds to the function.
        Utils.Deadline later = Utils.Deadline.in(10, TimeUnit.SECONDS);
        assertFalse(later.hasExpired());
        assertFalse(Utils.Deadline.hasExpired(null));
        long left = later.remainder(TimeUnit.MILLISECONDS);
        assertTrue(left > 9000 && left <= 10000, String.valueOf(left));
        assertEquals(Boolean.TRUE, later.applyIfNotExpired(ms -> ms > 9000).orElse(false));

        // A zero-length deadline has expired at once. Its remainder is 0, apply gives an empty
        // result, and run never calls its consumer.
        Utils.Deadline now = Utils.Deadline.in(0, TimeUnit.MILLISECONDS);
        assertTrue(now.hasExpired());
        assertTrue(Utils.Deadline.hasExpired(now));
        assertEquals(0, now.remainder(TimeUnit.MILLISECONDS));
        assertFalse(now.applyIfNotExpired(ms -> true).isPresent());
        List<Long> ran = new ArrayList<>();
        now.runIfNotExpired(ran::add);
        assertTrue(ran.isEmpty());
        // Each byte becomes two lower-case hex digits, so 0, -1 and 16 give "00" "ff" "10".
        assertEquals("00ff10", Utils.encodeToStringOrNull(new byte[] {0, -1, 16}));
    }

    @Test
    void modelsAndNestedPayloadsAreWrittenAsJson() {
        // LinkedHashMap keeps insertion order, so the expected string can list the inventory keys
        // in the order they were put.
        Map<String, Object> inventory = new LinkedHashMap<>();
        inventory.put("name", "a \"quoted\"\nline");
        inventory.put("list", Arrays.asList(1, 2.5, null, true));
        inventory.put("array", new int[] {3, 4});
        inventory.put("nested", new VMArtifact().artifactId("7").artifactType(VMArtifact.Type.LARGE_VM_EVENT));
        VMEvent event = new VMEvent().eventId("e1").eventType(VMEvent.Type.VM_CREATE).eventTime(42)
                .eventPayload(new VMInstance().agentVersion("1.0").owner("box").inventory(inventory).startTime(5));
        // The expected text shows escaped quotes and newline, numbers, null and boolean inside a
        // list, an int[] written as an array, and a nested model written as an object.
        // VMInstance's keys follow its own order rather than the call order, and fields that were
        // never set are left out.
        assertEquals("{\"eventId\":\"e1\",\"eventType\":\"VM_CREATE\",\"eventTime\":42,\"eventPayload\":{\"agentVersion\":\"1.0\","
                + "\"inventory\":{\"name\":\"a \\\"quoted\\\"\\nline\",\"list\":[1,2.5,null,true],\"array\":[3,4],"
                + "\"nested\":{\"artifactId\":\"7\",\"artifactType\":\"LARGE_VM_EVENT\"}},\"startTime\":5,\"owner\":\"box\"}}", event.toJson());
        // An empty map is written as {}.
        assertEquals("{\"artifactIds\":[\"1\"],\"artifactType\":\"LARGE_VM_EVENT\",\"metadata\":{}}", new VMArtifactChunk()
                .artifactIds(Collections.singleton("1")).artifactType(VMArtifact.Type.LARGE_VM_EVENT).metadata(new HashMap<>()).toJson());
        // Pretty printing puts each member on its own line, indented two spaces per level, and
        // puts the closing brace on a line of its own.
        assertEquals("{\n  \"eventId\":\"e2\"\n}", new com.lanmeno.crs.javaagent.json.JSONStaticSerializer(true)
                .serialize(new VMEvent().eventId("e2")));
    }
}
