/*
 * Answers each PING request from the runtime inside the forwarder with an empty 200 OK and never
 * passes it further down the pipeline. It runs after the HttpObjectAggregator that
 * PingRequestListener adds first, which is why channelRead can cast the message to
 * FullHttpRequest. On an exception it logs the failure and closes the runtime channel with a 500
 * status and the exception message.
 */
package com.lanmeno.crs.forwarder.runtime.ping;

import com.lanmeno.crs.forwarder.ForwarderSession;
import com.lanmeno.crs.forwarder.ForwarderUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.ReferenceCountUtil;

import org.slf4j.Logger;

/**
 * Request handler that sends empty PING responses to the runtime.
 */
class PingRequestHandler extends ChannelInboundHandlerAdapter {

    private static final Logger logger = ForwarderSession.LoggerFactory.getLogger(PingRequestHandler.class);

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            HttpResponse resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
            // A zero Content-Length tells the runtime the empty body has ended without the
            // connection having to close.
            resp.headers().set(HttpHeaderNames.CONTENT_LENGTH, 0);
            // Keep-alive is echoed only when the request allows it: for HTTP/1.1 unless it says
            // Connection: close, and for HTTP/1.0 only with an explicit keep-alive.
            if (HttpUtil.isKeepAlive((FullHttpRequest) msg)) {
                resp.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
            }
            ctx.writeAndFlush(resp).addListener(ForwarderUtils.readNextChunkListener());
        } finally {
            // The request is released on every path, even when the cast or the write throws,
            // because nothing after this handler receives it.
            ReferenceCountUtil.release(msg);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ForwarderUtils.logException(logger, cause, "An exception occurred while processing PING request " +
                "from the runtime: channelId={}", ctx.channel().id());
        ForwarderUtils.closeChannelToRuntime(ctx.channel(), HttpResponseStatus.INTERNAL_SERVER_ERROR,
                "Error processing PING request: " + cause.getMessage());
    }
}
