/*
 * Claims GET requests whose decoded path is /forwarder/health and adds the handlers that answer
 * them to the channel pipeline.
 */
package com.lanmeno.crs.forwarder.system;

import com.lanmeno.crs.forwarder.SimpleRequestListener;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;

/**
 * A listener for health check requests.
 */
public class HealthCheckRequestListener extends SimpleRequestListener {

    @Override
    protected <T extends ChannelHandler> Class<T>[] getSupportedHandlers() {
        //noinspection unchecked
        return new Class[] { HealthCheckRequestHandler.class, HttpObjectAggregator.class };
    }

    @Override
    protected boolean handleRequest(ChannelHandlerContext ctx, HttpRequest request) {
        if (isHealthCheckRequest(request)) {
            logger().debug("Received a health check request: channelId={}", ctx.channel().id());
            // The aggregator goes first so the handler after it receives one FullHttpRequest; its
            // limit of 0 allows no request body. Returning true marks the request as taken by this
            // listener.
            ctx.pipeline()
                    .addLast(new HttpObjectAggregator(0))
                    .addLast(new HealthCheckRequestHandler());
            return true;
        }
        return false;
    }

    private boolean isHealthCheckRequest(HttpRequest req) {
        if (req.method() != HttpMethod.GET) {
            return false;
        }
        try {
            QueryStringDecoder decoder = new QueryStringDecoder(req.uri());
            // Only the path is compared, so /forwarder/health?extended=true matches while
            // /forwarder/health/ does not; a URI that cannot be decoded counts as no match.
            return decoder.path().equals("/forwarder/health");
        } catch (Exception e) {
            logger().warn("Error decoding request URI: uri={}", req.uri(), e);
            return false;
        }
    }

}
