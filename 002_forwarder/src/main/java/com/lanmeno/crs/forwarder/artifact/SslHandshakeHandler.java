/*
 * Turns the TLS handshake into a promise that a connecting thread can wait on, with a timeout.
 */
package com.lanmeno.crs.forwarder.artifact;

import com.lanmeno.crs.forwarder.ForwarderUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.ssl.SslHandshakeCompletionEvent;

import java.util.concurrent.TimeUnit;

class SslHandshakeHandler extends ChannelInboundHandlerAdapter {

    /**
     * Completed only on a successful handshake. A failed handshake leaves it pending, so
     * awaitHandshaking ends in a timeout.
     */
    private final ChannelPromise handshakeComplete;

    SslHandshakeHandler(ChannelPromise connectionEstablished) {
        this.handshakeComplete = connectionEstablished;
    }

    void awaitHandshaking(long timeoutInMs) {
        if (!handshakeComplete.awaitUninterruptibly(timeoutInMs, TimeUnit.MILLISECONDS)) {
            throw new IllegalStateException("Handshake timed out");
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt == SslHandshakeCompletionEvent.SUCCESS) {
            handshakeComplete.setSuccess();
            // Removes itself once done so it takes no later events, and still passes this event
            // on.
            ctx.pipeline().remove(this);
        }
        super.userEventTriggered(ctx, evt);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The exception is not passed further; the channel is simply closed.
        ForwarderUtils.closeChannelToCloud(ctx.channel());
    }
}
