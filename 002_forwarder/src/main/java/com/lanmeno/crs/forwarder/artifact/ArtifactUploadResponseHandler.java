/*
 * Relays responses that arrive on an upload channel back to the runtime channel attached by the
 * request side. The attached runtime channel is the only state. It is set before each request
 * message is written and cleared when the last part of a response arrives, so a reused upload
 * channel does not send later data to an old runtime. If the upload channel closes or fails, the
 * attached runtime is closed with an error status.
 */
package com.lanmeno.crs.forwarder.artifact;

import com.lanmeno.crs.forwarder.ForwarderSession;
import com.lanmeno.crs.forwarder.ForwarderUtils;
import com.lanmeno.crs.forwarder.HttpMessageUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.ReferenceCountUtil;

import org.slf4j.Logger;

class ArtifactUploadResponseHandler extends ChannelInboundHandlerAdapter {

    private static final Logger logger = ForwarderSession.LoggerFactory.getLogger(ArtifactUploadResponseHandler.class);
    /**
     * Set from the request side and read on the upload channel; null between responses.
     */
    private Channel runtimeChannel;

    void setRuntimeChannel(Channel runtimeChannel) {
        this.runtimeChannel = runtimeChannel;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        boolean release = true;
        try {
            logger.debug("Artifact upload response received: response={}", HttpMessageUtils.toString(msg));
            if (runtimeChannel != null && runtimeChannel.isActive()) {
                // The write now owns msg; the listener is built for the upload channel.
                runtimeChannel.writeAndFlush(msg).addListener(ForwarderUtils.readNextChunkListener(ctx.channel()));
                release = false;
            } else {
                logger.warn("Runtime channel is not active, artifact upload response cannot be forwarded: " +
                                "channelId={}, uploadChannelId={}, unprocessedResponse={}",
                        runtimeChannel == null ? null : runtimeChannel.id(),
                        ctx.channel().id(), HttpMessageUtils.toString(msg));
            }
        } finally {
            if (release) {
                ReferenceCountUtil.release(msg);
            }
            // Cleared even when the response could not be forwarded; a FullHttpResponse also
            // counts as LastHttpContent.
            if (msg instanceof LastHttpContent) {
                // The response is complete, detach the runtime channel
                setRuntimeChannel(null);
            }
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        logger.debug("The artifact upload channel has become inactive: channelId={}", ctx.channel().id() );
        // Only a runtime still waiting on a response is closed, with status 502.
        if (runtimeChannel != null) {
            ForwarderUtils.closeChannelToRuntime(runtimeChannel, HttpResponseStatus.BAD_GATEWAY,
                    "The channel used for uploading artifacts to Azul Intelligence Cloud has become inactive");
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ForwarderUtils.logException(logger, cause, "An exception occurred while uploading the artifact: channelId={}", ctx.channel().id());
        if (runtimeChannel != null) {
            ForwarderUtils.closeChannelToRuntime(runtimeChannel,
                    HttpResponseStatus.INTERNAL_SERVER_ERROR, "Artifact uploading error: " + cause.getMessage());
        }
        // The upload channel is closed after the runtime has been told.
        ForwarderUtils.closeChannelToCloud(ctx.channel());
    }
}
