/*
 * Base for stages that inspect each decoded response. Subclasses implement process, whose return
 * value is ignored, and the response then moves on to the next handler.
 */
package io.pelmevex.common;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

public abstract class HttpPostProcessor extends SimpleChannelInboundHandler<HttpResponse> {
    public void channelReadComplete(ChannelHandlerContext ctx) {
        ctx.fireChannelReadComplete();
    }

    protected void channelRead0(ChannelHandlerContext ctx, HttpResponse msg) throws Exception {
        process(msg);
        // The superclass releases msg after this method returns, so retain keeps the buffer alive
        // for the next handler.
        ctx.fireChannelRead(msg.retain());
    }

    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        ctx.close();
    }

    abstract public Object process(HttpResponse response) throws Exception;
}
