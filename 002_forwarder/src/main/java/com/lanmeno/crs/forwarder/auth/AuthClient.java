/*
 * Sends the forwarder's authentication and certificate requests to the IC cloud over the shared
 * cloud channel and turns each HTTP reply into a result. Each request method builds its request
 * with createRequest, which adds the access key, session and version headers and resolves the
 * org-scoped URI. It then hands the request to execute together with a lambda that maps the status
 * code. execute blocks the calling thread until the reply arrives or the configured timeout
 * passes, records the forwarder id from the first reply that carries one, and releases the reply
 * once the lambda returns.
 */
package com.lanmeno.crs.forwarder.auth;

import com.lanmeno.crs.forwarder.ForwarderConfig;
import com.lanmeno.crs.forwarder.ForwarderSession;
import com.lanmeno.crs.forwarder.ForwarderUtils;
import com.lanmeno.crs.forwarder.HttpMessageUtils;
import com.lanmeno.crs.forwarder.cloud.CloudConnectionManager;
import com.lanmeno.crs.forwarder.runtime.ForwarderVersionHandler;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.slf4j.Logger;

import static com.lanmeno.crs.forwarder.auth.AuthClient.ExecutionResult.FAILED;
import static com.lanmeno.crs.forwarder.auth.AuthClient.ExecutionResult.SUCCESS;
import static com.lanmeno.crs.forwarder.auth.AuthClient.ExecutionResult.UNAUTHORIZED;
import static io.netty.handler.codec.http.HttpMethod.GET;
import static io.netty.handler.codec.http.HttpMethod.POST;
import static io.netty.handler.codec.http.HttpVersion.HTTP_1_1;

public class AuthClient {
    private static final Logger logger = ForwarderSession.LoggerFactory.getLogger(AuthClient.class);

    /**
     * These are resource templates: toUri replaces ${ORG_ID} with the ic.orgId config value before
     * a request is sent.
     */
    private static final String INIT_CHALLENGE_RESOURCE = "/crs/org/${ORG_ID}/forwarder/cert/init";
    private static final String VERIFY_CERT_RESOURCE = "/crs/org/${ORG_ID}/forwarder/cert/verify";
    private static final String SIGN_CSR_RESOURCE = "/crs/org/${ORG_ID}/forwarder/cert/sign";
    private static final String FORWARDER_STATE_RESOURCE = "/crs/org/${ORG_ID}/forwarder/state";

    public static final String HEADER_FORWARDER_ID = "x-forwarder-id";
    private static final String HEADER_FORWARDER_KEY = "x-forwarder-key";
    /**
     * Carries the challenge secret, which is read from the init reply and sent back together with
     * its signature when asking for a signed certificate.
     */
    private static final String HEADER_FORWARDER_SECRET = "x-fw-session-id";
    private static final String HEADER_FORWARDER_SIGNATURE = "x-fw-signature";

    private final String accessKey;

    private final CloudConnectionManager cloudManager;

    /**
     * Stays null until a reply carries x-forwarder-id; preserveForwarderId then sets it once and
     * never replaces it.
     */
    private String forwarderId;

    /**
     * SUCCESS means a 2xx reply with whatever header the call needs, UNAUTHORIZED means any 4xx,
     * and FAILED covers everything else.
     */
    enum ExecutionResult {
        SUCCESS,
        FAILED,
        UNAUTHORIZED
    };

    AuthClient(String accessKey, CloudConnectionManager cloudManager) {
        this.accessKey = accessKey;
        this.cloudManager = cloudManager;
    }

    Optional<String> getForwarderId() {
        return Optional.ofNullable(forwarderId);
    }

