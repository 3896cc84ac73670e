/*
 * Sets up the client pipeline for each outbound upload connection: TLS built from one shared
 * client SslContext, trace logging, a handshake waiter, the HTTP client codec, chunked writes and
 * the handler that relays replies to the runtime. The handshake handler for the latest channel is
 * kept in a field, so the thread that connected can block on it as soon as connect returns.
 */
package com.lanmeno.crs.forwarder.artifact;

import com.lanmeno.crs.forwarder.ForwarderSession;
import com.lanmeno.crs.forwarder.ForwarderUtils;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;
import io.netty.handler.stream.ChunkedWriteHandler;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;

class ArtifactUploadInitializer extends ChannelInitializer<SocketChannel> {

    private static final Logger logger = ForwarderSession.LoggerFactory.getLogger(ArtifactUploadInitializer.class);

    private final String host;
    private final int port;
    /**
     * Built once per initializer with the JDK TLS provider and default client settings, and used
     * by every channel this initializer sets up.
     */
    private final SslContext sslContext;
    private SslHandshakeHandler sslHandshakeHandler;

    ArtifactUploadInitializer(String host, int port) {
        this.host = host;
        this.port = port;
        this.sslContext = createSSLContext();
    }

    private SslContext createSSLContext() {
        try {
            return SslContextBuilder.forClient()
                    .sslProvider(SslProvider.JDK)
                    .build();
        } catch (SSLException e) {
            ForwarderUtils.logException(logger, e, "An error occurred while building the SSL context: host={}, port={}", host, port);
            // A failed build aborts construction, so no initializer exists without a context.
            throw new IllegalStateException("An error occurred while building the SSL context", e);
        }
    }

    SslHandshakeHandler getSslHandshakeHandler() {
        return sslHandshakeHandler;
    }

    @Override
    public void initChannel(SocketChannel ch) {
        // Replaced on each call, so getSslHandshakeHandler returns only the handler of the most
        // recent channel.
        sslHandshakeHandler = new SslHandshakeHandler(ch.newPromise());
        ChannelPipeline pipeline = ch.pipeline();
        // The SslHandler comes first so every byte is encrypted and its handshake event reaches
        // the waiter after it. Outbound writes pass the ChunkedWriteHandler before the codec
        // encodes them.
        pipeline.addLast(sslContext.newHandler(ch.alloc(), host, port),
                new LoggingHandler(LogLevel.TRACE),
                sslHandshakeHandler,
                new HttpClientCodec(),
                new ChunkedWriteHandler(),
                new ArtifactUploadResponseHandler());
    }
}
