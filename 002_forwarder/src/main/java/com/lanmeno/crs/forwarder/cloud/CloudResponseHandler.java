/*
 * Routes HTTP/2 responses that arrive on one cloud channel back to whoever sent the matching
 * request. Before each request goes out, the connection manager registers either a runtime channel
 * or a callback, and each registration reserves the next odd stream id. channelRead takes the
 * stream id that the HTTP/2-to-HTTP conversion put in the response headers, removes the matching
 * entry and hands the response to the registered party. A runtime channel gets the response
 * written to it, with an artifact upload URL rewritten first if present; a callback receives the
 * response directly. If the channel drops or an error occurs, every waiting runtime channel is
 * closed with an error status and all registrations are dropped.
 */
package com.lanmeno.crs.forwarder.cloud;

import com.lanmeno.crs.forwarder.ForwarderSession;
import com.lanmeno.crs.forwarder.ForwarderUtils;
import com.lanmeno.crs.forwarder.HttpMessageUtils;
import com.lanmeno.crs.forwarder.artifact.ArtifactUploadManager;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http2.HttpConversionUtil;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.slf4j.Logger;

class CloudResponseHandler extends ChannelInboundHandlerAdapter {

    private final Logger logger = ForwarderSession.LoggerFactory.getLogger(CloudResponseHandler.class);

    /**
     * Pending registrations keyed by stream id. An id lives in only one of the two maps, because
     * both register methods draw from the same counter.
     */
    private final Map<Integer, Channel> runtimeChannels = new ConcurrentHashMap<>();
    private final Map<Integer, Consumer<FullHttpResponse>> responseHandlers = new ConcurrentHashMap<>();
    private final ArtifactUploadManager uploadManager;
    private final AtomicInteger streamId;
    /**
     * Registered requests minus responses read, used only in log output; responses for unknown
     * streams also decrement it.
     */
    private final AtomicInteger concurrentRequests;

    CloudResponseHandler(ArtifactUploadManager uploadManager) {
        this.uploadManager = uploadManager;
        // IC HTTP/2 implementation always responds on a previously registered stream, starting from 3
        this.streamId = new AtomicInteger(3);
        this.concurrentRequests = new AtomicInteger(0);
    }

    // This method is called by IC channel when a new runtime request is received by Forwarder.
    // The Forwarder registers the incoming channel with a specific streamId. When IC responds to the specified streamId,
    // the forwarder redirects the response to the associated runtime's channel.
    void setRuntimeChannel(Channel runtimeChannel) {
        // getAndAdd returns the old value, so registrations get 3, 5, 7 and so on. HTTP/2 client
        // streams are numbered in the order they are created, so the mapping holds only if
        // registrations happen in the order the requests open streams on this channel.
        final int currentStreamId = streamId.getAndAdd(2);
        runtimeChannels.put(currentStreamId, runtimeChannel);
        int current = concurrentRequests.incrementAndGet();
        // Logs only when the count is a multiple of ten, such as at 10 or 20 requests in flight.
        if (logger.isDebugEnabled() && current % 10 == 0) {
            logger.debug("Register new incoming request to the cloud: runtimeChannelId={}, registeredStreamId={}, concurrentRequests={}",
                    runtimeChannel.id(), currentStreamId, current);
        }
    }

    void setResponseHandler(Consumer<FullHttpResponse> responseHandler) {
        // Shares the stream id counter with setRuntimeChannel, so a mix of both kinds of request
        // still gets consecutive odd ids.
        final int currentStreamId = streamId.getAndAdd(2);
        responseHandlers.put(currentStreamId, responseHandler);
        concurrentRequests.incrementAndGet();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        concurrentRequests.decrementAndGet();

        // The cast relies on the aggregator ahead of this handler producing a FullHttpResponse.
        FullHttpResponse response = (FullHttpResponse) msg;
        final String streamIdValue = response.headers() != null? response.headers().get(HttpConversionUtil.ExtensionHeaderNames.STREAM_ID.text()) : null;
        final Integer streamId = streamIdValue == null ? null : Integer.valueOf(streamIdValue);
        // A missing or unregistered stream id means no one is waiting, so the response is logged
        // and its buffer released here. If an id were in both maps, the runtime channel would win.
        if (streamId != null && (runtimeChannels.containsKey(streamId) || responseHandlers.containsKey(streamId))) {
            if (runtimeChannels.containsKey(streamId)) {
                forwardResponseToRuntime(streamId, ctx, response);
            } else {
                forwardResponseToHandler(streamId, ctx, response);
            }
        } else {
            logger.error("Received cloud response for unknown stream id: channelId={}, streamId={}, concurrentRequests={}, response={}",
                    ctx.channel().id(), streamId, concurrentRequests, HttpMessageUtils.toString(msg));
            ReferenceCountUtil.release(msg);
        }
    }

