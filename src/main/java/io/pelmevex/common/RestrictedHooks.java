/*
 * Hook that does nothing before or after a request but tells which URL hooks it covers. A hook is
 * restricted when its method and URL pass this hook's match for the given type and its hooker is
 * not in the exception set.
 */
package io.pelmevex.common;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * RestrictedHooks declare internal server hooks
 */
class RestrictedHooks extends Hooks {
    Set<String> except;

    public RestrictedHooks(String url, String method, char[] type, ArrayList<String> exc) {
        super(url, method, type);
        except = new HashSet<String>();
        if (exc != null) {
            for (String s : exc) {
                except.add(s);
            }
        }
    }

    @Override
    public HttpResponse processBefore(HttpRequest request) {
        return null;
    }
    @Override
    public HttpResponse processAfter(HttpRequest request, HttpResponse response) {
        return null;
    }

    public boolean isRestricted(UrlHooks h, char type) {
        // A bodiless request is built from the other hook's method and URL, so match can test it
        // like a live request.
        HttpRequest req = new HttpRequest(HttpVersion.HTTP_1_1, new HttpMethod(h.method), h.url, Unpooled.buffer());
        if (match(req, type) && !except.contains(h.hooker)) {
            return true;
        }
        return false;
    }
}
