/*
 * Tests of HttpClient.request. One test goes over a Unix domain socket served by a small Netty
 * server built in the test. The other goes over TCP to the greeter and checks that an https URL
 * yields null.
 */
package io.pelmevex.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerDomainSocketChannel;
import io.netty.channel.unix.DomainSocketAddress;
import io.netty.channel.unix.DomainSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpClientTest {
    @TempDir
    Path dir;

    @Test
    void requestsOverAUnixSocket() throws Exception {
        // The socket file sits in the JUnit temp folder, which is removed after the test.
        String socket = dir.resolve("app.sock").toString();
        // The epoll classes need Linux native transport; one event loop thread serves the test
        // server.
        EventLoopGroup group = new EpollEventLoopGroup(1);
        try {
            new ServerBootstrap().group(group).channel(EpollServerDomainSocketChannel.class)
                .childHandler(new ChannelInitializer<DomainSocketChannel>() {
                    public void initChannel(DomainSocketChannel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(1024), new SimpleChannelInboundHandler<FullHttpRequest>() {
                            protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest req) {
                                // The server echoes method and URI with status 201 and a marker
                                // header, so one assertion checks the client's parsing of status,
                                // headers and body.
                                FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CREATED,
                                        Unpooled.copiedBuffer(req.method() + " " + req.uri(), CharsetUtil.UTF_8));
                                response.headers().set("X-Socket", "yes");
                                // The Content-Length header and the close after writing let the
                                // client tell where the body ends.
                                HttpUtil.setContentLength(response, response.content().readableBytes());
                                ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
                            }
                        });
                    }
                }).bind(new DomainSocketAddress(socket)).sync();
            // The socket path goes percent-encoded, '/' as %2F, into the host part of an http+unix
            // URL, and /path/x after it is the request path.
            HttpResponse response = HttpClient.request("GET", "http+unix://" + socket.replace("/", "%2F") + "/path/x", null, null, null);
            assertEquals("201 yes GET /path/x", response.statusCode() + " " + response.headers().get("X-Socket") + " " + TestApps.body(response));
        } finally {
            // Shutting the group down in finally stops the test server even when an assertion
            // fails.
            group.shutdownGracefully();
        }
    }

    @Test
    void requestsOverHttpAndNoOtherScheme() throws Exception {
        TestApps.start();
        HttpResponse response = HttpClient.request("GET", "http://localhost:8081/acme/greeter/hello/Tcp", null, null, null);
        assertEquals("Hello, Tcp!", TestApps.body(response));
        // The client returns null for the https scheme instead of a response.
        assertNull(HttpClient.request("GET", "https://localhost:8081/acme/greeter/hello/Tcp", null, null, null));
    }
}