    ForwarderState getForwarderState() {
        // Exceptions from execute, such as a timeout or an inactive channel, propagate to the
        // caller instead of becoming UNKNOWN.
        return execute(createRequest(GET, FORWARDER_STATE_RESOURCE, null, null), resp -> {
            switch (resp.status().code()) {
                case 200:
                    String state = getBody(resp);
                    // This is a plain substring test on the body text, not a JSON parse. Only the
                    // exact sequence "enabled":true with no spaces gives ACTIVE; any other 200
                    // body gives DISABLED.
                    return state.contains("\"enabled\":true") ? ForwarderState.ACTIVE : ForwarderState.DISABLED;
                case 401:
                case 403:
                    return ForwarderState.UNAUTHORIZED;
                case 404:
                    return ForwarderState.NOT_FOUND;
                // Codes not listed above land here, including 2xx codes other than 200, such as
                // 204.
                default:
                    logger.error("Unsupported forwarder authentication response received: responseCode={}, responseContent={}", resp.status().code(), getBody(resp));
                    return ForwarderState.UNKNOWN;
            }
        });
    }

    ForwarderUtils.Pair<ExecutionResult, String> initCertChallenge() {
        return execute(createRequest(POST, INIT_CHALLENGE_RESOURCE, null, null), resp -> {
            // A 2xx reply without the session header still fails; since 2xx is not 4xx, it maps to
            // FAILED.
            if (isSuccessful(resp) && resp.headers().contains(HEADER_FORWARDER_SECRET)) {
                return ForwarderUtils.Pair.of(SUCCESS, resp.headers().get(HEADER_FORWARDER_SECRET));
            } else {
                logger.error("Failed to init certificate challenge: responseCode={}, responseContent={}", resp.status().code(), getBody(resp));
                return ForwarderUtils.Pair.of(isUnauthorized(resp) ? UNAUTHORIZED : FAILED, null);
            }
        });
    }

