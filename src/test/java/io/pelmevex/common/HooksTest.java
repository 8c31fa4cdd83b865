/*
 * Integration tests of hooks between the test apps. The greeter's /_/hooks endpoint registers
 * (PUT) and removes (DELETE) hooks, and the hooker app, here the watcher, then receives calls
 * before (B) and after (A) each matching request; the watcher's received route lists those calls.
 * Other tests call HooksHandler.addHooks directly to see how a hooks map limits what registration
 * keeps. The last one calls the watcher's hook callback endpoint and a CallbackHooks directly to
 * check the replies of callback handlers.
 */
package io.pelmevex.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

import java.util.Map;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HooksTest {
    static final String HOOKS = "http://localhost/acme/greeter/_/hooks";

    @BeforeAll
    static void start() throws Exception {
        TestApps.start();
    }

    static String hook(String url, String type, String hooker) {
        // Builds the body for one hook as a JSON array: URL pattern, method, type letters and
        // hooker app.
        return "[{\"url\": \"" + url + "\", \"method\": \"GET\", \"type\": \"" + type + "\", \"hooker\": \"" + hooker + "\"}]";
    }

    static JSONArray received() throws Exception {
        return new JSONArray(TestApps.body(TestApps.get("http://localhost/acme/watcher/received", null)));
    }

    @Test
    void hooksAreDeliveredBeforeAndAfterUntilDeleted() throws Exception {
        String hook = hook("/acme/greeter/hello/*", "BA", "acme/watcher");
        assertEquals(200, HttpClient.request("PUT", HOOKS, null, null, hook.getBytes()).statusCode());
        // Counting before the request keeps the test independent of calls left by other tests,
        // because the received list only grows.
        int before = received().length();
        assertEquals("Hello, Round!", TestApps.body(TestApps.get("http://localhost/acme/greeter/hello/Round", null)));
        JSONArray calls = received();
        // One request under a BA hook adds exactly two calls: B first, then A carrying the reply's
        // body and its status 200.
        assertEquals(before + 2, calls.length());
        assertEquals("B", calls.getJSONObject(before).getString("type"));
        assertEquals("A Hello, Round! 200", calls.getJSONObject(before + 1).getString("type") + " "
                + calls.getJSONObject(before + 1).getString("data") + " " + calls.getJSONObject(before + 1).getInt("status"));

        // The DELETE body names the same hook, and after it a new greeter request adds no calls.
        assertEquals(200, HttpClient.request("DELETE", HOOKS, null, null, hook.getBytes()).statusCode());
        TestApps.get("http://localhost/acme/greeter/hello/Again", null);
        assertEquals(before + 2, received().length());
    }

    @Test
    void aRestrictionThatMatchesTheRequestFiresNoHooks() throws Exception {
        String hook = hook("/acme/greeter/whoami", "BA", "acme/watcher");
        HttpClient.request("PUT", HOOKS, null, null, hook.getBytes());
        int before = received().length();
        TestApps.get("http://localhost/acme/greeter/whoami", null);
        HttpClient.request("DELETE", HOOKS, null, null, hook.getBytes());
        // With B and A registered for whoami, the request delivers only one call, and that call
        // has type B.
        assertEquals(before + 1, received().length());
        assertEquals("B", received().getJSONObject(before).getString("type"));
    }

    static String registered(HooksHandler handler, String url, String type, String hooker) {
        // Reaches into the handler's hooks list and returns the type letters kept by this one
        // registration, or "" when nothing was kept.
        handler.hooks.clear();
        handler.addHooks(new HttpRequest(HttpVersion.HTTP_1_1, HttpMethod.PUT, "/", Unpooled.copiedBuffer(hook(url, type, hooker), CharsetUtil.UTF_8)));
        return handler.hooks.isEmpty() ? "" : new String(handler.hooks.get(0).type);
    }

    @Test
    void registrationKeepsTheTypesBeforeTheFirstRestrictedOne() throws Exception {
        TestApps.signAs("greeter", "example/keys/acme_greeter.pem");
        // Each handler is built after hooksMap is set. Without a map, the whole of BA is kept.
        Config.hooksMap = "";
        assertEquals("BA", registered(new HooksHandler(), "/acme/greeter/whoami", "BA", "acme/auditor"));
        Config.hooksMap = "example/greeter-hooks.yaml";
        HooksHandler restricted = new HooksHandler();
        // With the map, the auditor on whoami keeps B from BA and nothing from AB, because there
        // the restricted A comes first. The watcher on whoami, and the auditor on the hello URL,
        // keep BA.
        assertEquals("B", registered(restricted, "/acme/greeter/whoami", "BA", "acme/auditor"));
        assertEquals("", registered(restricted, "/acme/greeter/whoami", "AB", "acme/auditor"));
        assertEquals("BA", registered(restricted, "/acme/greeter/whoami", "BA", "acme/watcher"));
        assertEquals("BA", registered(restricted, "/acme/greeter/hello/*", "BA", "acme/auditor"));
    }

    /**
     * A handler returning null, used to show that a callback with no result answers 204.
     */
    public static Serializer nothing(HttpRequest request) {
        return null;
    }

    @Test
    void hookCallbacksAnswerWithTheirHandler() throws Exception {
        TestApps.signAs("greeter", "example/keys/acme_greeter.pem");
        HttpResponse matched = Utils.requestLocalServer("POST", "/acme/watcher/_/hooks",
                Map.of("method", "GET", "url", "/acme/greeter/hello/X"), "application/json", "{\"type\": \"B\"}".getBytes());
        // The expected count is read after the callback call, so it equals the list length
        // including the call just stored.
        assertEquals("application/json {\"received\":" + received().length() + "}",
                matched.headers().get("Content-Type") + " " + TestApps.body(matched));
        HttpResponse unmatched = Utils.requestLocalServer("POST", "/acme/watcher/_/hooks",
                Map.of("method", "GET", "url", "/acme/greeter/missing"), "application/json", "{}".getBytes());
        // For /missing no callback matches, and the reply is 200 with an empty body.
        assertEquals("200 ", unmatched.statusCode() + " " + TestApps.body(unmatched));
        HttpResponse failed = Utils.requestLocalServer("POST", "/acme/watcher/_/hooks",
                Map.of("method", "GET", "url", "/acme/greeter/hello/X"), "application/json", "hi".getBytes());
        // A body that is not JSON makes onHook throw, which comes back as 500.
        assertEquals(500, failed.statusCode());
        HttpRequest req = new HttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "/", Unpooled.buffer());
        // The handler is named as class name and method joined by ':'. Its null Serializer makes
        // processBefore answer 204.
        assertEquals(204, new CallbackHooks("acme/greeter", "/x", "GET", "B".toCharArray(), HooksTest.class.getName() + ":nothing")
                .processBefore(req).statusCode());
    }
}
