package com.lanmeno.crs.stubs.cloud;

// Part of the replacement for the cloud host ("IC host"), which cannot be had here: its routes, as
// the forwarder and the agent call them.

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http2.HttpConversionUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CloudRequestHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

    private static final Pattern FORWARDER = Pattern.compile("/crs/org/[^/]+/forwarder/(cert/init|cert/sign|cert/verify|state)");
    private static final Pattern VM = Pattern.compile("/crs/vm/([^/]+)/(events|artifacts)");
    private static final Pattern UPLOAD = Pattern.compile("/crs/upload/([^/]+)");
    private static final String STREAM_ID = HttpConversionUtil.ExtensionHeaderNames.STREAM_ID.text().toString();

    /**
     * What the cloud host knows: keys, forwarder and runtime sessions, pending uploads.
     */
    static class State {
        final Path dir;
        final String accessKey;
        final Set<String> mailboxes;
        final CloudCertificateAuthority authority;
        final String forwarderId = UUID.randomUUID().toString();
        final Set<String> secrets = ConcurrentHashMap.newKeySet();
        final Map<String, String> vmIdsByToken = new ConcurrentHashMap<>();
        final Map<String, String[]> uploads = new ConcurrentHashMap<>();
        final Set<String> requestedJars = ConcurrentHashMap.newKeySet();
        final AtomicInteger artifactCount = new AtomicInteger();
        volatile Duration certificateValidity = Duration.ofDays(30);
        /**
         * The VMs that started and have not shut down, by their redundancy control; at most
         * maxLiveVms of one (0: no limit).
         */
        final Map<String, Set<String>> liveVms = new ConcurrentHashMap<>();
        volatile int maxLiveVms;

        State(Path dir, String accessKey, Set<String> mailboxes, CloudCertificateAuthority authority) {
            this.dir = dir;
            this.accessKey = accessKey;
            this.mailboxes = mailboxes;
            this.authority = authority;
        }
    }

    private final State state;
    private final List<CloudHost.Request> requests;

    CloudRequestHandler(State state, List<CloudHost.Request> requests) {
        this.state = state;
        this.requests = requests;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
        Map<String, String> headers = new LinkedHashMap<>();
        request.headers().forEach(header -> headers.merge(header.getKey().toLowerCase(), header.getValue(), (a, b) -> a + "," + b));
        byte[] body = ByteBufUtil.getBytes(request.content());
        requests.add(new CloudHost.Request(request.method().name(), request.uri(), headers, new String(body, StandardCharsets.UTF_8)));

        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND);
        String path = new QueryStringDecoder(request.uri()).path();
        Matcher matcher;
        if ((matcher = FORWARDER.matcher(path)).matches()) {
            forwarder(matcher.group(1), headers, new String(body, StandardCharsets.UTF_8), response);
        } else if (path.equals("/crs/auth/rt/token") && request.method().equals(HttpMethod.POST)) {
            token(headers, new String(body, StandardCharsets.UTF_8), response);
        } else if ((matcher = VM.matcher(path)).matches() && request.method().equals(HttpMethod.POST)) {
            vm(matcher.group(1), matcher.group(2), headers, new String(body, StandardCharsets.UTF_8), response);
        } else if ((matcher = UPLOAD.matcher(path)).matches() && request.method().equals(HttpMethod.PUT)) {
            upload(matcher.group(1), body, response);
        }
        if (headers.containsKey(STREAM_ID)) {
            response.headers().set(STREAM_ID, headers.get(STREAM_ID));
        }
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
        ctx.writeAndFlush(response);
    }

    private void forwarder(String action, Map<String, String> headers, String body, FullHttpResponse response) throws Exception {
        if (!state.accessKey.equals(headers.get("x-forwarder-key"))) {
            reply(response, HttpResponseStatus.UNAUTHORIZED, "Unknown forwarder key");
            return;
        }
        response.headers().set("x-forwarder-id", state.forwarderId);
        switch (action) {
            case "cert/init":
                String secret = UUID.randomUUID().toString();
                state.secrets.add(secret);
                response.headers().set("x-fw-session-id", secret);
                reply(response, HttpResponseStatus.OK, "");
                break;
            case "cert/sign":
                String sessionSecret = headers.get("x-fw-session-id");
                X509Certificate certificate = sessionSecret == null || !state.secrets.remove(sessionSecret) || headers.get("x-fw-signature") == null ? null :
                        state.authority.signRequest(body, sessionSecret, headers.get("x-fw-signature"), state.certificateValidity);
                if (certificate == null) {
                    reply(response, HttpResponseStatus.UNAUTHORIZED, "Invalid session or signature");
                } else {
                    reply(response, HttpResponseStatus.OK, CloudCertificateAuthority.toPem(certificate, state.authority.getCaCertificate()));
                }
                break;
            case "cert/verify":
                boolean valid = state.authority.verify(body);
                reply(response, valid ? HttpResponseStatus.OK : HttpResponseStatus.UNAUTHORIZED, valid ? "" : "Certificate not valid");
                break;
            default:
                reply(response, HttpResponseStatus.OK, "{\"enabled\":true}");
        }
    }

    private void token(Map<String, String> headers, String body, FullHttpResponse response) throws Exception {
        String key = headers.get("x-api-key");
        JsonElement mailbox = JsonParser.parseString(body).getAsJsonObject().get("mailbox");
        if (key != null && !key.equals(state.accessKey) || mailbox == null || !state.mailboxes.contains(mailbox.getAsString())) {
            reply(response, HttpResponseStatus.UNAUTHORIZED, "Unknown key or mailbox");
            return;
        }
        JsonElement control = JsonParser.parseString(body).getAsJsonObject().get("redundancyControl");
        Set<String> live = state.liveVms.computeIfAbsent(String.valueOf(control), c -> ConcurrentHashMap.newKeySet());
        if (state.maxLiveVms > 0 && live.size() >= state.maxLiveVms) {
            reply(response, HttpResponseStatus.CONFLICT, "Too many VMs of this redundancy control");
            return;
        }
        String vmId = UUID.randomUUID().toString();
        String token = UUID.randomUUID().toString();
        live.add(vmId);
        state.vmIdsByToken.put(token, vmId);
        append(vmId, "instance.json", body);
        reply(response, HttpResponseStatus.OK, token + "\n" + vmId);
    }

    private void vm(String vmId, String resource, Map<String, String> headers, String body, FullHttpResponse response) throws Exception {
        String authorization = headers.getOrDefault("authorization", "");
        if (!vmId.equals(state.vmIdsByToken.get(authorization.replaceFirst("^Bearer ", "")))) {
            reply(response, HttpResponseStatus.UNAUTHORIZED, "Unknown token");
            return;
        }
        if (resource.equals("artifacts")) {
            append(vmId, "artifacts.jsonl", body.replace('\n', ' '));
            String storageKey = vmId + "/artifact-" + state.artifactCount.incrementAndGet();
            String uploadId = UUID.randomUUID().toString();
            state.uploads.put(uploadId, new String[] {vmId, storageKey});
            String host = headers.getOrDefault("host", "localhost").replaceFirst(":443$", "");
            reply(response, HttpResponseStatus.OK, "https://" + host + "/crs/upload/" + uploadId + "?key=" + storageKey + "\n" + storageKey);
            return;
        }
        StringBuilder pendingRequests = new StringBuilder();
        for (JsonElement event : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("batch")) {
            append(vmId, "events.jsonl", event.toString());
            if ("VM_SHUTDOWN".equals(event.getAsJsonObject().get("eventType").getAsString())) {
                state.liveVms.values().forEach(live -> live.remove(vmId));
            }
            JsonObject payload = event.getAsJsonObject().getAsJsonObject("eventPayload");
            // A jar's minimal event carries a cookie; its details are asked for once.
            if ("VM_JAR_LOADED".equals(event.getAsJsonObject().get("eventType").getAsString())
                    && payload != null && payload.has("requestCookie")
                    && state.requestedJars.add(payload.get("requestCookie").getAsString())) {
                JsonObject jarRequest = new JsonObject();
                jarRequest.addProperty("type", "VmJarInfoRequest");
                jarRequest.add("cookie", payload.get("requestCookie"));
                jarRequest.addProperty("detailsLevel", "ALL_HASHES");
                pendingRequests.append(jarRequest).append('\n');
            }
        }
        reply(response, HttpResponseStatus.OK, pendingRequests.toString());
    }

    private void upload(String uploadId, byte[] data, FullHttpResponse response) throws Exception {
        String[] upload = state.uploads.remove(uploadId);
        if (upload == null) {
            reply(response, HttpResponseStatus.NOT_FOUND, "Unknown upload");
            return;
        }
        Files.write(state.dir.resolve(upload[1] + ".data"), data);
        reply(response, HttpResponseStatus.OK, upload[1]);
    }

    private void append(String vmId, String file, String line) throws Exception {
        Path vmDir = Files.createDirectories(state.dir.resolve(vmId));
        Files.writeString(vmDir.resolve(file), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static void reply(FullHttpResponse response, HttpResponseStatus status, String body) {
        response.setStatus(status);
        response.content().writeBytes(body.getBytes(StandardCharsets.UTF_8));
    }
}
