/*
 * Builds the Netty pipeline for one TLS connection to the cloud endpoint, and that connection must
 * agree on HTTP/2 through ALPN. The constructor creates an SSL context whose trust manager accepts
 * a server chain in two cases: the JDK default trust store validates it and its leaf CN is under
 * the configured trusted domain, or the default check fails and the classpath truststore validates
 * it. initChannel installs TLS, logging and a negotiation handler. Only once h2 is agreed does
 * that handler append the HTTP/2 codec, the SETTINGS waiter, an aggregator and the response
 * handler. getSettingsHandler exposes the SETTINGS waiter so the caller can block until the
 * handshake completes.
 */
package com.lanmeno.crs.forwarder.cloud;

import com.lanmeno.crs.forwarder.CertificateUtils;
import com.lanmeno.crs.forwarder.ForwarderConfig;
import com.lanmeno.crs.forwarder.ForwarderSession;
import com.lanmeno.crs.forwarder.ForwarderUtils;
import com.lanmeno.crs.forwarder.artifact.ArtifactUploadManager;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http2.DefaultHttp2Connection;
import io.netty.handler.codec.http2.DelegatingDecompressorFrameListener;
import io.netty.handler.codec.http2.Http2Connection;
import io.netty.handler.codec.http2.Http2FrameLogger;
import io.netty.handler.codec.http2.Http2SecurityUtil;
import io.netty.handler.codec.http2.HttpToHttp2ConnectionHandler;
import io.netty.handler.codec.http2.HttpToHttp2ConnectionHandlerBuilder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.ApplicationProtocolConfig;
import io.netty.handler.ssl.ApplicationProtocolNames;
import io.netty.handler.ssl.ApplicationProtocolNegotiationHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;
import io.netty.handler.ssl.SupportedCipherSuiteFilter;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.slf4j.Logger;

/**
 * One instance is built for each connection attempt, and initChannel is expected to run once for
 * it, because each call overwrites settingsHandler.
 */
class CloudConnectionInitializer extends ChannelInitializer<SocketChannel> {

    private static final Logger logger = ForwarderSession.LoggerFactory.getLogger(CloudConnectionInitializer.class);

    private final String host;
    private final int port;
    private final int maxResponseContentLength;
    private final SslContext sslContext;
    private final ArtifactUploadManager uploadManager;

    /**
     * Assigned in initChannel, which Netty runs when the channel registers, before the connect
     * completes; it is null until then.
     */
    private Http2ProtocolSettingsHandler settingsHandler;

    CloudConnectionInitializer(String host, int port, int maxResponseContentLength, ArtifactUploadManager uploadManager) {
        this.host = host;
        this.port = port;
        this.maxResponseContentLength = maxResponseContentLength;
        this.uploadManager = uploadManager;
        // The SSL context, and with it the truststore load, is built here, so a bad truststore or
        // config fails the constructor with an unchecked exception rather than failing the later
        // connect.
        this.sslContext = createSSLContext();
    }

    private SslContext createSSLContext() {
        try {
            // Limits ciphers to the HTTP/2 list filtered by what the JDK provider supports, offers
            // only h2 in ALPN, and ends the handshake with a fatal alert if the protocol selection
            // fails.
            return SslContextBuilder.forClient()
                    .sslProvider(SslProvider.JDK)
                    .ciphers(Http2SecurityUtil.CIPHERS, SupportedCipherSuiteFilter.INSTANCE)
                    .trustManager(customTrustManager())
                    .applicationProtocolConfig(
                            new ApplicationProtocolConfig(ApplicationProtocolConfig.Protocol.ALPN,
                                    ApplicationProtocolConfig.SelectorFailureBehavior.FATAL_ALERT,
                                    ApplicationProtocolConfig.SelectedListenerFailureBehavior.FATAL_ALERT,
                                    ApplicationProtocolNames.HTTP_2))
                    .build();
        } catch (SSLException e) {
            ForwarderUtils.logException(logger, e,"An error occurred while building the SSL context: host={}, port={}", host, port);
            throw new IllegalStateException("An error occurred while building the SSL context", e);
        }
    }

