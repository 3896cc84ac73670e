package com.lanmeno.crs.javaagent.client.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeno.crs.javaagent.client.Options;
import com.lanmeno.crs.javaagent.client.RecordingConsumer;
import com.lanmeno.crs.javaagent.client.TagsMap;
import com.lanmeno.crs.javaagent.client.Utils;
import com.lanmeno.crs.javaagent.client.featureflags.FeatureFlagsConfiguration;
import com.lanmeno.crs.javaagent.client.jars.JarURLFactory;
import com.lanmeno.crs.javaagent.client.jars.SourceCache;
import com.lanmeno.crs.javaagent.client.jars.VMEventHelper;
import com.lanmeno.crs.javaagent.client.models.VMArtifact;
import com.lanmeno.crs.javaagent.client.models.VMEvent;
import com.lanmeno.crs.javaagent.client.safeguards.ReferenceFactory;
import com.lanmeno.crs.javaagent.digest.Digest;
import com.lanmeno.crs.javaagent.digest.ShadedClassHashCalculator;
import com.lanmeno.crs.javaagent.jar.ZipTools;
import com.lanmeno.crs.javaagent.runtime.utils.TempFilesFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jar-load jobs through JarLoadService as AgentBase builds it, on jars made here.
 */
public class JarLoadJobsTest {

    @TempDir
    static Path dir;
    static RecordingConsumer consumer = new RecordingConsumer();
    static JarLoadService service;

    @BeforeAll
    static void startService() {
        Options.maxJarFileCacheSize.set("4", Options.Origin.USER);
        Options.sendPOMData.set("true", Options.Origin.USER);
        FeatureFlagsConfiguration.initialize(true, false, false, true);
        new TagsMap.Builder().withOsEnvironment().withSystemProperty().build();
        service = JarLoadService.getInstance(consumer, ReferenceFactory.getReferenceFactoryFactory(false).apply(() -> { }));
        service.start();
    }

    @AfterAll
    static void stopService() {
        service.stop(Utils.Deadline.in(2, TimeUnit.SECONDS));
        Options.maxJarFileCacheSize.set(null, Options.Origin.USER);
        Options.sendPOMData.set(null, Options.Origin.USER);
    }

    public static byte[] classFile(String name) throws IOException {
        try (InputStream in = JarLoadJobsTest.class.getResourceAsStream("/" + name + ".class")) {
            return in.readAllBytes();
        }
    }

