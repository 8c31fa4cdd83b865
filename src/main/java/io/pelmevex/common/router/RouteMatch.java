/*
 * Pairs the route that matched a request with the values captured from its path, in group order.
 */
package io.pelmevex.common.router;

public class RouteMatch {
    String[] paramValues;
    Route route;

    public RouteMatch(Route r, String[] values) {
        this.route = r;
        this.paramValues = values;
    }

    public Route route() {
        return this.route;
    }

    public String[] values() {
        return this.paramValues;
    }
}