    /**
     * Combines two JDK trust managers into one: the default trust store and the truststore loaded
     * from the classpath resource named by forwarder.truststore.path. Any IO or security failure
     * while loading is rethrown unchecked.
     */
    private X509TrustManager customTrustManager() {
        try {
            String truststorePath = ForwarderConfig.getString("forwarder.truststore.path");
            String truststorePwd = ForwarderConfig.getString("forwarder.truststore.password");

            // A null KeyStore makes the factory fall back to the JDK default trust store.
            X509TrustManager publiclyTrusted = getX509TrustManager(null);
            X509TrustManager selfTrusted = getX509TrustManager(CertificateUtils.loadKeystore(() -> getClass().getResourceAsStream(truststorePath), truststorePwd));

            int publicIssuers = publiclyTrusted.getAcceptedIssuers().length;
            int selfIssuers = selfTrusted.getAcceptedIssuers().length;
            // Accepted issuers are the default store's CAs followed by the custom store's, so 140
            // and 2 issuers give a 142-entry array with the custom ones at indexes 140 and 141.
            X509Certificate[] allIssuers = new X509Certificate[publicIssuers + selfIssuers];
            System.arraycopy(publiclyTrusted.getAcceptedIssuers(), 0, allIssuers, 0, publicIssuers);
            System.arraycopy(selfTrusted.getAcceptedIssuers(), 0, allIssuers, publicIssuers, selfIssuers);

            return new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // This manager only serves a TLS client, so client certificate checks are
                    // refused outright.
                    throw new CertificateException("Unsupported operation");
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // The flag separates two failure sources. While it is true, an exception came
                    // from the default-store check and triggers the custom-store fallback. Once it
                    // is false, an exception came from the CN check and is rethrown with no
                    // fallback.
                    boolean useSelfCheckOnError = true;
                    try {
                        publiclyTrusted.checkServerTrusted(chain, authType);
                        useSelfCheckOnError = false;

                        // Only the first CN of the leaf certificate is checked. The match ignores
                        // case and needs a dot before the domain, so with a configured domain D, a
                        // CN of api.D passes while D itself or apiD fails.
                        X509Certificate icCert = chain[0];
                        X500Name x500name = new JcaX509CertificateHolder(icCert).getSubject();
                        RDN cn = x500name.getRDNs(BCStyle.CN)[0];
                        String commonName = IETFUtils.valueToString(cn.getFirst().getValue());

                        String trustedDomain = ForwarderConfig.getString("forwarder.trustedDomain").toLowerCase();
                        if (!commonName.toLowerCase().endsWith("." + trustedDomain)) {
                            throw new CertificateException("Certificate validation error: CN=" + commonName);
                        }
                    } catch (CertificateException e) {
                        if (!useSelfCheckOnError) {
                            throw e;
                        }
                        // A chain the default store rejects is accepted only if the custom
                        // truststore validates it; no CN check applies on this path.
                        selfTrusted.checkServerTrusted(chain, authType);
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return allIssuers;
                }
            };
        } catch (IOException | GeneralSecurityException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns the first X509 trust manager that the default-algorithm factory produces for the
     * given store, and throws NoSuchAlgorithmException if there is none.
     */
    private X509TrustManager getX509TrustManager(KeyStore ks) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmFactory.init(ks);
        for (TrustManager tm : tmFactory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new NoSuchAlgorithmException();
    }

    @Override
    public void initChannel(SocketChannel ch) throws Exception {
        // Each channel gets a fresh promise; it completes when the first HTTP/2 SETTINGS frame
        // arrives, and the connection manager waits on it.
        settingsHandler = new Http2ProtocolSettingsHandler(ch.newPromise());

        ChannelPipeline pipeline = ch.pipeline();

        // The negotiation handler goes last, so the protocol handlers it adds after the TLS
        // handshake come after the TLS and logging handlers.
        pipeline
                .addLast(this.sslContext.newHandler(ch.alloc(), this.host, this.port))
                .addLast(new LoggingHandler(LogLevel.TRACE))
                .addLast(createAPNHandler());
    }

    Http2ProtocolSettingsHandler getSettingsHandler() {
        return settingsHandler;
    }

    private ApplicationProtocolNegotiationHandler createAPNHandler() {
        // The HTTP/2 connection and codec are built here for each channel but join the pipeline
        // only if ALPN selects h2.
        final Http2FrameLogger frameLogger = new Http2FrameLogger(LogLevel.TRACE, getClass());

        // false marks this as the client side of the HTTP/2 connection.
        Http2Connection connection = new DefaultHttp2Connection(false);
        HttpToHttp2ConnectionHandler connectionHandler =
                new HttpToHttp2ConnectionHandlerBuilder()
                        .frameListener(new DelegatingDecompressorFrameListener(connection,
                                new CloudHttp2ToHttpAdapter(connection, maxResponseContentLength, true, true)))
                        .frameLogger(frameLogger)
                        .connection(connection)
                        .build();

        // Passing HTTP_2 as the fallback means a handshake that completes without an ALPN choice
        // is also handled as h2.
        return new ApplicationProtocolNegotiationHandler(ApplicationProtocolNames.HTTP_2) {
            @Override
            protected void configurePipeline(ChannelHandlerContext ctx, String protocol) {
                if (ApplicationProtocolNames.HTTP_2.equals(protocol)) {
                    // Order matters. The codec turns outbound HTTP requests into HTTP/2 frames and
                    // passes inbound messages on. The settings handler takes the SETTINGS message.
                    // The aggregator joins each response into a FullHttpResponse capped at
                    // maxResponseContentLength, and CloudResponseHandler routes it.
                    ctx.pipeline()
                            .addLast(connectionHandler)
                            .addLast(settingsHandler)
                            .addLast(new HttpObjectAggregator(maxResponseContentLength))
                            .addLast(new CloudResponseHandler(uploadManager));
                    return;
                }

                // Any other protocol closes the channel and throws, so the connection never
                // carries non-HTTP/2 traffic.
                ctx.close();
                logger.error("Protocol is not supported: unsupportedProtocol={}", protocol);
                throw new IllegalStateException("Protocol: " + protocol + " not supported");
            }
        };
    }
}