    private void forwardResponseToRuntime(Integer streamId, ChannelHandlerContext ctx, FullHttpResponse msg) {
        boolean release = true;
        try {
            // Removing the entry before forwarding means each stream is answered at most once.
            final Channel runtimeChannel = runtimeChannels.remove(streamId);
            logger.debug("Proxy cloud response back to the runtime: channelId={}, cloudChannelId={}, response={}",
                    runtimeChannel.id(), ctx.channel().id(), HttpMessageUtils.toString(msg));
            if (runtimeChannel.isActive()) {
                if (uploadManager.containsArtifactUploadUrl(msg)) {
                    // Upload-URL responses are rewritten in place. The first line becomes the URL
                    // built for this runtime and the second line is kept, so a body L1\nL2 becomes
                    // U\nL2, and Content-Length is set to the new byte count.
                    String[] content = msg.content().toString(StandardCharsets.UTF_8).split("\n");
                    String modifiedResponse = uploadManager.buildUploadUrlForRuntime(runtimeChannel, content[0]) + "\n" + content[1];
                    int bytes = msg.content().clear().writeCharSequence(modifiedResponse, StandardCharsets.UTF_8);
                    msg.headers().set(HttpHeaderNames.CONTENT_LENGTH, bytes);
                }

                runtimeChannel.writeAndFlush(msg).addListener(ForwarderUtils.readNextChunkListener());
                // Ownership of the buffer passes to the write, so the finally block must not
                // release it.
                release = false;
            } else {
                logger.warn("Runtime channel is not active, cloud response cannot be forwarded: channelId={}, " +
                        "cloudChannelId={}, concurrentRequests={}, unprocessedResponse={}",
                        runtimeChannel.id(), ctx.channel().id(), concurrentRequests, HttpMessageUtils.toString(msg));
            }
        } finally {
            if (release) {
                // If writeAndFlush is invoked, the message is released once it has been written.
                // Otherwise (response is invalid or socket is not active), the object must be released here
                ReferenceCountUtil.release(msg);
            }
        }
    }

    private void forwardResponseToHandler(Integer streamId, ChannelHandlerContext ctx, FullHttpResponse msg) {
        final Consumer<FullHttpResponse> responseHandler = responseHandlers.remove(streamId);
        logger.debug("Proxy cloud response back to the handler: cloudChannelId={}, response={}",
                ctx.channel().id(), HttpMessageUtils.toString(msg));

        // The callback takes ownership of the response and must release it.
        responseHandler.accept(msg);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        logger.info("Channel to IC has become inactive: channelId={}, concurrentRequests={}", ctx.channel().id(), concurrentRequests);
        // Waiting runtime channels are closed with 502, and registered callbacks are discarded
        // without being called.
        runtimeChannels.forEach((id, ch) -> {
            ForwarderUtils.closeChannelToRuntime(ch, HttpResponseStatus.BAD_GATEWAY,
                    "Channel to Azul Intelligence Cloud has become inactive");
        });
        clearContext();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ForwarderUtils.logException(logger, cause, "Exception when communicating with IC: channelId={}, concurrentRequests={}",
                ctx.channel().id(), concurrentRequests);
        // Unlike channelInactive, an error closes the runtime channels with 500 and the cause
        // message, and this handler then closes the cloud channel itself.
        runtimeChannels.forEach((id, ch) -> {
            ForwarderUtils.closeChannelToRuntime(ch, HttpResponseStatus.INTERNAL_SERVER_ERROR,
                    "Exception when proxying data to/from Azul Intelligence Cloud: " + cause.getMessage());
        });
        clearContext();
        ForwarderUtils.closeChannelToCloud(ctx.channel());
    }

    private void clearContext() {
        this.runtimeChannels.clear();
        this.responseHandlers.clear();
    }
}
