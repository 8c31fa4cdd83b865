/*
 * Collects one HTTP response on a client channel. The head creates an HttpResponse with its
 * version, status and headers. Each content part is appended to its body. The last part hands the
 * finished response to the shared HttpResponseHolder.
 */
package io.pelmevex.common;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.LastHttpContent;

/**
 * Last handler of the client pipeline: builds one HttpResponse from the head and the content
 * parts that HttpClientCodec decodes, and stores it in the holder once the last part is read.
 */
class HttpClientHandler extends SimpleChannelInboundHandler<HttpObject> {
    HttpResponseHolder holder;
    HttpResponse response;

    public HttpClientHandler(HttpResponseHolder holder) {
        this.holder = holder;
    }

    protected void channelRead0(ChannelHandlerContext ctx, HttpObject msg) {
        if (msg instanceof io.netty.handler.codec.http.HttpResponse) {
            io.netty.handler.codec.http.HttpResponse head = (io.netty.handler.codec.http.HttpResponse) msg;
            response = new HttpResponse(null, head.protocolVersion(), head.status());
            response.headers().set(head.headers());
        }
        // Content that arrives before any head is ignored. A full response message is both a head
        // and a last content part, so both branches run for it.
        if (msg instanceof HttpContent && response != null) {
            // writeBytes copies the part's bytes, so the part can be released after channelRead0
            // returns.
            response.content().writeBytes(((HttpContent) msg).content());
            if (msg instanceof LastHttpContent) {
                holder.setResponse(response);
            }
        }
    }

    /**
     * On an error the channel is closed and the holder is never given a response.
     */
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        ctx.close();
    }
}
