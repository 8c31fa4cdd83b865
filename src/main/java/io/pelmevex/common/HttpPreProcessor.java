/*
 * Base of request-side filters. A subclass's process() either returns an answer, which is written
 * at once and ends the request there, or returns null to pass the same request on.
 * channelReadComplete is forwarded so the pipeline's last handler can flush.
 */
package io.pelmevex.common;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

/**
 * Request-side handler: process() runs once for every HttpRequest. A non-null result is the answer
 * and is written right away; a null result forwards the request to the next handler.
 */
public abstract class HttpPreProcessor extends SimpleChannelInboundHandler<HttpRequest> {
    /**
     * The final writer in the server pipeline flushes in channelReadComplete, so this event must
     * keep travelling past the filter.
     */
    public void channelReadComplete(ChannelHandlerContext ctx) {
        ctx.fireChannelReadComplete();
    }

    protected void channelRead0(ChannelHandlerContext ctx, HttpRequest msg) throws Exception {
        Object ret = process(msg);
        if (ret != null) {
            // The answer goes out on the outbound side and never reaches later inbound handlers,
            // so routing and the action are skipped for it.
            ctx.writeAndFlush(ret);
        } else {
            // retain() offsets the release SimpleChannelInboundHandler performs after
            // channelRead0.
            ctx.fireChannelRead(msg.retain());
        }
    }

    /**
     * Any pipeline error is printed and the connection is closed.
     */
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        ctx.close();
    }

    abstract public Object process(HttpRequest request) throws Exception;
}
