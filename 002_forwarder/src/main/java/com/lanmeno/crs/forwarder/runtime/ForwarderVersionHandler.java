/*
 * Adds a forwarder version header to each HTTP request passing through a Netty inbound pipeline,
 * then hands every message on unchanged. The static method can also be called directly on a
 * request outside the pipeline.
 */
package com.lanmeno.crs.forwarder.runtime;

import com.lanmeno.crs.forwarder.system.ForwarderVersionProvider;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.HttpRequest;

public class ForwarderVersionHandler extends ChannelInboundHandlerAdapter {

    // Specifies the Azul Forwarder version.
    private static final String HEADER_FORWARDER_VERSION = "x-forwarder-version";

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (msg instanceof HttpRequest) {
            addVersionHeader((HttpRequest) msg);
        }
        // Non-request messages, such as body chunks, are passed on untouched; without this call
        // the pipeline would stop here.
        ctx.fireChannelRead(msg);
    }

    public static void addVersionHeader(HttpRequest request) {
        if (request.headers() != null) {
            // add appends, so a request already carrying this header ends up with two values.
            request.headers().add(HEADER_FORWARDER_VERSION, ForwarderVersionProvider.getFullForwarderVersion());
        }
    }
}
