/*
 * Tests routing and reply building, once against the running greeter over HTTP and once in memory,
 * by wiring a Mapper to a small Controller. call shows the order the code needs: connect routes on
 * sub-mappers, then match the request, then let ActionHandler.reply build the response from the
 * request alone. The in-memory tests trace how placeholders, methods and each kind of action
 * result turn into a status and body.
 */
package io.pelmevex.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import io.pelmevex.common.router.Mapper;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import org.junit.jupiter.api.Test;

class RouterTest {
    /**
     * One shared instance, so assertSame can show that a returned HttpResponse is passed through
     * as is.
     */
    static final HttpResponse FIXED = new HttpResponse(null, HttpVersion.HTTP_1_1, HttpResponseStatus.ACCEPTED);

    public static class Controller {
        /**
         * The request comes first; the route's placeholders follow as Strings, in the order they
         * appear in the path.
         */
        public String pair(HttpRequest req, String first, String second) {
            return first + "+" + second;
        }

        /**
         * Returns a different kind of value per kind, so resultsBecomeReplies can see how reply
         * turns each into a response; any other kind throws.
         */
        public Object result(HttpRequest req, String kind) {
            switch (kind) {
                case "response": return FIXED;
                case "tuple": return new StatusTuple(HttpResponseStatus.CONFLICT, null);
                case "number": return 42;
                case "none": return null;
                default: throw new IllegalStateException(kind);
            }
        }
    }

    @Test
    void exampleRoutesAnswerOverHttp() throws Exception {
        // Starts the server and the launched apps only if no other test has.
        TestApps.start();
        HttpResponse hello = TestApps.get("http://localhost/acme/greeter/hello/World", null);
        assertEquals("200 Hello, World!", hello.statusCode() + " " + TestApps.body(hello));
        HttpResponse created = HttpClient.request("POST", "http://localhost/acme/greeter/greetings", null, null, "hi".getBytes());
        assertEquals("201 created: hi", created.statusCode() + " " + TestApps.body(created));
        HttpResponse whoami = TestApps.get("http://localhost/acme/greeter/whoami", null);
        assertEquals("application/json", whoami.headers().get("Content-Type"));
        assertEquals(200, whoami.statusCode());
        // A route can answer 404 with its own body, while a path no route knows also gives 404.
        HttpResponse missing = TestApps.get("http://localhost/acme/greeter/missing", null);
        assertEquals("404 nothing here", missing.statusCode() + " " + TestApps.body(missing));
        assertEquals(404, TestApps.get("http://localhost/acme/greeter/nowhere", null).statusCode());
        // A path that matches a route under the wrong method gives 404, not 405.
        assertEquals(404, HttpClient.request("POST", "http://localhost/acme/greeter/hello/World", null, null, null).statusCode());
    }

    static HttpResponse call(String method, String uri) throws Exception {
        // A new Mapper per call keeps the routes of one call from reaching the next.
        Mapper mapper = new Mapper();
        // Methods are given in lower case here and upper case below, and a GET request matches
        // both.
        mapper.subMapper(new Controller()).connect("/t/{first}/and/{second}", new String[]{"get"}, "pair");
        mapper.subMapper(new Controller()).connect("/r/{kind}", new String[]{"GET"}, "result");
        HttpRequest req = new HttpRequest(HttpVersion.HTTP_1_1, new HttpMethod(method), uri, Unpooled.buffer());
        mapper.match(req);
        return ActionHandler.reply(req);
    }

    @Test
    void placeholdersBecomeArgumentsAndTheMethodMustMatch() throws Exception {
        // The query string is left out of the match and does not reach the placeholders.
        assertEquals("a+b", TestApps.body(call("GET", "/t/a/and/b?x=1")));
        // An extra segment fails the match, so a placeholder does not take a slash.
        assertEquals(404, call("GET", "/t/a/and/b/c").statusCode());
        assertEquals(404, call("PUT", "/t/a/and/b").statusCode());
    }

    @Test
    void resultsBecomeReplies() throws Exception {
        // An HttpResponse result becomes the reply itself.
        assertSame(FIXED, call("GET", "/r/response"));
        HttpResponse tuple = call("GET", "/r/tuple");
        // A StatusTuple gives its status, here with an empty body for its null second part.
        assertEquals("409 ", tuple.statusCode() + " " + TestApps.body(tuple));
        // Other values are written out as text: 42 becomes the body 42.
        assertEquals("42", TestApps.body(call("GET", "/r/number")));
        HttpResponse none = call("GET", "/r/none");
        assertEquals(204, none.statusCode());
        // The action throws for an unknown kind, and reply turns that into 500 instead of passing
        // the exception on.
        assertEquals(500, call("GET", "/r/fails").statusCode());
    }
}
