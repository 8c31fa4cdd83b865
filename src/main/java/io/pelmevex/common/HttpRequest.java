package io.pelmevex.common;

import io.pelmevex.common.router.RouteMatch;
import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * HttpRequest is a class generated during request time by Server
 */
public class HttpRequest extends DefaultFullHttpRequest {
    int dbSession;
    /**
     * Path for this request (without query string)
     */
    String path;

    /**
     * Parsed url parameter for this request
     */
    Map<String, List<String>> params;

    /**
     * RouteMatch associated with this request
     */
    RouteMatch routeMatch;

    /**
     * User permissions
     */
    HashSet<Integer> userPermissions;

    /**
     * For static resources
     */
    String staticUrlResource;
    String staticFileName;

    /**
     * auth
     */
    Auth auth;

    /**
     * Splits the URI into its path and decoded query parameters. For example, "/a/b?x=1&x=2" gives
     * path "/a/b" and params {x=[1, 2]}.
     */
    private void parsePath() {
        QueryStringDecoder qdec = new QueryStringDecoder(getUri());
        path = qdec.path();
        params = qdec.parameters();
    }

    /**
     * Construct a HttpRequest
     * @param httpVersion http version
     * @param method http method
     * @param uri http uri (including query string)
     * @param content http content
     */
    public HttpRequest(HttpVersion httpVersion, HttpMethod method, String uri, ByteBuf content) {
        // path and params are parsed only here. Changing the URI later with setUri does not update
        // them.
        super(httpVersion, method, uri, content);
        parsePath();
        auth = null;
    }

    /**
     * The content buffer is shared with req through duplicate(): same memory, separate indexes.
     * retain() adds the extra reference that sharing needs, so releasing req alone does not free
     * this request's body. auth starts as null.
     */
    public HttpRequest(FullHttpRequest req) {
        super(req.getProtocolVersion(), req.getMethod(), req.getUri(), req.content().duplicate());
        this.headers().set(req.headers());
        this.trailingHeaders().set(req.trailingHeaders());
        req.content().retain();
        parsePath();
    }

    public String path() {
        return path;
    }

    public Map<String, List<String>> params() {
        return params;
    }

    public void setRouteMatch(RouteMatch obj) { routeMatch = obj; }
    public RouteMatch routeMatch() { return routeMatch; }

    /**
     * get http method name
     * @return name of method
     */
    public String methodName() {
        return getMethod().name();
    }

    /**
     * Stays null until set. Permissions.check reads it whenever permissions are listed.
     */
    public void setUserPermissions(HashSet<Integer> permissions) { userPermissions = permissions; }
    public HashSet<Integer> userPermissions() { return userPermissions; }

    /**
     * for static resouces, auth can't be checked statically, so we are checking for every
     * requeest related to static resource internally using this resource as key
     * @param resource is static resource url
     * @param file system location of file
     */
    public void setStaticInfo(String resource, String file) {
        staticUrlResource = resource;
        staticFileName = file;
    }
    public String getStaticUrlResource() {
        return staticUrlResource;
    }
    public String getStaticFile() {
        return staticFileName;
    }

    /**
     * Auth information for request
     */
    public class Auth {
        /**
         * authType is one of the literal strings passed by the setters below. "token" has no
         * matching is* check.
         */
        public Auth(String type) {
            authType = type;
        }
        Integer userId;
        String email;
        String appId;
        String from;
        String authType;

        /**
         * appId has no getter.
         */
        public Integer userId() { return userId; }
        public String email() { return email; }
        public String from() { return from; }

        public boolean isInternal() { return authType == "internal"; }
        public boolean isExternalServer() { return authType == "external"; }
        public boolean isCookie() { return authType == "cookie"; }
        public boolean isAnonymous() { return authType == "anonymous"; }
    }

    /**
     * get Auth information associated with this request
     * @return auth info
     */
    public Auth auth() { return auth; }

    /**
     * set login user as authentication info
     * @param email name for user
     * @param userId identification number for user
     */
    public void setCookieAuth(String email, Integer userId) {
        // The first auth setter called on a request wins; every later setter returns without
        // changing anything.
        if (auth != null) {
            return;
        }
        auth = new Auth("cookie");
        auth.email = email;
        auth.userId = userId;
    }
    /**
     * Leaves userId null.
     */
    public void setCookieAuth(String email) {
        if (auth != null) {
            return;
        }
        auth = new Auth("cookie");
        auth.email = email;
    }

    /**
     * set token based authentication info
     *
     * @param appId  of the app
     */
    public void setTokenAuth(String appId) {
        if (auth != null) {
            return;
        }
        auth = new Auth("token");
        auth.appId = appId;
    }

    /**
     * set non-http module call info
     * @param from module
     * @param userEmail (if exist null)
     */
    public void setInternalAuth(String from, String userEmail) {
        if (auth != null) {
            return;
        }
        // userEmail may be null for calls that have no user.
        auth = new Auth("internal");
        auth.from = from;
        auth.email = userEmail;
    }

    /**
     * sets non login user access
     * @param from name of another server
     */
    public void setExternalAuth(String from) {
        if (auth != null) {
            return;
        }
        auth = new Auth("external");
        auth.from = from;
    }
    /**
     * External call made on behalf of a user.
     */
    public void setExternalAuth(String from, String userEmail, Integer id) {
        if (auth != null) {
            return;
        }
        auth = new Auth("external");
        auth.from = from;
        auth.email = userEmail;
        auth.userId = id;
    }

    /**
     * sets anonymous access
     */
    public void setAnonymousAuth() {
        if (auth != null) {
            return;
        }
        auth = new Auth("anonymous");
        // Anonymous access still gets a non-null email, the string "anonymous"; userId stays null.
        auth.email = "anonymous";
    }
}
