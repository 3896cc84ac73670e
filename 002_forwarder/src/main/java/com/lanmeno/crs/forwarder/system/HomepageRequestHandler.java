/*
 * Serves the in-memory home page as text/html to any request that reaches it, without reading the
 * request itself. The listener places it after an HttpObjectAggregator. The message is released
 * after the response is sent or on error, and errors close the channel with a 500.
 */
package com.lanmeno.crs.forwarder.system;

import com.lanmeno.crs.forwarder.ForwarderSession;
import com.lanmeno.crs.forwarder.ForwarderUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.ReferenceCountUtil;

import org.slf4j.Logger;

/**
 * The handler for homepage requests.
 */
class HomepageRequestHandler extends ChannelInboundHandlerAdapter {

    private static final Logger logger = ForwarderSession.LoggerFactory.getLogger(HomepageRequestHandler.class);

    /**
     * Shared by all handler instances and loaded when this class is first initialized, so a
     * missing page fails on that first use rather than on each request.
     */
    private static final HomepageProvider homepageProvider = new HomepageProvider();

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            // Wraps the shared page bytes for each response instead of reading the resource again.
            ByteBuf content = Unpooled.wrappedBuffer(homepageProvider.getHomepage());
            FullHttpResponse resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, content);
            resp.headers()
                    .set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.TEXT_HTML)
                    .set(HttpHeaderNames.CONTENT_LENGTH, content.readableBytes());
            ctx.writeAndFlush(resp)
                    .addListener(ForwarderUtils.readNextChunkListener());
        } finally {
            // Released in finally so the request buffer is freed even if the response cannot be
            // built.
            ReferenceCountUtil.release(msg);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ForwarderUtils.logException(logger, cause, "An exception occurred while processing the home page request: " +
                "channelId={}", ctx.channel().id());
        // Replies with 500 and the cause's message before closing the channel.
        ForwarderUtils.closeChannelToRuntime(ctx.channel(), HttpResponseStatus.INTERNAL_SERVER_ERROR,
                "Error processing home page request: " + cause.getMessage());
    }
}
