/*
 * Relays one runtime channel's upload request to the cloud over a separate TLS channel. The upload
 * channel is obtained when the handler is added to the pipeline, so it exists before any message
 * arrives. Each message, from the request head through its body chunks, is written to that
 * channel, and the response handler there is pointed back at this runtime channel. When the
 * runtime channel goes inactive or fails, the upload channel is closed.
 */
package com.lanmeno.crs.forwarder.artifact;

import com.lanmeno.crs.forwarder.ForwarderSession;
import com.lanmeno.crs.forwarder.ForwarderUtils;
import com.lanmeno.crs.forwarder.HttpMessageUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.util.ReferenceCountUtil;

import java.net.URI;

import org.slf4j.Logger;

class ArtifactUploadRequestHandler extends ChannelInboundHandlerAdapter {

    // An additional channel will be opened for accessing uploadUrl.
    private static final Logger logger = ForwarderSession.LoggerFactory.getLogger(ArtifactUploadRequestHandler.class);
    private final ArtifactUploadManager uploadManager;
    private final URI uploadUrl;
    /**
     * Set in handlerAdded; it may be a channel reused from an earlier upload on the same runtime
     * channel.
     */
    private Channel uploadChannel;

    ArtifactUploadRequestHandler(ArtifactUploadManager uploadManager, URI uploadUrl) {
        this.uploadManager = uploadManager;
        this.uploadUrl = uploadUrl;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        // Connecting to the specified host to upload the artifact data
        this.uploadChannel = uploadManager.getUploadChannel(ctx, uploadUrl.getHost());
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        boolean release = true;
        try {
            if (msg instanceof HttpRequest) {
                HttpRequest req = ((HttpRequest) msg);
                // Replacing the cloud host
                ForwarderUtils.replaceHost(req, uploadUrl.getHost());
                // Modifying the request URI
                req.setUri(uploadUrl.getRawQuery() == null ? uploadUrl.getRawPath() : uploadUrl.getRawPath() + '?' + uploadUrl.getRawQuery());
                logger.debug("Start artifact uploading to the cloud: channelId={}, cloudHost={}",
                    ctx.channel().id(), uploadUrl.getHost());
            }
            // Using the pre-established channel to upload the artifact data
            if (uploadChannel.isActive()) {
                // Repeated for every message, so the reply reaches this runtime channel even after
                // an earlier response detached it.
                uploadManager.setRuntimeChannel(uploadChannel, ctx.channel());
                uploadChannel.writeAndFlush(msg).addListener(ForwarderUtils.readNextChunkListener(ctx.channel()));
                // The write now owns msg, so it must not be released here.
                release = false;
            } else {
                logger.warn("Artifact upload channel is not active, upload is not possible: channelId={}, " +
                                "uploadChannelId={}, unprocessedMessage={}",
                        ctx.channel().id(), uploadChannel.id(), HttpMessageUtils.toString(msg));
            }
        } finally {
            if (release) {
                // A message that was not forwarded is released here, since nothing else will
                // release it.
                ReferenceCountUtil.release(msg);
            }
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // Null if handlerAdded never stored a channel.
        if (uploadChannel != null) {
            ForwarderUtils.closeChannelToCloud(uploadChannel);
        }
        logger.debug("The runtime channel for uploads artifacts has become inactive: channelId={}, cloudHost={}",
                ctx.channel().id(), uploadUrl.getHost());
    }


    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ForwarderUtils.logException(logger, cause, "An exception occurred while uploading the artifact: channelId={}",
                ctx.channel().id());
        if (uploadChannel != null) {
            ForwarderUtils.closeChannelToCloud(uploadChannel);
        }
        // Passes a 500 status and the cause's message to closeChannelToRuntime.
        ForwarderUtils.closeChannelToRuntime(ctx.channel(), HttpResponseStatus.INTERNAL_SERVER_ERROR,
                "Artifact uploading error: " + cause.getMessage());
    }
}
