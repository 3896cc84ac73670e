package com.lanmeno.crs.forwarder.cloud;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http2.Http2Connection;
import io.netty.handler.codec.http2.Http2Exception;
import io.netty.handler.codec.http2.Http2Settings;
import io.netty.handler.codec.http2.InboundHttp2ToHttpAdapter;

/**
 * Converts the cloud's HTTP/2 frames to HTTP/1.x messages. Only the first SETTINGS frame is passed
 * on: Http2ProtocolSettingsHandler waits for it and then leaves the pipeline, and a later one would
 * reach CloudResponseHandler, which takes every message for a FullHttpResponse.
 */
class CloudHttp2ToHttpAdapter extends InboundHttp2ToHttpAdapter {

    private boolean settingsPropagated;

    CloudHttp2ToHttpAdapter(Http2Connection connection, int maxContentLength, boolean validateHttpHeaders, boolean propagateSettings) {
        super(connection, maxContentLength, validateHttpHeaders, propagateSettings);
    }

    @Override
    public void onSettingsRead(ChannelHandlerContext ctx, Http2Settings settings) throws Http2Exception {
        if (!settingsPropagated) {
            settingsPropagated = true;
            super.onSettingsRead(ctx, settings);
        }
    }
}
