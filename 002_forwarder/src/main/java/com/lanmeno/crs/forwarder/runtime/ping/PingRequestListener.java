/*
 * Takes runtime requests whose method is OPTIONS or HEAD and answers them in the forwarder itself.
 * For each one it appends an aggregator and then PingRequestHandler to the channel's pipeline, and
 * getSupportedHandlers names these two handler types.
 */
package com.lanmeno.crs.forwarder.runtime.ping;

import com.lanmeno.crs.forwarder.SimpleRequestListener;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequest;

/**
 * Handles PING requests (OPTIONS or HEAD) sent by the runtime to the forwarder.
 */
public class PingRequestListener extends SimpleRequestListener {

    @Override
    protected <T extends ChannelHandler> Class<T>[] getSupportedHandlers() {
        return new Class[]{PingRequestHandler.class, HttpObjectAggregator.class};
    }

    @Override
    protected boolean handleRequest(ChannelHandlerContext ctx, HttpRequest request) {
        if (isPingRequest(request)) {
            logger().debug("Received a PING request from the runtime that will be processed by the forwarder: " +
                    "channelId={}, uri={}", ctx.channel().id(), request.uri());

            // A limit of 0 allows no body: a ping that declares content is rejected by the
            // aggregator, while a bodiless one becomes the FullHttpRequest the handler casts to.
            ctx.pipeline()
                    .addLast(new HttpObjectAggregator(0))
                    .addLast(new PingRequestHandler());

            return true;
        }
        return false;
    }

    private boolean isPingRequest(HttpRequest req) {
        // Only the method decides; the URI is ignored, so OPTIONS or HEAD on any path counts as a
        // ping.
        return HttpMethod.OPTIONS.equals(req.method()) || HttpMethod.HEAD.equals(req.method());
    }
}
