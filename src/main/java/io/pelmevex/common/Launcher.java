/*
 * Entry point. It loads the config named by the first argument, registers the BouncyCastle
 * provider, and creates the configured Callbacks class, which other code reads through
 * callbacks(). With "migrate CONTEXT" it runs migrate and then migrateCompleted and exits with 0
 * without opening a port. Otherwise it registers cleanup as a shutdown hook and serves HTTP on
 * Config.port until the server channel closes.
 */
package io.pelmevex.common;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpServerKeepAliveHandler;

import java.security.Security;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Starts an app: Launcher CONFIG serves it over HTTP, Launcher CONFIG migrate CONTEXT migrates it.
 */
public class Launcher {
    static Callbacks callbacks;

    public static Callbacks callbacks() {
        return callbacks;
    }

    public static void main(String[] args) throws Exception {
        Config.load(args[0]);
        Security.addProvider(new BouncyCastleProvider());
        // The class named by Config.callbacks needs a no-argument constructor and must implement
        // Callbacks; otherwise main throws.
        callbacks = (Callbacks) Class.forName(Config.callbacks).getDeclaredConstructor().newInstance();
        // Both "migrate" and a context are needed; "migrate" alone falls through to serving.
        if (args.length > 2 && args[1].equals("migrate")) {
            callbacks.migrate(args[2]);
            callbacks.migrateCompleted();
            System.exit(0);
        }
        // The shutdown hook runs cleanup on a normal exit or on SIGTERM, which LauncherTest checks
        // through the "cleanup" line in the log.
        Runtime.getRuntime().addShutdownHook(new Thread(callbacks::cleanup));

        // One instance of each of these handlers is shared by every connection, so each must be
        // marked @Sharable, as ActionHandler is.
        HooksHandler hooks = new HooksHandler();
        RouterHandler router = new RouterHandler();
        ActionHandler action = new ActionHandler();
        EventLoopGroup group = new NioEventLoopGroup();
        new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
            .childHandler(new ChannelInitializer<SocketChannel>() {
                public void initChannel(SocketChannel ch) {
                    // The keep-alive handler closes the connection after a reply when the
                    // request asks for that. The one HooksHandler sees requests before routing
                    // and replies after the action.
                    ch.pipeline().addLast(new HttpServerCodec(), new HttpServerKeepAliveHandler(),
                            new HttpObjectAggregator(16 * 1024 * 1024), new MessageToMessageDecoder<FullHttpRequest>() {
                                protected void decode(ChannelHandlerContext ctx, FullHttpRequest msg, List<Object> out) {
                                    out.add(new HttpRequest(msg));
                                }
                            }, new AuthHandler(), hooks, router, action, hooks, new SimpleChannelInboundHandler<HttpResponse>() {
                                protected void channelRead0(ChannelHandlerContext ctx, HttpResponse msg) {
                                    // retain() balances the release that
                                    // SimpleChannelInboundHandler performs after channelRead0,
                                    // because the write releases the response once it has been
                                    // sent.
                                    ctx.write(msg.retain());
                                }

                                // Also flushes the replies that earlier handlers wrote.
                                public void channelReadComplete(ChannelHandlerContext ctx) {
                                    ctx.flush();
                                }
                            });
                }
            }).bind(Config.port).sync().channel().closeFuture().sync();
    }
}
