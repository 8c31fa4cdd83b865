/*
 * Base for pipeline stages that see both requests and responses. A request goes to
 * process(HttpRequest). A non-null result is turned into a response and sent onward in place of
 * the request, while null passes the request on. A response always goes to process(HttpResponse)
 * and is then passed on. Any other message type stops here.
 */
package io.pelmevex.common;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

public abstract class HttpPrePostProcessor extends SimpleChannelInboundHandler<Object> {
    public void channelReadComplete(ChannelHandlerContext ctx) {
        ctx.fireChannelReadComplete();
    }

    private void _channelRead0(ChannelHandlerContext ctx, HttpRequest msg) throws Exception {
        Object ret = process(msg);
        if (ret != null) {
            sendResponse(ctx, msg, ret);
        } else {
            // Retain balances the release the superclass does after channelRead0, so the next
            // handler gets a live buffer.
            ctx.fireChannelRead(msg.retain());
        }
    }

    private void _channelRead0(ChannelHandlerContext ctx, HttpResponse msg) throws Exception {
        process(msg);
        ctx.fireChannelRead(msg.retain());
    }

    protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof HttpRequest) {
            _channelRead0(ctx, (HttpRequest)msg);
        } else if (msg instanceof HttpResponse) {
            _channelRead0(ctx, (HttpResponse)msg);
        }
    }

    protected void sendResponse(
            ChannelHandlerContext ctx, HttpRequest req, HttpResponseStatus status, Object data) {
        // A ready HttpResponse is written outbound as is, so the status argument is ignored.
        if (data instanceof HttpResponse) {
            ctx.write(data);
            return;
        }
        // Any other data becomes its UTF-8 toString text. For example, 42 with OK gives a 200
        // response with body "42", and the HttpResponse constructor sets Content-Length to 2.
        HttpResponse response = new HttpResponse(req, HttpVersion.HTTP_1_1, status, Unpooled.copiedBuffer(data.toString(), CharsetUtil.UTF_8));
        ctx.fireChannelRead(response);
    }

    protected void sendResponse(ChannelHandlerContext ctx, HttpRequest request, Object data) {
        sendResponse(ctx, request, HttpResponseStatus.OK, data);
    }

    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        ctx.close();
    }

    abstract public Object process(HttpRequest request) throws Exception;
    abstract public Object process(HttpResponse response) throws Exception;
}