    /**
     * A jar of the entries (name, bytes); a null name stands for a manifest with the Class-Path.
     */
    static Path jar(String name, String classPath, Object... entries) throws IOException {
        Path path = dir.resolve(name);
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (classPath != null) {
            manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath);
        }
        try (OutputStream out = Files.newOutputStream(path)) {
            out.write(jarBytes(manifest, entries));
        }
        return path;
    }

    public static byte[] jarBytes(Manifest manifest, Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
            for (int i = 0; i < entries.length; i += 2) {
                byte[] data = (byte[]) entries[i + 1];
                ZipEntry entry = new ZipEntry((String) entries[i]);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                CRC32 crc = new CRC32();
                crc.update(data);
                entry.setCrc(crc.getValue());
                jar.putNextEntry(entry);
                jar.write(data);
            }
        }
        return bytes.toByteArray();
    }

    private static List<Map<?, ?>> jarEvents(String name) {
        return consumer.payloads(VMEvent.Type.VM_JAR_LOADED).stream()
                .filter(p -> String.valueOf(p.get("url")).endsWith("/" + name + "!/"))
                .collect(Collectors.toList());
    }

    @Test
    void jarsOfTheClassPathOfClassesAndOfManifestsAreReportedOnce() throws Exception {
        jar("dep.jar", null, "testapp/Plain.class", classFile("testapp/Plain"));
        Path app = jar("app.jar", "dep.jar", "testapp/Hello.class", classFile("testapp/Hello"));
        service.notifyJarLoad(new URL("jar:file:" + app + "!/"));
        service.notifyClassSourceSeen(app.toUri().toURL().toString());
        RecordingConsumer.waitFor(() -> !jarEvents("app.jar").isEmpty() && !jarEvents("dep.jar").isEmpty());
        Thread.sleep(300);
        List<Map<?, ?>> appEvents = jarEvents("app.jar");
        assertEquals(1, appEvents.size(), appEvents.toString());
        assertEquals(64, String.valueOf(appEvents.get(0).get("centralDirectoryHash")).length());
        assertNotNull(appEvents.get(0).get("requestCookie"));
        assertEquals("CLASS_PATH_ENTRY_BY_MANIFEST", String.valueOf(jarEvents("dep.jar").get(0).get("initiatedBy")));
    }

    @Test
    void aDetailsRequestGivesTheFullEventAndTheNestedJarsWithTheirParent() throws Exception {
        Path parent = jar("parent.jar", null, "testapp/Hello.class", classFile("testapp/Hello"),
                "META-INF/maven/g/parent/pom.properties", "groupId=g\nartifactId=parent\nversion=1\n".getBytes(),
                "lib/nested.jar", jarBytes(new Manifest(), "testapp/Plain.class", classFile("testapp/Plain")));
        service.notifyClassSourceSeen(parent.toString());
        RecordingConsumer.waitFor(() -> !jarEvents("parent.jar").isEmpty());
        String cookie = (String) jarEvents("parent.jar").get(0).get("requestCookie");
        ServerRequestsService.handle("{\"type\":\"VmJarInfoRequest\",\"cookie\":\"" + cookie + "\",\"detailsLevel\":\"ALL_HASHES\"}");
        // The parent's full event follows its nested jars, whose details the cloud is asked for too.
        RecordingConsumer.waitFor(() -> !jarEvents("nested.jar").isEmpty());
        Map<?, ?> nested = jarEvents("nested.jar").get(0);
        ServerRequestsService.handle("{\"type\":\"VmJarInfoRequest\",\"cookie\":\"" + nested.get("requestCookie") + "\",\"detailsLevel\":\"ALL_HASHES\"}");
        RecordingConsumer.waitFor(() -> jarEvents("parent.jar").stream().anyMatch(e -> e.get("entries") instanceof List
                && !((List<?>) e.get("entries")).isEmpty()));
        Map<?, ?> full = jarEvents("parent.jar").stream().filter(e -> e.get("entries") instanceof List && !((List<?>) e.get("entries")).isEmpty())
                .findFirst().orElseThrow(() -> new AssertionError(consumer.payloads(VMEvent.Type.VM_JAR_LOADED)));
        String entries = full.get("entries").toString();
        assertTrue(entries.contains("testapp/Hello.class|ENTRY_CRC32="), entries);
        assertTrue(entries.contains("|SHA256="), entries);
        assertTrue(entries.contains("|CLASS_SHADED_HASH="), entries);
        assertTrue(String.valueOf(full.get("methods")).contains("greet()Ljava/lang/String;"), String.valueOf(full.get("methods")));
        assertTrue(String.valueOf(full.get("mavenComponents")).contains("artifactId=parent"), String.valueOf(full.get("mavenComponents")));
        assertEquals(jarEvents("parent.jar").get(0).get("centralDirectoryHash"), nested.get("parentCentralDirectoryHash"));
    }

    @Test
    void aJarOverTheTempSpaceLimitIsAnErrorAndALargeEventAnArtifact() throws Exception {
        byte[] big = new byte[8 * 1024];
        new Random(1).nextBytes(big);
        Path withBig = jar("withbig.jar", null, "lib/big.jar", jarBytes(new Manifest(), "data.bin", big));
        Object[] entries = new Object[2 * 7000];
        for (int i = 0; i < 7000; i++) {
            entries[2 * i] = "resources/a-rather-long-resource-name-to-make-the-event-large-" + i + ".txt";
            entries[2 * i + 1] = new byte[] {(byte) i};
        }
        Path large = jar("large.jar", null, entries);
        service.notifyClassSourceSeen(withBig.toString());
        service.notifyClassSourceSeen(large.toString());
        RecordingConsumer.waitFor(() -> !jarEvents("withbig.jar").isEmpty() && !jarEvents("large.jar").isEmpty());
        for (String name : new String[] {"withbig.jar", "large.jar"}) {
            String cookie = (String) jarEvents(name).get(0).get("requestCookie");
            ServerRequestsService.handle("{\"type\":\"VmJarInfoRequest\",\"cookie\":\"" + cookie + "\",\"detailsLevel\":\"ALL_HASHES\"}");
        }
        RecordingConsumer.waitFor(() -> !jarEvents("big.jar").isEmpty() && !consumer.artifacts.isEmpty()
                && jarEvents("large.jar").stream().anyMatch(e -> e.containsKey("STORED_VM_JAR_LOADED_EVENT")));
        Map<?, ?> bigEvent = jarEvents("big.jar").get(0);
        assertEquals("TEMPFS_LIMIT", String.valueOf(bigEvent.get("error")), bigEvent.toString());
        Object[] artifact = consumer.artifacts.get(0);
        assertEquals(VMArtifact.Type.LARGE_VM_EVENT, artifact[0]);
        assertTrue(((String) artifact[2]).contains("a-rather-long-resource-name-to-make-the-event-large-6999.txt"));
        Map<?, ?> stored = jarEvents("large.jar").stream().filter(e -> e.containsKey("STORED_VM_JAR_LOADED_EVENT")).findFirst().get();
        assertNull(stored.get("entries"));

        // A large event whose artifact cannot be written is sent as failed.
        RecordingConsumer failing = new RecordingConsumer() {
            @Override
            public void consumeVMArtifact(VMArtifact.Type type, int artifactId, Map<String, Object> attributes, DataWriter dataWriter) {
                try {
                    dataWriter.writeData(new OutputStream() {
                        @Override
                        public void write(int b) throws IOException {
                            throw new IOException("disk full");
                        }
                    });
                } catch (IOException e) {
                    dataWriter.handleException(e);
                }
            }
        };
        VMEventHelper.postVMJarLoadedEvent(failing, new VMEvent().randomEventId().eventType(VMEvent.Type.VM_JAR_LOADED)
                .eventPayload(new HashMap<>(Map.of("entries", "x".repeat(600 * 1024)))));
        assertEquals("SEND_FAILED", String.valueOf(failing.payloads(VMEvent.Type.VM_JAR_LOADED).get(0).get("error")));
    }

    @Test
    void urlsDigestsAndTempSpaceRules() throws Exception {
        Path app = jar("rules.jar", null, "testapp/Hello.class", classFile("testapp/Hello"));
        String expected = "jar:file:" + app.toAbsolutePath() + "!/";
        assertEquals(expected, JarURLFactory.createURL(app.toString(), null).toString());
        assertEquals(expected, JarURLFactory.createURL(app.toUri().toURL().toString(), null).toString());
        assertEquals(expected, JarURLFactory.createURL(expected, null).toString());
        assertEquals("jar:file:" + app.toAbsolutePath() + "!/lib/x.jar!/",
                JarURLFactory.createURL("jar:file:" + app + "!/lib/x.jar!/", null).toString());
        assertNull(JarURLFactory.createURL(null, null));
        assertNull(JarURLFactory.createURL(dir.toString(), null));
        assertNull(JarURLFactory.createURL("jrt:/java.base", null));
        assertNull(JarURLFactory.createURL(dir.resolve("notes.txt").toString(), null));
        SourceCache cache = new SourceCache(null, 10);
        assertNotNull(JarURLFactory.createURL(app.toString(), cache));
        assertNull(JarURLFactory.createURL(app.toUri().toURL().toString(), cache));

        // The central directory digest is the same read from the file and from the jar's bytes.
        ZipTools zipTools = ZipTools.createDefault();
        ZipTools.JarShortDigest fromFile;
        try (JarFile jarFile = new JarFile(app.toFile())) {
            fromFile = zipTools.getDigest(MessageDigest.getInstance("SHA-256"), app.toUri().toURL(), jarFile, null);
        }
        ZipTools.JarShortDigest fromStream = zipTools.getDigest(MessageDigest.getInstance("SHA-256"), null, null,
                new ByteArrayInputStream(Files.readAllBytes(app)));
        assertEquals(Utils.encodeToStringOrNull(fromFile.getCentralDirectoryHash()), Utils.encodeToStringOrNull(fromStream.getCentralDirectoryHash()));
        assertEquals(Utils.encodeToStringOrNull(fromFile.getManifestHash()), Utils.encodeToStringOrNull(fromStream.getManifestHash()));
        assertEquals("generic", fromFile.getProvider());
        assertEquals("stream", fromStream.getProvider());
        assertNotEquals(Utils.encodeToStringOrNull(fromFile.getCentralDirectoryHash()),
                Utils.encodeToStringOrNull(zipTools.getDigest(MessageDigest.getInstance("SHA-256"), null, null,
                        new ByteArrayInputStream(jarBytes(new Manifest(), "x", new byte[1]))).getCentralDirectoryHash()));

        // A class relocated to another package keeps its shaded hash.
        assertEquals(shadedHash(classFile("testapp/Hello")), shadedHash(relocated(classFile("testapp/Hello"))));
        assertNotEquals(shadedHash(classFile("testapp/Hello")), shadedHash(classFile("testapp/Plain")));

        // Temp space: within the limit a file is made; its release gives the space back once.
        AtomicInteger released = new AtomicInteger();
        TempFilesMonitor monitor = new TempFilesMonitor(null, ReferenceFactory.getHardReferenceFactoryInstance(), 100, 10, false);
        TempFilesFactory.TempFile first = monitor.allocate(60).get();
        assertTrue(monitor.allocate(101).isCompletedExceptionally());
        java.util.concurrent.CompletableFuture<TempFilesFactory.TempFile> waiting = monitor.allocate(50);
        assertFalse(waiting.isDone());
        first.delete();
        first.delete();
        assertTrue(waiting.get(2, TimeUnit.SECONDS).exists());
        waiting.get().delete();
        assertTrue(monitor.allocate(100).get().delete());
    }

    private static String shadedHash(byte[] classFile) throws IOException {
        Digest digest = Digest.get();
        ShadedClassHashCalculator.updateHash(new ByteArrayInputStream(classFile), digest);
        return digest.asHexString();
    }

    /**
     * The class with its package "testapp" renamed to "shaded/testapp" in every name.
     */
    private static byte[] relocated(byte[] classFile) {
        com.lanmeno.crs.javaagent.internal.asm.ClassReader reader = new com.lanmeno.crs.javaagent.internal.asm.ClassReader(classFile);
        com.lanmeno.crs.javaagent.internal.asm.ClassWriter writer = new com.lanmeno.crs.javaagent.internal.asm.ClassWriter(0);
        reader.accept(new com.lanmeno.crs.javaagent.internal.asm.ClassVisitor(com.lanmeno.crs.javaagent.internal.asm.Opcodes.ASM9, writer) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                super.visit(version, access, "shaded/" + name, signature, superName, interfaces);
            }

            @Override
            public com.lanmeno.crs.javaagent.internal.asm.MethodVisitor visitMethod(int access, String name, String descriptor,
                                                                                  String signature, String[] exceptions) {
                return new com.lanmeno.crs.javaagent.internal.asm.MethodVisitor(api, super.visitMethod(access, name, descriptor.replace("Ltestapp/", "Lshaded/testapp/"), signature, exceptions)) {
                    @Override
                    public void visitTypeInsn(int opcode, String type) {
                        super.visitTypeInsn(opcode, type.startsWith("testapp/") ? "shaded/" + type : type);
                    }

                    @Override
                    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
                        super.visitMethodInsn(opcode, owner.startsWith("testapp/") ? "shaded/" + owner : owner, name, desc, itf);
                    }
                };
            }
        }, 0);
        return writer.toByteArray();
    }
}
