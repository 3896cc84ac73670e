/*
 * Netty calls initChannel once for every accepted connection. Each call builds a new SslContext by
 * reloading the keystore from the settings' input stream, so a chain newly stored by
 * CertificateUtils.setCertificateChain is used by later connections without a restart. The
 * pipeline runs TLS first, then TRACE logging and the HTTP codec, then the request router and the
 * listeners. The listener handlers are new for each channel, while the cloud and upload managers
 * are shared by all channels.
 */
package com.lanmeno.crs.forwarder;

import com.lanmeno.crs.forwarder.artifact.ArtifactUploadManager;
import com.lanmeno.crs.forwarder.artifact.ArtifactUploadRequestListener;
import com.lanmeno.crs.forwarder.cloud.CloudConnectionManager;
import com.lanmeno.crs.forwarder.runtime.RuntimeToCloudRequestListener;
import com.lanmeno.crs.forwarder.runtime.ping.PingRequestListener;
import com.lanmeno.crs.forwarder.settings.ForwarderSettings;
import com.lanmeno.crs.forwarder.system.HealthCheckRequestListener;
import com.lanmeno.crs.forwarder.system.HomepageRequestListener;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLException;

/** Creates a newly configured {@link ChannelPipeline} for new accepted channels.
*/
class ForwarderInitializer extends ChannelInitializer<SocketChannel> {

    private final ForwarderSettings settings;
    private final String forwarderId;
    private final CloudConnectionManager cloudManager;
    private final ArtifactUploadManager uploadManager;
    private final Consumer<Throwable> routerExceptionListener;

    ForwarderInitializer(ForwarderSettings settings, String forwarderId, CloudConnectionManager cloudManager, ArtifactUploadManager uploadManager, Consumer<Throwable> routerExceptionListener) {
        this.settings = settings;
        this.forwarderId = forwarderId;
        this.cloudManager = cloudManager;
        this.uploadManager = uploadManager;
        this.routerExceptionListener = routerExceptionListener;
    }

    /**
     * Uses the JDK TLS provider and allows TLS 1.1 to 1.3. SSLException is wrapped as unchecked,
     * so a failure is thrown out of initChannel.
     */
    private SslContext createSSLContext() {
        try {
            return SslContextBuilder.forServer(loadCertificate())
                    .sslProvider(SslProvider.JDK)
                    .protocols("TLSv1.1", "TLSv1.2", "TLSv1.3")
                    .build();
        } catch (SSLException e) {
            throw new RuntimeException(e);
        }
    }

    private KeyManagerFactory loadCertificate() {
        try {
            String pwd = settings.getForwarderKeystorePwd();
            // The key password is taken to be the keystore password, matching how
            // CertificateUtils.setCertificateChain stores the key entry.
            KeyManagerFactory kmFactory = KeyManagerFactory.getInstance("NewSunX509");
            kmFactory.init(CertificateUtils.loadKeystore(settings::getForwarderKeystoreInputStream, pwd), pwd.toCharArray());
            return kmFactory;
        } catch (IOException | GeneralSecurityException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void initChannel(SocketChannel ch) {
        ChannelPipeline pipeline = ch.pipeline();

        // Order matters: the SSL handler must decrypt bytes before HttpServerCodec decodes them,
        // and the handlers after the codec receive decoded HTTP objects. Inbound events reach the
        // handlers in the order they are listed here.
        pipeline.addLast(createSSLContext().newHandler(ch.alloc()),
                new LoggingHandler(LogLevel.TRACE),
                new HttpServerCodec(),
                new RequestRouterHandler(routerExceptionListener),
                new PingRequestListener(),
                new HomepageRequestListener(),
                new HealthCheckRequestListener(),
                new ArtifactUploadRequestListener(uploadManager),
                new RuntimeToCloudRequestListener(settings.getForwarderAccessKey(), forwarderId, cloudManager, uploadManager)
        );
    }
}
