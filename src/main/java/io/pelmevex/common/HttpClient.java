package io.pelmevex.common;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.EpollDomainSocketChannel;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.channel.unix.DomainSocketAddress;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringEncoder;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Map;

/**
 * HttpClient is a basic http client
 */
public class HttpClient {
    /**
     * A positive port gives a TCP address. Otherwise host is taken as a Unix domain socket path,
     * with "%2F" and "%2f" turned back into "/".
     */
    private static SocketAddress getSocketAddress(String host, int port) {
        if (port > 0) {
            return new InetSocketAddress(host, port);
        } else {
            // Domain sockets here go through Netty's native epoll transport, so its library is
            // loaded before the address is built.
            System.loadLibrary("netty-transport-native-epoll");
            String path = host.replaceAll("%2F", "/");
            path = path.replace("%2f", "/");
            return new DomainSocketAddress(new File(path));
        }
    }



    /**
     * Performs HttpRequest, all params should be encoded before hand, this function responsibility is to
     *   deliver the request with the said parameters
     * @param method string for http method
     * @param url to hit the request
     * @param headers to send to server
     * @param params to send inside of url as query string, can be null
     * @param data in bytes format for body of the request, can be null
     * @return response from server
     * @throws Exception if worst happened
     */
    public static HttpResponse request(String method, String url, Map<String, String> headers,  Map<String, String> params, byte [] data) throws Exception {
        // A URI without a scheme is treated as http. The socket path of http+unix is no host name
        // to URI, so its raw authority is taken; a URI without either goes to 127.0.0.1.
        URI uri = new URI(url);
        String scheme = uri.getScheme() == null? "http" : uri.getScheme();
        String host = uri.getHost() != null? uri.getHost() : uri.getRawAuthority() != null? uri.getRawAuthority() : "127.0.0.1";
        String path = uri.getRawPath();
        HttpResponseHolder responseHolder = new HttpResponseHolder();

        // getPort() returns -1 when the URI has no port. Only plain http falls back to 80, so
        // http+unix keeps -1 and getSocketAddress picks the domain socket.
        int port = uri.getPort();
        if (port == -1 && "http".equalsIgnoreCase(scheme)) {
          port = 80;
        }
        

        // Any other scheme returns null without opening a connection, so callers must handle a
        // null response.
        if (!"http".equalsIgnoreCase(scheme) && !"http+unix".equalsIgnoreCase(scheme)) {
            System.err.println("Only http/http+unix is supported.");
            return null;
        }

        // The event loop group and the channel class must be of the same transport: epoll for
        // http+unix, NIO for http.
        EventLoopGroup group = "http+unix".equalsIgnoreCase(scheme)? new EpollEventLoopGroup() :new NioEventLoopGroup();
        try {
            Bootstrap b = new Bootstrap();
            b.group(group)
             .channel("http+unix".equalsIgnoreCase(scheme)? EpollDomainSocketChannel.class: NioSocketChannel.class)
             .handler(new HttpClientInitializer(responseHolder));

            // sync() blocks until the connection is made or fails.
            Channel ch = b.connect(getSocketAddress(host, port)).sync().channel();

            // Parameters are appended as a query string to the URI path. With null params the path
            // alone is sent.
            QueryStringEncoder enc = new QueryStringEncoder(path);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    enc.addParam(entry.getKey(), entry.getValue());
                }
            }

            io.netty.handler.codec.http.HttpRequest request = null;
            if (data != null) {
                request = new DefaultFullHttpRequest(
                        HttpVersion.HTTP_1_1, new HttpMethod(method), enc.toString(), Unpooled.copiedBuffer(data));
                // Without a length the server takes the request to have no body.
                HttpUtil.setContentLength(request, data.length);
            } else {
                request = new DefaultFullHttpRequest(
                        HttpVersion.HTTP_1_1, new HttpMethod(method), enc.toString());
            }
            // A domain socket has no network host, so the Host header is fixed to "localhost".
            request.headers().set(HttpHeaderNames.HOST, "http+unix".equalsIgnoreCase(scheme)? "localhost" : host);
            // Connection: close makes the server end the connection after its reply. The
            // closeFuture().sync() below waits for exactly that.
            request.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
            // Caller headers are set last, so they can replace Host and Connection.
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    request.headers().set(entry.getKey(), entry.getValue());
                }
            }

            ch.writeAndFlush(request);
            // Blocks until the channel closes. By then the pipeline has had its chance to store
            // the response in responseHolder.
            ch.closeFuture().sync();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Errors are only printed, never rethrown. The return in finally yields whatever the
            // holder got, which is null if no response was stored.
            group.shutdownGracefully();
            return responseHolder.getResponse();
        }
    }
}
