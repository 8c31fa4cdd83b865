/*
 * Last request-side step of the server pipeline. channelRead0 turns the routed HttpRequest into an
 * HttpResponse through reply() and passes it on to later handlers instead of writing it. reply()
 * handles a missing route, the permission check, the invocation and any exceptions. toResponse()
 * maps whatever the route method returned onto a response. Before a guarded route is checked,
 * userPermissions() asks the base app for the user's permission ids.
 */
package io.pelmevex.common;

import io.pelmevex.common.router.Route;
import io.pelmevex.common.router.RouteMatch;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;

/**
 * Invokes the route that RouterHandler matched, after its permissions are checked, and passes the
 * reply on to the handlers after it.
 */
@ChannelHandler.Sharable
public class ActionHandler extends SimpleChannelInboundHandler<HttpRequest> {

    protected void channelRead0(ChannelHandlerContext ctx, HttpRequest req) {
        HttpResponse response = reply(req);
        // The request is attached to the reply, so handlers after this one get both the reply and
        // the request that produced it.
        response.setHttpRequest(req);
        ctx.fireChannelRead(response);
    }

    public static HttpResponse reply(HttpRequest req) {
        RouteMatch match = req.routeMatch();
        // If RouterHandler left no match, the answer is 404 and nothing is invoked.
        if (match == null) {
            return HttpResponse.notFound();
        }
        try {
            Route route = match.route();
            // User permissions are fetched only for routes that carry a Permissions object,
            // because fetching costs a request to the base app. check() then sees them on the
            // request.
            if (route.permissions() != null) {
                req.setUserPermissions(userPermissions(req));
                if (!route.permissions().check(req)) {
                    return HttpResponse.forbidden();
                }
            }
            return toResponse(req, route.invoke(req, match.values()));
        } catch (HttpException e) {
            // An HttpException carries its own status, e.g. 404 with "nothing here" as the body; a
            // null message gives an empty body.
            return new HttpResponse(req, HttpVersion.HTTP_1_1, e.status,
                    Unpooled.copiedBuffer(e.message == null ? "" : e.message, CharsetUtil.UTF_8));
        } catch (Exception e) {
            // Any other failure, including JSON errors thrown inside the route method, is printed
            // and answered with 500.
            e.printStackTrace();
            return HttpResponse.internalServerError();
        }
    }

    /**
     * An HttpResponse is the reply as it is, a StatusTuple gives its status and data, a Serializer
     * writes a 200 reply, null gives 204 and anything else its toString() with 200.
     */
    static HttpResponse toResponse(HttpRequest req, Object result) {
        // Worked cases: "Hello, X!" ends at the last line as 200 with that text,
        // StatusTuple(CREATED, null) gives 201 with an empty body, and a Serializer fills the body
        // of a 200 reply.
        if (result instanceof HttpResponse) {
            return (HttpResponse) result;
        }
        if (result == null) {
            return new HttpResponse(req, HttpVersion.HTTP_1_1, HttpResponseStatus.NO_CONTENT);
        }
        if (result instanceof Serializer) {
            HttpResponse response = new HttpResponse(req, HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
            ((Serializer) result).serialize(req, response);
            return response;
        }
        HttpResponseStatus status = HttpResponseStatus.OK;
        if (result instanceof StatusTuple) {
            StatusTuple tuple = (StatusTuple) result;
            status = tuple.status;
            result = tuple.data == null ? "" : tuple.data;
        }
        return new HttpResponse(req, HttpVersion.HTTP_1_1, status, Unpooled.copiedBuffer(result.toString(), CharsetUtil.UTF_8));
    }

    /**
     * The permission ids that the base app holds for the user of the request; none for a request
     * without a user.
     */
    static HashSet<Integer> userPermissions(HttpRequest req) {
        HashSet<Integer> ids = new HashSet<Integer>();
        // Without an authenticated user, the empty set is returned and the base app is not
        // contacted.
        if (req.auth() == null || req.auth().email() == null || req.auth().isAnonymous()) {
            return ids;
        }
        Map<String, String> params = new HashMap<>();
        params.put("fields", "permissions");
        params.put("email", req.auth().email());
        // Asks the base app's users endpoint on the local server for only the permissions field of
        // this email.
        HttpResponse response = Utils.requestLocalServer("GET", "/pelmevex/base/users", params);
        if (response != null && response.statusCode() == 200) {
            // The reply is read as a JSON array whose first element is the user's array of ids,
            // e.g. [[3,7]] gives {3, 7}. A missing reply or any status other than 200 leaves the
            // set empty.
            JSONArray permissions = new JSONArray(response.content().toString(CharsetUtil.UTF_8)).getJSONArray(0);
            for (int index = 0; index < permissions.length(); index++) {
                ids.add(permissions.getInt(index));
            }
        }
        return ids;
    }
}
