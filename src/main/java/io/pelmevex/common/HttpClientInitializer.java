/*
 * Sets up each client channel's pipeline so incoming bytes are decoded as HTTP before reaching the
 * handler that fills the shared response holder.
 */
package io.pelmevex.common;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.HttpClientCodec;

class HttpClientInitializer extends ChannelInitializer<Channel> {
    HttpResponseHolder response;

    public HttpClientInitializer(HttpResponseHolder response) {
        this.response = response;
    }

    public void initChannel(Channel ch) {
        ChannelPipeline p = ch.pipeline();
        // The codec goes first so the handler after it gets decoded HTTP messages.
        p.addLast(new HttpClientCodec());
        p.addLast(new HttpClientHandler(response));
    }
}
