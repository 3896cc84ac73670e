/*
 * Answers a health check request with a JSON body built from the ForwarderMonitor state, in normal
 * or extended form depending on the query string. The listener places it after an
 * HttpObjectAggregator, so the message it reads is one whole FullHttpRequest. The request is
 * released whether or not the response is built, and any error closes the channel with a 500.
 */
package com.lanmeno.crs.forwarder.system;

import com.lanmeno.crs.forwarder.ForwarderSession;
import com.lanmeno.crs.forwarder.ForwarderUtils;
import com.lanmeno.crs.forwarder.system.state.ForwarderMonitor;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

/**
 * The handler for health check requests.
 */
class HealthCheckRequestHandler extends ChannelInboundHandlerAdapter {

    private static final Logger logger = ForwarderSession.LoggerFactory.getLogger(HealthCheckRequestHandler.class);

    private static final String QUERY_PARAM_EXTENDED = "extended";

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            // The cast relies on the aggregator placed ahead of this handler; any other message
            // type throws ClassCastException, which Netty passes to exceptionCaught.
            String statsJson =  ForwarderUtils.mapToJson(
                    ForwarderMonitor.getState(extendedStats((FullHttpRequest) msg)).toMap());
            logger.debug("Health check statistics: {}", statsJson);
            ByteBuf content = Unpooled.wrappedBuffer(statsJson.getBytes(StandardCharsets.UTF_8));
            FullHttpResponse resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, content);
            // Content-Length is the byte count of the UTF-8 buffer, not the string length, so
            // non-ASCII characters in the JSON are counted correctly.
            resp.headers()
                    .set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.APPLICATION_JSON)
                    .set(HttpHeaderNames.CONTENT_LENGTH, content.readableBytes());
            ctx.writeAndFlush(resp)
                    .addListener(ForwarderUtils.readNextChunkListener());
        } finally {
            // Released in finally so the aggregated request's buffer is freed even when building
            // or writing the response throws.
            ReferenceCountUtil.release(msg);
        }
    }

    /**
     * Only the first value of the extended parameter counts, read with Boolean.parseBoolean:
     * ?extended=TRUE gives true, while ?extended=yes or no parameter at all gives false.
     */
    private boolean extendedStats(FullHttpRequest request) {
        QueryStringDecoder decoder = new QueryStringDecoder(request.uri());
        boolean extended = false;
        if (decoder.parameters().containsKey(QUERY_PARAM_EXTENDED)) {
            extended = Boolean.parseBoolean(decoder.parameters().get(QUERY_PARAM_EXTENDED).get(0));
        }
        return extended;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ForwarderUtils.logException(logger, cause, "An exception occurred while processing health check request: " +
                "channelId={}", ctx.channel().id());
        // Replies with 500 and the cause's message, so the client sees why the health check
        // failed.
        ForwarderUtils.closeChannelToRuntime(ctx.channel(), HttpResponseStatus.INTERNAL_SERVER_ERROR,
                "Error processing health check request: " + cause.getMessage());
    }

}
