/*
 * Keeps an ordered list of routes and returns the first one that matches a request's method and
 * path. SubMapper registers several routes against one shared handler object. A successful match
 * is stored on the request through setRouteMatch, and the caller then uses the RouteMatch to
 * invoke the handler.
 */
package io.pelmevex.common.router;

import io.pelmevex.common.HttpRequest;
import io.pelmevex.common.Permissions;

import java.util.ArrayList;

public class Mapper {
    ArrayList<Route> routeList;

    public Mapper() {
        routeList = new ArrayList<Route>();
    }

    public SubMapper subMapper(Object handler) {
        return new SubMapper(this, handler);
    }

    public void connect(String url, String[] methods, Object handler, String action) throws Exception {
        connect(url, methods, handler, action, null);
    }

    public void connect(String url, String[] methods, Object handler, String action, Permissions permissions)
            throws Exception {
        // The URL pattern is compiled here, so a malformed pattern fails at registration. Routes
        // are appended, so earlier registrations win.
        Route r = new Route(url, methods, handler, action, permissions);
        routeList.add(r);
    }

    /**
     * Scans the routes in registration order and returns null when none matches.
     */
    private RouteMatch _match(HttpRequest req) {
        for (Route r : routeList) {
            String[] values = r.match(req);
            if (values != null) {
                return new RouteMatch(r, values);
            }
        }
        return null;
    }

    public RouteMatch match(HttpRequest req) {
        RouteMatch obj = _match(req);
        if(obj != null) {
            req.setRouteMatch(obj);
        }
        return obj;
    }

    public class SubMapper {
        Mapper mapper;
        Object handler;

        public SubMapper(Mapper mapper, Object handler) {
            this.mapper = mapper;
            this.handler = handler;
        }

        public void connect(String url, String[] methods, String action, Permissions permissions) throws Exception {
            mapper.connect(url, methods, handler, action, permissions);
        }

        /**
         * Registers the route with null permissions.
         */
        public void connect(String url, String[] methods, String action) throws Exception{
            this.mapper.connect(url, methods, handler, action);
        }
    }
}
