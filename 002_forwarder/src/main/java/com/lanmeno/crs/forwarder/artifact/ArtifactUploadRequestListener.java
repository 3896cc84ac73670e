/*
 * Claims runtime requests aimed at the forwarder's upload resource, appends a new
 * ArtifactUploadRequestHandler for them and returns true; any other request returns false and is
 * left untouched.
 */
package com.lanmeno.crs.forwarder.artifact;

import com.lanmeno.crs.forwarder.SimpleRequestListener;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpRequest;

import java.net.URI;

public class ArtifactUploadRequestListener extends SimpleRequestListener {

    private final ArtifactUploadManager uploadManager;

    public ArtifactUploadRequestListener(ArtifactUploadManager uploadManager) {
        this.uploadManager = uploadManager;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T extends ChannelHandler> Class<T>[] getSupportedHandlers() {
        // Reports the one handler type this listener installs.
        return new Class[] {ArtifactUploadRequestHandler.class};
    }

    @Override
    protected boolean handleRequest(ChannelHandlerContext ctx, HttpRequest request) {
        if (uploadManager.isArtifactUploadRequest(request)) {
            // Throws IllegalArgumentException when the embedded URL is malformed or names a host
            // other than the cloud host.
            URI uploadUrl = uploadManager.getArtifactUploadUri(request);
            logger().debug("Request will be forwarded to the upload URL: channelId={}, cloudHost={}",
                ctx.channel().id(), uploadUrl.getHost());
            // Adding it triggers handlerAdded, which opens or reuses the upload channel at once.
            ctx.pipeline().addLast(new ArtifactUploadRequestHandler(uploadManager, uploadUrl));
            return true;
        }
        return false;
    }
}
