package com.lanmeno.crs.forwarder.cloud;

import com.lanmeno.crs.forwarder.ForwarderUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http2.Http2Settings;

import java.util.concurrent.TimeUnit;

/**
 * Completes a promise once the first HTTP/2 SETTINGS frame arrives from the server.
 */
class Http2ProtocolSettingsHandler extends SimpleChannelInboundHandler<Http2Settings> {

    private final ChannelPromise promise;

    Http2ProtocolSettingsHandler(ChannelPromise promise) {
        this.promise = promise;
    }

    /**
     * Blocks, ignoring interrupts, for up to the timeout; returns normally only if SETTINGS
     * arrived in time.
     */
    void awaitSettings(long timeoutInMs) {
        if (!promise.awaitUninterruptibly(timeoutInMs, TimeUnit.MILLISECONDS)) {
            throw new IllegalStateException("HTTP/2 Handshake timed out");
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Http2Settings msg) {
        // only the first server SETTINGS frame matters, so the handler removes itself afterwards
        promise.setSuccess();
        ctx.pipeline().remove(this);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Closes the channel without completing the promise, so a pending awaitSettings ends only
        // at its timeout.
        ForwarderUtils.closeChannelToCloud(ctx.channel());
    }
}
