/*
 * Routes artifact uploads from runtimes through the forwarder to the cloud host.
 * buildUploadUrlForRuntime rewrites a URL so it points at the forwarder, with the real URL carried
 * in the uploadURL query parameter. Requests in that form are recognized, unpacked by
 * getArtifactUploadUri and checked against cloudHost. Each runtime channel carries two attributes:
 * the forwarder host it reached, which storeForwarderHost sets and which must exist before a URL
 * is built, and its upload channel. getUploadChannel opens the upload channel lazily on one shared
 * worker group, which stop shuts down.
 */
package com.lanmeno.crs.forwarder.artifact;

import com.lanmeno.crs.forwarder.ForwarderConfig;
import com.lanmeno.crs.forwarder.ForwarderSession;
import com.lanmeno.crs.forwarder.ForwarderUtils;
import com.lanmeno.crs.forwarder.Stoppable;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.util.AttributeKey;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

public class ArtifactUploadManager implements Stoppable {

    private static final Logger logger = ForwarderSession.LoggerFactory.getLogger(ArtifactUploadManager.class);
    /**
     * Stored per runtime channel: the TLS connection for its uploads, reused while it is still
     * active.
     */
    private static final AttributeKey<Channel> ATTR_UPLOAD_CHANNEL = AttributeKey.newInstance("uploadChannel");
    private static final AttributeKey<String> ATTR_FORWARDER_HOST = AttributeKey.newInstance("forwarderHost");
    private static final String ARTIFACT_UPLOAD_VIA_FORWARDER_RESOURCE = "/forwarder/artifact/upload";
    private static final String ARTIFACT_UPLOAD_ORIGINAL_URL_PARAM = "uploadURL=";

    private final EventLoopGroup workerGroup = new NioEventLoopGroup();
    // The only host that uploads are forwarded to: the IC host.
    private final String cloudHost;

    public ArtifactUploadManager(String cloudHost) {
        this.cloudHost = cloudHost;
    }

    /**
     * Both markers only have to appear somewhere in the URI; their position is not checked here.
     */
    boolean isArtifactUploadRequest(HttpRequest req) {
        return req.uri() != null &&
                req.uri().contains(ARTIFACT_UPLOAD_VIA_FORWARDER_RESOURCE) &&
                req.uri().contains(ARTIFACT_UPLOAD_ORIGINAL_URL_PARAM);
    }

    URI getArtifactUploadUri(HttpRequest req) {
        if (isArtifactUploadRequest(req)) {
            String[] parts = req.uri().split(ARTIFACT_UPLOAD_ORIGINAL_URL_PARAM);
            if (parts.length == 2) {
                URI uploadUri = URI.create(ForwarderUtils.decode(parts[1]));
                // Only the configured cloud host passes, compared ignoring case; a URI with no
                // host yields null and fails.
                if (cloudHost.equalsIgnoreCase(uploadUri.getHost())) {
                    return uploadUri;
                }
            }
        }
        logger.error("An invalid URL was received to upload artifact data to the cloud: uri={}", req.uri());
        throw new IllegalArgumentException("An invalid URL was received to upload artifact data to the cloud");
    }

    public boolean containsArtifactUploadUrl(FullHttpResponse response) {
        ByteBuf payload = response.content();
        String httpsScheme = "https://";
        if (payload.resetReaderIndex().readableBytes() <= httpsScheme.length()) {
            return false;
        }
        CharSequence urlScheme = payload.readCharSequence(httpsScheme.length(), StandardCharsets.UTF_8);
        // Rewinds again so later readers see the whole body.
        payload.resetReaderIndex();
        return urlScheme.toString().equalsIgnoreCase(httpsScheme);
    }

    public void storeForwarderHost(Channel runtimeChannel, String forwarderHost) {
        runtimeChannel.attr(ATTR_FORWARDER_HOST).set(forwarderHost);
    }

    public String buildUploadUrlForRuntime(Channel runtimeChannel, String originalUploadUrl) {
        // storeForwarderHost must have run on this runtime channel first.
        if (!runtimeChannel.hasAttr(ATTR_FORWARDER_HOST)) {
            throw new RuntimeException(
                    "Forwarder host not defined, artifact cannot be uploaded");
        }
        String forwarderHost = runtimeChannel.attr(ATTR_FORWARDER_HOST).get();
        return String.format("https://%s%s?%s%s",
            forwarderHost, ARTIFACT_UPLOAD_VIA_FORWARDER_RESOURCE, ARTIFACT_UPLOAD_ORIGINAL_URL_PARAM,
            ForwarderUtils.encode(originalUploadUrl));
    }

    Channel getUploadChannel(ChannelHandlerContext ctx, String host) {
        if (ctx.channel().hasAttr(ATTR_UPLOAD_CHANNEL)) {
            Channel uploadChannel = ctx.channel().attr(ATTR_UPLOAD_CHANNEL).get();
            if (uploadChannel != null && uploadChannel.isActive()) {
                return uploadChannel;
            }
        }
        // Blocks the calling thread until the TCP connect and the TLS handshake wait both finish.
        Channel uploadChannel = connect(host);
        // Store the upload channel in the attribute
        ctx.channel().attr(ATTR_UPLOAD_CHANNEL).set(uploadChannel);
        return uploadChannel;
    }

    private Channel connect(String host) {
        final int sslPort = ForwarderConfig.getInteger("ssl.defaultPort");
        ArtifactUploadInitializer handler = new ArtifactUploadInitializer(host, sslPort);
        Bootstrap b = new Bootstrap();
        b.group(workerGroup);
        b.channel(NioSocketChannel.class);
        b.option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.SO_REUSEADDR, true)
                .option(ChannelOption.AUTO_READ, false);
        b.remoteAddress(host, sslPort);
        b.handler(handler);
        // The initializer runs when the channel registers, so the handshake handler exists once
        // connect returns.
        Channel channel = b.connect().syncUninterruptibly().channel();
        // Throws IllegalStateException if the handshake does not complete within the configured
        // milliseconds.
        handler.getSslHandshakeHandler().awaitHandshaking(ForwarderConfig.getLong("upload.handshake.msTimeout"));
        return channel;
    }

    void setRuntimeChannel(Channel uploadChannel, Channel runtimeChannel) {
        // Points the upload channel's response handler at the runtime channel that should receive
        // the reply.
        getResponseHandler(uploadChannel).setRuntimeChannel(runtimeChannel);
    }

    private ArtifactUploadResponseHandler getResponseHandler(Channel uploadChannel) {
        ArtifactUploadResponseHandler handler = uploadChannel.pipeline().get(ArtifactUploadResponseHandler.class);
        if (handler != null) return handler;
        throw new IllegalStateException("Artifact upload response handler not specified");
    }

    @Override
    public void stop() throws Exception {
        workerGroup.shutdownGracefully();
    }

}
