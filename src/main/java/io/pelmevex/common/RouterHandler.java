/*
 * Builds one route Mapper from the launcher's route callbacks at construction, then matches each
 * incoming request against it, returning null.
 */
package io.pelmevex.common;

import io.pelmevex.common.router.Mapper;
import io.netty.channel.ChannelHandler;

@ChannelHandler.Sharable
public class RouterHandler extends HttpPreProcessor {
    Mapper mapper;
    public RouterHandler() {
        mapper = new Mapper();
        Launcher.callbacks().routes(mapper);
    }

    public Object process(HttpRequest req) {
        System.out.println("RouterHandler executed");
        mapper.match(req);
        return null;
    }
}
