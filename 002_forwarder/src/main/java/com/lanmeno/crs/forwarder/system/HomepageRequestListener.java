/*
 * Claims GET requests for the root URI and appends an HttpObjectAggregator and a
 * HomepageRequestHandler to the pipeline to serve them.
 */
package com.lanmeno.crs.forwarder.system;

import com.lanmeno.crs.forwarder.SimpleRequestListener;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequest;

/**
 * A listener for homepage requests.
 */
public class HomepageRequestListener extends SimpleRequestListener {

    @Override
    protected <T extends ChannelHandler> Class<T>[] getSupportedHandlers() {
        //noinspection unchecked
        return new Class[] { HomepageRequestHandler.class, HttpObjectAggregator.class };
    }

    @Override
    protected boolean handleRequest(ChannelHandlerContext ctx, HttpRequest request) {
        if (isHomepageRequest(request)) {
            logger().debug("Received a homepage request: channelId={}", ctx.channel().id());
            // The aggregator is added first so the handler gets a whole request; returning true
            // marks the request as taken by this listener.
            ctx.pipeline()
                    .addLast(new HttpObjectAggregator(0))
                    .addLast(new HomepageRequestHandler());
            return true;
        }
        return false;
    }

    /**
     * Checks the raw URI: / and /?lang=en match, while /index.html or a POST to / do not.
     */
    private boolean isHomepageRequest(HttpRequest req) {
        // we ignore query parameters (uri.startsWith("/?"))
        return req.method() == HttpMethod.GET && (req.uri().equals("/") || req.uri().startsWith("/?"));
    }

}
