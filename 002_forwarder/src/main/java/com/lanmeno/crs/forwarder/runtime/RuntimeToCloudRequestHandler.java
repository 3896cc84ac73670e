package com.lanmeno.crs.forwarder.runtime;

import com.lanmeno.crs.forwarder.ForwarderSession;
import com.lanmeno.crs.forwarder.ForwarderUtils;
import com.lanmeno.crs.forwarder.HttpMessageUtils;
import com.lanmeno.crs.forwarder.artifact.ArtifactUploadManager;
import com.lanmeno.crs.forwarder.auth.AuthClient;
import com.lanmeno.crs.forwarder.cloud.CloudConnectionManager;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpScheme;
import io.netty.handler.codec.http2.HttpConversionUtil;
import io.netty.util.ReferenceCountUtil;

import org.slf4j.Logger;

/**
 * Runtime-to-Cloud handler that forwards requests to the cloud using a cloud connection.
 */
class RuntimeToCloudRequestHandler extends ChannelInboundHandlerAdapter {

    private static final Logger logger = ForwarderSession.LoggerFactory.getLogger(RuntimeToCloudRequestHandler.class);

    // Specifies the access key for the Azul Intelligence Cloud Service.
    private static final String HEADER_FORWARDER_ACCESS_KEY = "x-api-key";
    // Specifies the time when the request was forwarded to the Azul Intelligence Cloud Service.
    private static final String HEADER_FORWARDER_TIME = "x-forwarder-time";

    private static final String RESOURCE_RUNTIME_TOKEN = "/crs/auth/rt/token";

    private final String accessKey;
    private final String forwarderId;
    private final CloudConnectionManager cloudManager;
    private final ArtifactUploadManager uploadManager;

    public RuntimeToCloudRequestHandler(String accessKey, String forwarderId,
                                        CloudConnectionManager cloudManager, ArtifactUploadManager uploadManager) {
        this.accessKey = accessKey;
        this.forwarderId = forwarderId;
        this.cloudManager = cloudManager;
        this.uploadManager = uploadManager;
    }

    /**
     * Owns msg: it is either handed to the cloud channel's write or released in the finally block.
     * This also covers a failure partway through, such as the cast.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        boolean release = true;
        try {
            Channel runtimeChannel = ctx.channel();
            Channel cloudChannel = cloudManager.getCloudChannel();

            // Relies on the HttpObjectAggregator placed earlier in the pipeline, so msg is the
            // whole request and writing it forwards the body too.
            HttpRequest request = (HttpRequest) msg;
            // The host is rewritten to the cloud host, and the value replaceHost returns is stored
            // against the runtime channel.
            String forwarderHost = ForwarderUtils.replaceHost(request, cloudManager.getHost());
            uploadManager.storeForwarderHost(runtimeChannel, forwarderHost);

            // Token requests carry the forwarder access key
            if (request.uri().contains(RESOURCE_RUNTIME_TOKEN)) {
                request.headers().add(HEADER_FORWARDER_ACCESS_KEY, accessKey);
            }

            // Every forwarded request is marked as HTTPS and tagged with this forwarder's id and
            // the current time in milliseconds.
            request.headers()
                    .add(HttpConversionUtil.ExtensionHeaderNames.SCHEME.text(), HttpScheme.HTTPS)
                    .add(AuthClient.HEADER_FORWARDER_ID, forwarderId)
                    .add(HEADER_FORWARDER_TIME, ForwarderUtils.currentTimeMillis());

            logger.debug("Proxy runtime request to the cloud: channelId={}, cloudChannelId={}, request={}",
                    runtimeChannel.id(), cloudChannel.id(), HttpMessageUtils.toString(request));

            if (cloudChannel.isActive()) {
                // The pairing is recorded before the write, so it is already in place when the
                // cloud channel sees any reply. Both run on the cloud channel's event loop, so
                // registrations keep the order in which the stream ids are given.
                cloudChannel.eventLoop().execute(() -> {
                    cloudManager.setRuntimeChannel(cloudChannel, runtimeChannel);
                    cloudChannel.writeAndFlush(msg).addListener(ForwarderUtils.readNextChunkListener(runtimeChannel));
                });
                // The write now owns msg, so it must not be released here as well.
                release = false;
            } else {
                // With an inactive cloud channel the request is logged and released, and the
                // runtime is answered with a bad gateway.
                logger.warn("Cloud channel is not active, runtime request cannot be processed: " +
                                "channelId={}, cloudChannelId={}, unprocessedMessage={}",
                        runtimeChannel.id(), cloudChannel.id(), HttpMessageUtils.toString(msg));
                ForwarderUtils.closeChannelToRuntime(runtimeChannel, HttpResponseStatus.BAD_GATEWAY,
                        "The channel to the cloud is not active");
            }
        } finally {
            if (release) {
                ReferenceCountUtil.release(msg);
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Any failure in this handler closes the runtime channel with a 500 that carries the cause
        // message.
        ForwarderUtils.logException(logger, cause, "An exception occurred while forwarding the request " +
                "from runtime to cloud: channelId={}", ctx.channel().id());
        ForwarderUtils.closeChannelToRuntime(ctx.channel(), HttpResponseStatus.INTERNAL_SERVER_ERROR,
                "Error proxying runtime request to Azul Intelligence Cloud: " + cause.getMessage());
    }
}
