/*
 * Stand-in for the platform's local server, which can't be had here. It listens on localhost
 * (port 80), forwards /<provider>/<app>/... to the app that its data file (stubs/localserver.yaml)
 * names, and answers the base app's calls under /pelmevex/base/ from that data file.
 */
package localserver;

import io.pelmevex.common.HttpClient;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpServerKeepAliveHandler;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.CharsetUtil;
import io.netty.util.concurrent.DefaultEventExecutorGroup;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.yaml.snakeyaml.Yaml;

public class LocalServer extends SimpleChannelInboundHandler<FullHttpRequest> {
    final Map<String, Map<String, Object>> apps;
    final Map<String, Object> data;

    LocalServer(Map<String, Object> data) {
        this.data = data;
        this.apps = section("apps");
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "stubs/localserver.yaml").closeFuture().sync();
    }

    public static Channel start(String dataFile) throws Exception {
        Map<String, Object> data = new Yaml().load(new FileInputStream(dataFile));
        // Forwarding blocks until the app answers, and the app may call back in the meantime.
        DefaultEventExecutorGroup workers = new DefaultEventExecutorGroup(16);
        return new ServerBootstrap().group(new NioEventLoopGroup()).channel(NioServerSocketChannel.class)
            .childHandler(new ChannelInitializer<SocketChannel>() {
                public void initChannel(SocketChannel ch) {
                    ch.pipeline().addLast(new HttpServerCodec(), new HttpServerKeepAliveHandler(), new HttpObjectAggregator(16 * 1024 * 1024));
                    ch.pipeline().addLast(workers, new LocalServer(data));
                }
            }).bind("localhost", (Integer) data.get("port")).sync().channel();
    }

    @SuppressWarnings("unchecked")
    <T> Map<String, T> section(String name) {
        return (Map<String, T>) data.get(name);
    }

    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest req) throws Exception {
        QueryStringDecoder query = new QueryStringDecoder(req.uri());
        String[] parts = query.path().split("/", 4);
        FullHttpResponse response;
        if (parts.length < 3) {
            response = reply(HttpResponseStatus.NOT_FOUND, "");
        } else if (parts[1].equals("pelmevex") && parts[2].equals("base")) {
            response = base(req, query, parts.length > 3 ? parts[3] : "");
        } else if (apps.containsKey(parts[1] + "/" + parts[2])) {
            response = forward(req, query, (String) apps.get(parts[1] + "/" + parts[2]).get("url"));
        } else {
            response = reply(HttpResponseStatus.NOT_FOUND, "");
        }
        ctx.writeAndFlush(response);
    }

    FullHttpResponse forward(FullHttpRequest req, QueryStringDecoder query, String appUrl) throws Exception {
        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, String> header : req.headers()) {
            if (!header.getKey().equalsIgnoreCase("host") && !header.getKey().equalsIgnoreCase("connection")) {
                headers.put(header.getKey(), header.getValue());
            }
        }
        // The query keeps its order: a signed request's signature covers it.
        Map<String, String> params = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> param : query.parameters().entrySet()) {
            params.put(param.getKey(), param.getValue().get(0));
        }
        byte[] body = req.content().isReadable() ? ByteBufUtil.getBytes(req.content()) : null;
        FullHttpResponse response = HttpClient.request(req.method().name(), appUrl + query.rawPath(), headers, params, body);
        return response != null ? response : reply(HttpResponseStatus.BAD_GATEWAY, "");
    }

    FullHttpResponse base(FullHttpRequest req, QueryStringDecoder query, String call) throws Exception {
        Map<String, List<String>> params = query.parameters();
        if (call.startsWith("tokenauth/app/") && call.contains("/token/")) {
            // The token is the last segment of the path, percent-encoded by the caller
            String raw = query.rawPath().substring(query.rawPath().lastIndexOf('/') + 1);
            Map<String, Object> token = this.<Map<String, Object>>section("tokens").get(QueryStringDecoder.decodeComponent(raw));
            if (token == null) {
                return reply(HttpResponseStatus.NOT_FOUND, "");
            }
            return reply(HttpResponseStatus.OK, new JSONObject().put("expiry", token.get("expiry").toString())
                    .put("app", new JSONObject().put("id", token.get("app").toString())));
        }
        if (call.equals("central/userkey") && req.method().name().equals("POST")) {
            // Copies the user's key into the key folder of the app that asks.
            String caller = req.headers().get("X-Auth-Internal", "").split(";")[0];
            String[] app = caller.split("/");
            Map<String, Object> target = app.length > 1 ? apps.get(app[0] + "/" + app[1]) : null;
            String file = params.get("email_id").get(0) + ".pub";
            Path key = Path.of((String) data.get("userKeyStore"), file);
            if (target == null || !Files.exists(key)) {
                return reply(HttpResponseStatus.NOT_FOUND, "");
            }
            Files.copy(key, Path.of((String) target.get("userKeys"), file), StandardCopyOption.REPLACE_EXISTING);
            return reply(HttpResponseStatus.OK, "");
        }
        if (call.equals("users")) {
            Map<String, Object> user = this.<Map<String, Object>>section("users").get(params.get("email").get(0));
            if (user == null) {
                return reply(HttpResponseStatus.NOT_FOUND, "");
            }
            // The values of the asked fields, in their order
            JSONArray values = new JSONArray();
            for (String field : params.get("fields").get(0).split(",")) {
                values.put(JSONObject.wrap(user.get(field)));
            }
            return reply(HttpResponseStatus.OK, values);
        }
        if (call.equals("permissions")) {
            return reply(HttpResponseStatus.OK, new JSONObject(section("permissions")));
        }
        return reply(HttpResponseStatus.NOT_FOUND, "");
    }

    static FullHttpResponse reply(HttpResponseStatus status, Object body) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                Unpooled.copiedBuffer(body.toString(), CharsetUtil.UTF_8));
        response.headers().set("Content-Type", "application/json");
        HttpUtil.setContentLength(response, response.content().readableBytes());
        return response;
    }
}
