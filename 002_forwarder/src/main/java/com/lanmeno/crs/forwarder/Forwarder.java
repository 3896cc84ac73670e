/*
 * Builds the forwarder's shared services once in the constructor: an upload manager, a pooled
 * cloud connection to the IC host, an auth manager and a periodic state monitor. start()
 * authorizes once. On success it binds a Netty server on the forwarder port and gives every
 * accepted connection a pipeline from ForwarderInitializer, built with the authorized forwarder id
 * and the shared managers. start() blocks until the server channel closes. stop() is meant to run
 * after that, from the runner's shutdown hook, and shuts down the event loops and each service.
 */
package com.lanmeno.crs.forwarder;

import com.lanmeno.crs.forwarder.artifact.ArtifactUploadManager;
import com.lanmeno.crs.forwarder.auth.AuthResult;
import com.lanmeno.crs.forwarder.auth.ForwarderAuthManager;
import com.lanmeno.crs.forwarder.cloud.CloudConnectionManager;
import com.lanmeno.crs.forwarder.settings.ForwarderSettings;
import com.lanmeno.crs.forwarder.system.state.PeriodicForwarderStateMonitor;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.net.SocketException;

import org.slf4j.Logger;

/**
 * Forwarder server which accepts runtime connections and forwards them to the IC host.
 */
public final class Forwarder implements Stoppable {

    /**
     * Getting the logger through ForwarderSession.LoggerFactory also puts the current session id
     * into the MDC of the thread that loads this class.
     */
    private static final Logger logger = ForwarderSession.LoggerFactory.getLogger(Forwarder.class);

    private final EventLoopGroup bossGroup;
    private final EventLoopGroup workerGroup;
    private final ArtifactUploadManager uploadManager;
    private final CloudConnectionManager cloudManager;
    private final ForwarderAuthManager authManager;
    private final ForwarderSettings settings;
    private final PeriodicForwarderStateMonitor periodicStateMonitor;

    public Forwarder(ForwarderSettings settings) {
        // One boss thread accepts connections; the worker group, with its default thread count,
        // handles I/O for the accepted channels.
        this.bossGroup = new NioEventLoopGroup(1);
        this.workerGroup = new NioEventLoopGroup();
        this.settings = settings;

        uploadManager = new ArtifactUploadManager(settings.getIcHost());
        // The same uploadManager instance is given to the cloud manager and, through
        // ForwarderInitializer, to the handlers of every channel.
        cloudManager = new CloudConnectionManager(settings.getIcHost(),
                                                  settings.getIcPort(),
                                                  settings.getCloudConnectionPoolSize(),
                                                  settings.getCloudResponseMaxContentLength(),
                                                  uploadManager);
        authManager = new ForwarderAuthManager(settings, cloudManager);
        periodicStateMonitor = new PeriodicForwarderStateMonitor(settings);
    }

    /**
     * @return 'true' if the forwarder successfully started and stopped by close of the forwarder server socket
     *          or 'false' if it failed to authorize
     */
    public boolean start() throws InterruptedException {
        // Any auth result other than SUCCESS returns false without binding. So does SUCCESS when
        // no forwarder id is present. Only UNAUTHORIZED logs the settings hint.
        AuthResult authResult = authManager.authorize();
        if (authResult != AuthResult.SUCCESS || !authManager.getForwarderId().isPresent()) {
            if (authResult == AuthResult.UNAUTHORIZED) {
                logger.warn("Please double-check your forwarder settings: IC Host URL, Forwarder Access Key, Forwarder Domain Names");
            }
            return false;
        } else {
            logger.info("Start forwarding *:{} to {}:{}",
                    settings.getForwarderPort(), settings.getIcHost(), settings.getIcPort());
            try {
                ServerBootstrap b = new ServerBootstrap();
                // The server-channel handler logs accept events at TRACE. AUTO_READ false means
                // accepted channels read nothing until a handler in their pipeline asks for a
                // read. bind().sync() rethrows a bind failure here.
                Channel channel = b.group(bossGroup, workerGroup)
                        .channel(NioServerSocketChannel.class)
                        .handler(new LoggingHandler(LogLevel.TRACE))
                        .childHandler(new ForwarderInitializer(settings, authManager.getForwarderId().get(), cloudManager, uploadManager, authManager.getRouterExceptionListener()))
                        .childOption(ChannelOption.AUTO_READ, false)
                        .bind(settings.getForwarderPort()).sync().channel();

                // Blocks the calling thread until the server channel closes, then reports success.
                channel.closeFuture().sync();
                return true;
            } catch (Exception e) {
                // Bind errors get the port context added to the message; other exceptions pass
                // through unchanged.
                if (e instanceof SocketException) {
                    throw new RuntimeException("Attempt to bind socket to local address and port, " + e.getMessage(), e);
                }
                throw e;
            }
        }

    }

    @Override
    public void stop() throws Exception {
        // The futures from shutdownGracefully are not awaited, so stop() goes on at once. The
        // services stop in the order listed, and an exception from any of them skips those after
        // it.
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
        cloudManager.stop();
        uploadManager.stop();
        authManager.stop();
        periodicStateMonitor.stop();
    }
}