    /**
     * Sends the certificate bytes as a text/plain body; the manager passes PEM text. Timeouts and
     * an inactive channel surface as RuntimeException from execute, not through the declared
     * checked exception.
     */
    ExecutionResult verifyIcCertificate(byte[] certificate) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put(HttpHeaderNames.CONTENT_TYPE.toString(), HttpHeaderValues.TEXT_PLAIN.toString());
        var req = createRequest(POST, VERIFY_CERT_RESOURCE, Unpooled.wrappedBuffer(certificate), headers);
        return execute(req, resp -> {
            if (isSuccessful(resp)) {
                logger.info("IC-issued certificate verified successfully");
                return SUCCESS;
            } else if (isUnauthorized(resp)) {
                logger.error("Failed to verify IC certificate: responseCode={}, responseContent={}", resp.status().code(), getBody(resp));
                return UNAUTHORIZED;
            } else {
                logger.error("Error response received while verifying certificate: responseCode={}, responseContent={}", resp.status().code(), getBody(resp));
                return FAILED;
            }
        });
    }

    //returns the response body holding the signed certificate chain on success
    ForwarderUtils.Pair<ExecutionResult, String> issueIcSignedCertificate(byte[] csr, String secret, String signedSecret) {
        Map<String, String> headers = new HashMap<>();
        headers.put(HEADER_FORWARDER_SECRET, secret);
        headers.put(HEADER_FORWARDER_SIGNATURE, signedSecret);
        headers.put(HttpHeaderNames.CONTENT_TYPE.toString(), HttpHeaderValues.TEXT_PLAIN.toString());
        var req = createRequest(POST, SIGN_CSR_RESOURCE, Unpooled.wrappedBuffer(csr), headers);
        return execute(req, resp -> {
            if (isSuccessful(resp)) {
                logger.info("Forwarder certificate signed by IC issued successfully");
                return ForwarderUtils.Pair.of(SUCCESS, getBody(resp));
            } else if (isUnauthorized(resp)) {
                logger.error("Failed to issue IC-signed certificate: responseCode={}, responseContent={}", resp.status().code(), getBody(resp));
                return ForwarderUtils.Pair.of(UNAUTHORIZED, null);
            } else {
                logger.error("Error response received while issuing IC-signed certificate: responseCode={}, responseContent={}", resp.status().code(), getBody(resp));
                return ForwarderUtils.Pair.of(FAILED, null);
            }
        });
    }

    /**
     * Caller headers are applied last with set, so one sharing a name with a standard header
     * replaces it. Null content becomes an empty buffer, as used by the GET state call and the
     * challenge POST.
     */
    private HttpRequest createRequest(HttpMethod method, String resource, ByteBuf content, Map<String, String> headers) {
        HttpRequest request = new DefaultFullHttpRequest(HTTP_1_1, method, toUri(resource), content == null ? Unpooled.EMPTY_BUFFER : content);
        request.headers()
                .set(HEADER_FORWARDER_KEY, accessKey)
                .set("x-api-key", accessKey);
        ForwarderSession.addSessionHeader(request);
        ForwarderVersionHandler.addVersionHeader(request);
        if (headers != null) {
            headers.forEach((header, value) -> request.headers().set(header, value));
        }
        return request;
    }

    private String toUri(String resource) {
        return String.format("https://%s%s", cloudManager.getHost(), resource.replace("${ORG_ID}", ForwarderConfig.getString("ic.orgId")));
    }

    /**
     * Blocks the caller on the promise, so it must not run on the cloud channel's event loop,
     * whose task completes that promise. The return value comes from responseHandler, which must
     * copy out anything it needs, because the response is released right after it returns.
     */
    private <ResultT> ResultT execute(HttpRequest request, Function<FullHttpResponse, ResultT> responseHandler) {
        Channel cloudChannel = cloudManager.getCloudChannel();
        logger.debug("Send auth request to the IC: cloudChannelId={}, request={}", cloudChannel.id(), HttpMessageUtils.toString(request));
        if (cloudChannel.isActive()) {
            ChannelPromise promise = cloudChannel.newPromise();
            // Hands the reply from the event-loop thread to the waiting thread; it is set before
            // the promise succeeds, so the waiter sees it once the wait returns true.
            var responseRef = new AtomicReference<FullHttpResponse>();
            // The handler is registered before the write, so a fast reply cannot arrive while
            // nobody is listening; both on the cloud channel's event loop, as runtime requests are.
            cloudChannel.eventLoop().execute(() -> {
                cloudManager.setResponseHandler(cloudChannel, msg -> {
                    responseRef.set(msg);
                    promise.setSuccess();
                });
                cloudChannel.writeAndFlush(request);
            });
            // The wait ignores interrupts; a false result means the timeout passed without any
            // reply.
            if (promise.awaitUninterruptibly(ForwarderConfig.getLong("cloud.authResponse.msTimeout"), TimeUnit.MILLISECONDS)) {
                var response = responseRef.get();
                try {
                    // Runs before the handler, so the id is captured from error replies too.
                    preserveForwarderId(response);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Forwarder auth response received: requestUri={}, responseCode={}, responseContent={}",
                                request.uri(), response.status().code(), getBody(response));
                    }
                    return responseHandler.apply(response);
                } finally {
                    // Released even when the handler throws; by then getBody has already copied
                    // any body the handler needed into a String.
                    ReferenceCountUtil.release(response);
                }
            } else {
                logger.error("Response timed out: cloudChannelId={}, request={}", cloudChannel.id(), HttpMessageUtils.toString(request));
                throw new RuntimeException("Response timed out");
            }
        } else {
            logger.error("Cloud channel is not active, request cannot be sent: cloudChannelId={}, request={}", cloudChannel.id(), HttpMessageUtils.toString(request));
            throw new RuntimeException("Cloud is not responding, auth request cannot be sent");
        }
    }

    /**
     * Copies the body into a String and rewinds the reader index, so the debug log in execute and
     * the response handler can each read the full body.
     */
    private String getBody(FullHttpResponse response) {
        try {
            return response.content().readCharSequence(response.content().readableBytes(), StandardCharsets.UTF_8).toString();
        } finally {
            response.content().resetReaderIndex();
        }
    }

    private void preserveForwarderId(FullHttpResponse response) {
        if (forwarderId == null && response.headers().contains(HEADER_FORWARDER_ID)) {
            forwarderId = response.headers().get(HEADER_FORWARDER_ID);
        }
    }

    private boolean isSuccessful(FullHttpResponse response) {
        // Integer division groups codes by their first digit: 204 / 100 is 2, so every 2xx counts,
        // while 301 / 100 is 3 and does not.
        return response.status().code() / 100 == 2;
    }

    private boolean isUnauthorized(FullHttpResponse response) {
        // Covers every 4xx, so 400 and 404 count as unauthorized just as 401 and 403 do.
        return response.status().code() / 100 == 4;
    }
}
