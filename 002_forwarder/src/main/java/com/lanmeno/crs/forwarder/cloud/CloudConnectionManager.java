/*
 * Keeps a fixed-size pool of HTTP/2 connections to one cloud host, opened on first use, and hands
 * them out round-robin. Each pool slot is a CloudChannelProvider that reconnects under a lock when
 * its channel is missing or inactive. A reconnect blocks until both the TCP connect completes and
 * the server's first HTTP/2 SETTINGS arrives. Callers take a channel from getCloudChannel, then
 * register a runtime channel or a response callback on it, which reserves the next stream id in
 * that channel's CloudResponseHandler. stop closes the opened connections, blocks further
 * reconnects and shuts down the shared event loop group.
 */
package com.lanmeno.crs.forwarder.cloud;

import com.lanmeno.crs.forwarder.ForwarderConfig;
import com.lanmeno.crs.forwarder.ForwarderSession;
import com.lanmeno.crs.forwarder.Stoppable;
import com.lanmeno.crs.forwarder.artifact.ArtifactUploadManager;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.FullHttpResponse;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;

public class CloudConnectionManager implements Stoppable {

    private final Logger logger = ForwarderSession.LoggerFactory.getLogger(CloudResponseHandler.class);

    private final String host;
    private final Integer port;

    private final EventLoopGroup workerGroup;

    private final ArtifactUploadManager uploadManager;

    private final AtomicInteger channelIndex;
    /**
     * Pool slots keyed by index 0 to channelPoolSize-1, created on first use.
     */
    private final Map<Integer, CloudChannelProvider> cloudChannels;

    private final int channelPoolSize;

    private final int maxResponseContentLength;

    public CloudConnectionManager(String host, Integer port, Integer connectionPoolSize, Integer maxResponseContentLength,
                                  ArtifactUploadManager uploadManager) {
        this.host = Objects.requireNonNull(host, "host");
        this.port = Objects.requireNonNull(port, "port");

        this.workerGroup = new NioEventLoopGroup();

        this.uploadManager = Objects.requireNonNull(uploadManager, "uploadManager");
        this.channelIndex = new AtomicInteger(0);
        this.cloudChannels = new ConcurrentHashMap<>();

        // Null or non-positive arguments fall back to config, so passing 0 for both uses
        // cloud.connection.poolSize and cloud.response.maxContentLength.
        this.channelPoolSize = connectionPoolSize != null && connectionPoolSize > 0 ?
                connectionPoolSize : ForwarderConfig.getInteger("cloud.connection.poolSize");
        logger.debug("Connection pool size to the cloud - {}", this.channelPoolSize);

        this.maxResponseContentLength = maxResponseContentLength != null && maxResponseContentLength > 0 ?
                maxResponseContentLength: ForwarderConfig.getInteger("cloud.response.maxContentLength");
        logger.debug("Maximum allowed cloud response content length - {} bytes", this.maxResponseContentLength);
    }

    public String getHost() {
        return host;
    }

    public Channel getCloudChannel() {
        // Round-robin: with a pool of 3, successive calls use slots 0, 1, 2, 0 and so on, and the
        // atomic update keeps that sequence intact across threads. A pool size of 1 always yields
        // slot 0.
        final int lastIndex = channelPoolSize - 1;
        final int index = channelIndex.getAndUpdate(it -> it == lastIndex ? 0 : it + 1);
        return cloudChannels.computeIfAbsent(index, key -> new CloudChannelProvider()).get();
    }

    /**
     * Owns one pooled connection. Reads take the volatile field without locking; only reconnect
     * and stop take the lock, so at most one thread reconnects a slot at a time.
     */
    private class CloudChannelProvider implements Supplier<Channel>, Stoppable {

        private final Lock lock = new ReentrantLock();
        private volatile Channel channel;
        private volatile boolean stopped = false;

        @Override
        public Channel get() {
            Channel cloudChannel = channel;
            if (cloudChannel != null && cloudChannel.isActive()) {
                return cloudChannel;
            }

            // Double-checked: another thread may have reconnected while this one waited for the
            // lock, so the channel is read again before it is replaced.
            lock.lock();
            try {
                if (stopped) {
                    throw new RuntimeException("A new connection cannot be established, because the forwarder termination process is running");
                }
                cloudChannel = channel;
                if (cloudChannel == null || !cloudChannel.isActive()) {
                    // Closes the stale channel and waits for the close before opening its
                    // replacement.
                    disconnect();
                    cloudChannel = connect();
                    channel = cloudChannel;
                }
            } finally {
                lock.unlock();
            }

            return cloudChannel;
        }

        private Channel connect() {
            // Each connection gets its own initializer, which also builds a new SSL context and
            // reloads the truststore.
            CloudConnectionInitializer handler = new CloudConnectionInitializer(host, port, maxResponseContentLength, uploadManager);
            Bootstrap b = new Bootstrap();
            b
                .group(workerGroup)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.SO_REUSEADDR, true)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.AUTO_READ, false)
                .remoteAddress(host, port)
                .handler(handler);

            // Blocks the caller until the TCP connect completes, then until the first SETTINGS
            // frame arrives or cloud.handshake.msTimeout elapses. Either failure throws out of
            // get() with the lock released.
            Channel channel = b.connect().syncUninterruptibly().channel();
            handler.getSettingsHandler().awaitSettings(ForwarderConfig.getLong("cloud.handshake.msTimeout"));
            return channel;
        }

        private void disconnect() {
            Channel cloudChannel = channel;
            if (cloudChannel != null) {
                cloudChannel.close().syncUninterruptibly();
            }
        }

        @Override
        public void stop() {
            lock.lock();
            try {
                // Setting the flag under the lock means a get() that is already reconnecting
                // finishes first, and every later get() throws instead of reopening.
                stopped = true;
                disconnect();
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Both registration methods need CloudResponseHandler in the channel's pipeline, which is
     * there only after ALPN chose h2. They must be called in the same order the requests are
     * written.
     */
    public void setRuntimeChannel(Channel cloudChannel, Channel runtimeChannel) {
        getResponseHandler(cloudChannel).setRuntimeChannel(runtimeChannel);
    }

    public void setResponseHandler(Channel cloudChannel, Consumer<FullHttpResponse> responseHandler) {
        getResponseHandler(cloudChannel).setResponseHandler(responseHandler);
    }

    private CloudResponseHandler getResponseHandler(Channel cloudChannel) {
        CloudResponseHandler handler = cloudChannel.pipeline().get(CloudResponseHandler.class);
        if (handler != null) {
            return handler;
        }
        throw new IllegalStateException("Cloud response handler not specified");
    }

    @Override
    public void stop() throws Exception {
        // Only slots created so far are stopped; the event loop group is then shut down without
        // waiting for it.
        cloudChannels.values().forEach(CloudChannelProvider::stop);
        workerGroup.shutdownGracefully();
    }
}
