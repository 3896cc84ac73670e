package com.lanmeno.crs.stubs.cloud;

// A small working replacement for the cloud host ("IC host") that the forwarder and the agent talk
// to, which cannot be had here. TLS on 127.0.0.1:443 with its own test CA; HTTP/2 (ALPN h2) for the
// forwarder, HTTP/1.1 for uploads and agents that talk to it directly.

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http2.DefaultHttp2Connection;
import io.netty.handler.codec.http2.Http2Connection;
import io.netty.handler.codec.http2.Http2SecurityUtil;
import io.netty.handler.codec.http2.HttpToHttp2ConnectionHandlerBuilder;
import io.netty.handler.codec.http2.InboundHttp2ToHttpAdapterBuilder;
import io.netty.handler.ssl.ApplicationProtocolConfig;
import io.netty.handler.ssl.ApplicationProtocolNames;
import io.netty.handler.ssl.ApplicationProtocolNegotiationHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;
import io.netty.handler.ssl.SupportedCipherSuiteFilter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bouncycastle.asn1.x509.GeneralName;

/**
 * Start by hand: {@code java -jar stubs/target/cloud-host.jar <dir> <access key> <mailbox>[,<mailbox>...] [<certificate validity in seconds>]}.
 * It writes its CA to {@code <dir>/ca.pem} and {@code <dir>/ca-truststore.jks} and what it receives under {@code <dir>}.
 */
public class CloudHost {

    public static final int PORT = 443;
    public static final String TRUSTSTORE_PASSWORD = CloudCertificateAuthority.TRUSTSTORE_PASSWORD;
    /**
     * The forwarder trusts a cloud host whose certificate's CN lies under its forwarder.trustedDomain.
     */
    static final String COMMON_NAME = "ic.lanmeno.com";
    private static final int MAX_CONTENT_LENGTH = 64 * 1024 * 1024;

    /**
     * One received request: what the tests and the log of a run by hand look at.
     */
    public record Request(String method, String uri, Map<String, String> headers, String body) {
    }

    private final Path dir;
    private final CloudCertificateAuthority authority;
    private final CloudRequestHandler.State state;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private EventLoopGroup group;
    private Channel serverChannel;

    public CloudHost(Path dir, String accessKey, Set<String> mailboxes) throws Exception {
        this.dir = Files.createDirectories(dir);
        this.authority = new CloudCertificateAuthority();
        this.state = new CloudRequestHandler.State(dir, accessKey, mailboxes, authority);
    }

    /**
     * The validity of the forwarder certificates that cert/sign issues from now on (30 days at
     * start).
     */
    public void setCertificateValidity(Duration validity) {
        state.certificateValidity = validity;
    }

    /**
     * Refuses (409) a VM whose redundancy control already has this many VMs that have not shut
     * down; 0 (at start) for no limit.
     */
    public void setMaxLiveVms(int maxLiveVms) {
        state.maxLiveVms = maxLiveVms;
    }

    /**
     * Forgets the runtime tokens handed out, as the cloud does when they expire.
     */
    public void expireTokens() {
        state.vmIdsByToken.clear();
    }

    public Path getTrustStore() {
        return dir.resolve("ca-truststore.jks");
    }

    public List<Request> getRequests() {
        return requests;
    }

    public CloudHost start() throws Exception {
        authority.writeTrustFiles(dir);
        KeyPair keys = authority.generateKeyPair();
        X509Certificate certificate = authority.issueServerCertificate(COMMON_NAME, keys.getPublic(),
                new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1"));
        SslContext sslContext = SslContextBuilder.forServer(keys.getPrivate(), certificate, authority.getCaCertificate())
                .sslProvider(SslProvider.JDK)
                .ciphers(Http2SecurityUtil.CIPHERS, SupportedCipherSuiteFilter.INSTANCE)
                .applicationProtocolConfig(new ApplicationProtocolConfig(ApplicationProtocolConfig.Protocol.ALPN,
                        ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE,
                        ApplicationProtocolConfig.SelectedListenerFailureBehavior.ACCEPT,
                        ApplicationProtocolNames.HTTP_2, ApplicationProtocolNames.HTTP_1_1))
                .build();
        group = new NioEventLoopGroup(2);
        serverChannel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(sslContext.newHandler(ch.alloc()), new ProtocolHandler());
                    }
                })
                .bind("127.0.0.1", PORT).sync().channel();
        return this;
    }

    public void stop() {
        if (serverChannel != null) {
            serverChannel.close().syncUninterruptibly();
            group.shutdownGracefully().syncUninterruptibly();
            serverChannel = null;
        }
    }

    /**
     * HTTP/2 streams are turned into full HTTP requests that carry their stream id, so one handler
     * serves both protocols.
     */
    private class ProtocolHandler extends ApplicationProtocolNegotiationHandler {

        ProtocolHandler() {
            super(ApplicationProtocolNames.HTTP_1_1);
        }

        @Override
        protected void configurePipeline(ChannelHandlerContext ctx, String protocol) {
            if (ApplicationProtocolNames.HTTP_2.equals(protocol)) {
                Http2Connection connection = new DefaultHttp2Connection(true);
                ctx.pipeline().addLast(new HttpToHttp2ConnectionHandlerBuilder()
                        .frameListener(new InboundHttp2ToHttpAdapterBuilder(connection)
                                .maxContentLength(MAX_CONTENT_LENGTH).propagateSettings(false).build())
                        .connection(connection).build());
            } else {
                ctx.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(MAX_CONTENT_LENGTH));
            }
            ctx.pipeline().addLast(new CloudRequestHandler(state, requests));
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: CloudHost <dir> <access key> <mailbox>[,<mailbox>...] [<certificate validity in seconds>]");
            System.exit(1);
        }
        CloudHost host = new CloudHost(Path.of(args[0]), args[1], Set.of(args[2].split(",")));
        if (args.length > 3) {
            host.setCertificateValidity(Duration.ofSeconds(Long.parseLong(args[3])));
        }
        host.start();
        System.out.println("Cloud host replacement listening on https://127.0.0.1:" + PORT + ", trust store " + host.getTrustStore());
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        host.serverChannel.closeFuture().sync();
    }
}
