package com.lanmeno.crs.forwarder;

import com.lanmeno.crs.forwarder.event.BaseEvent;
import com.lanmeno.crs.forwarder.event.HttpRequestHandlerLookupEvent;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.util.AttributeKey;

import org.slf4j.Logger;

/**
 * Extends `ChannelInboundHandlerAdapter` for simple implementations of request listeners.
 * Use it in case if you are going to add your listener to the connection handlers chain and
 * do not need to implement full bidi-directional handler.
 */
public abstract class SimpleRequestListener extends ChannelInboundHandlerAdapter {

    /**
     * One per-channel flag shared by all listeners in the pipeline; the router reads it after the
     * lookup event has passed through them.
     */
    private static final AttributeKey<Boolean> ATTR_HANDLER_FOUND = AttributeKey.newInstance("isHandlerFound");

    protected Logger logger() {
        // Looked up on every call, keyed by the concrete subclass.
        return ForwarderSession.LoggerFactory.getLogger(this.getClass());
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt == BaseEvent.NEW_INCOMING_HTTP_REQUEST) {
            // Handlers added for a previous request on this channel are removed before the new
            // request is routed.
            ForwarderUtils.resetContextPipeline(ctx, getSupportedHandlers());
            ctx.channel()
               .attr(ATTR_HANDLER_FOUND)
               .set(false);
        }

        if (evt instanceof HttpRequestHandlerLookupEvent) {
            HttpRequest req = ((HttpRequestHandlerLookupEvent) evt).getRequest();
            if (handleRequest(ctx, req)) {
                ctx.channel()
                   .attr(ATTR_HANDLER_FOUND)
                   .set(true);
                // A claimed request is not passed on to later listeners, so the first listener
                // returning true wins.
                return;
            }
        }

        // Unclaimed lookup events and all other events continue to the next handler.
        super.userEventTriggered(ctx, evt);
    }

    /**
     * Get all classes which relates to the context and should be reset at the beginning of a new HTTP request
     *
     * @return supported channel handler list
     */
    protected abstract <T extends ChannelHandler> Class<T>[] getSupportedHandlers();

    /**
     * Inject logic in order to handle the request and process it.
     *
     * @param ctx channel handler context.
     * @param req {@link HttpRequest} prepared to be processed.
     * @return whether request can be marked as "handled" by a particular listener and further request processing by
     * other listeners should be stopped.
     * This is necessary for multiplexing incoming requests between different handlers.
     */
    protected abstract boolean handleRequest(ChannelHandlerContext ctx, HttpRequest req);

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        ForwarderUtils.logException(logger(), cause, "An exception occurred while routing the request: channelId={}",
                ctx.channel().id());
        // Responds 500 and closes without passing the exception further down the pipeline.
        ForwarderUtils.closeChannelToRuntime(ctx.channel(), HttpResponseStatus.INTERNAL_SERVER_ERROR,
                "Request routing error: " + cause.getMessage());
    }

    static boolean isHandlerFound(ChannelHandlerContext ctx) {
        return ctx.channel().attr(ATTR_HANDLER_FOUND).get();
    }
}
