package com.lanmeno.crs.forwarder;

import com.lanmeno.crs.forwarder.event.BaseEvent;
import com.lanmeno.crs.forwarder.event.HttpRequestHandlerLookupEvent;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.util.ReferenceCountUtil;

import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * Inspects each incoming HTTP request and propagates it to the listeners.
 * The listeners should know how to handle supported requests and notify the node about it through the context.
 * Each listener should decide whether to process the message further and call `fireChannelRead` in order
 * to pass it to the next handler in the chain.
 * In case if no listener have processed the request, it returns 404.
 */
class RequestRouterHandler extends ChannelInboundHandlerAdapter {

    private static final Logger logger = ForwarderSession.LoggerFactory.getLogger(RequestRouterHandler.class);

    private final Consumer<Throwable> routerExceptionListener;

    RequestRouterHandler(Consumer<Throwable> routerExceptionListener) {
        this.routerExceptionListener = routerExceptionListener;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // Requests the first read explicitly; with auto-read off, no data would arrive otherwise.
        ctx.read();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof HttpRequest) {
            ForwarderSession.addSessionHeader((HttpRequest) msg);
            // The reset event goes first so every listener clears its handlers and the found flag
            // before the lookup event asks them to claim the request.
            ctx.fireUserEventTriggered(BaseEvent.NEW_INCOMING_HTTP_REQUEST)
                    .fireUserEventTriggered(new HttpRequestHandlerLookupEvent((HttpRequest) msg));
            if (!SimpleRequestListener.isHandlerFound(ctx)) {
                try {
                    sendNotFoundResponse(ctx);
                } finally {
                    // The request is not forwarded on this path, so its reference is released here
                    // even if sending the 404 fails.
                    ReferenceCountUtil.release(msg);
                }
                return;
            }
        }
        // Non-request messages such as body chunks pass through without routing.
        ctx.fireChannelRead(msg);
    }

    private void sendNotFoundResponse(ChannelHandlerContext ctx) {
        ForwarderUtils.closeChannelToRuntime(ctx.channel(), HttpResponseStatus.NOT_FOUND, "Not Found");
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ForwarderUtils.logException(logger, cause, "An exception occurred while routing the request: channelId={}", ctx.channel().id());
        ForwarderUtils.closeChannelToRuntime(ctx.channel(), HttpResponseStatus.INTERNAL_SERVER_ERROR,
                "Request routing error: " + cause.getMessage());
        // The listener is notified only after the 500 response and close have been attempted.
        routerExceptionListener.accept(cause);
    }
}
