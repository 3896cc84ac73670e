/*
 * Picks out runtime requests whose path starts with /crs/ and sets up the channel to forward them
 * to the cloud. For such a request it appends three handlers to the pipeline in a fixed order: an
 * aggregator, the version stamp, and RuntimeToCloudRequestHandler. getSupportedHandlers names
 * exactly these three handler types. Requests that do not match leave the pipeline unchanged.
 */
package com.lanmeno.crs.forwarder.runtime;

import com.lanmeno.crs.forwarder.SimpleRequestListener;
import com.lanmeno.crs.forwarder.artifact.ArtifactUploadManager;
import com.lanmeno.crs.forwarder.cloud.CloudConnectionManager;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequest;

/**
 * Runtime-to-Cloud request listener.
 */
public class RuntimeToCloudRequestListener extends SimpleRequestListener {

    // Maximum size of an aggregated request forwarded to the cloud.
    private static final int MAX_CONTENT_LENGTH = 2 * 1024 * 1024; // 2Mb

    private final String accessKey;
    private final String forwarderId;
    private final CloudConnectionManager cloudManager;
    private final ArtifactUploadManager uploadManager;

    public RuntimeToCloudRequestListener(String accessKey, String forwarderId,
                                         CloudConnectionManager cloudManager, ArtifactUploadManager uploadManager) {
        this.accessKey = accessKey;
        this.forwarderId = forwarderId;
        this.cloudManager = cloudManager;
        this.uploadManager = uploadManager;
    }

    @Override
    protected <T extends ChannelHandler> Class<T>[] getSupportedHandlers() {
        return new Class[]{RuntimeToCloudRequestHandler.class, ForwarderVersionHandler.class,
                HttpObjectAggregator.class};
    }

    @Override
    protected boolean handleRequest(ChannelHandlerContext ctx, HttpRequest request) {
        if (isRequestToCloud(request)) {
            logger().debug("Request will be forwarded to the cloud: channelId={}", ctx.channel().id());

            // Order matters: the aggregator comes first so the later handlers each get one whole
            // request, up to 2 * 1024 * 1024 = 2,097,152 bytes of body; a larger request is
            // rejected by the aggregator instead of being forwarded.
            ctx.pipeline().addLast(new HttpObjectAggregator(MAX_CONTENT_LENGTH))
                    .addLast(new ForwarderVersionHandler())
                    .addLast(new RuntimeToCloudRequestHandler(accessKey, forwarderId, cloudManager, uploadManager));
            return true;
        }
        return false;
    }

    private boolean isRequestToCloud(HttpRequest req) {
        return req.uri().startsWith("/crs/");
    }
}
