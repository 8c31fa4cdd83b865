/*
 * Checks that routes refuse or admit requests over HTTP against the running example apps, and that
 * Permissions.all, any and deny_exc decide from a request's auth source and held permission ids.
 * The first test goes through the whole stack with signed user cookies and a portal-signed
 * request. The second sets the signing identity with signAs, then calls check directly on
 * hand-built requests.
 */
package io.pelmevex.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PermissionsTest {
    /**
     * Runs once for the class; TestApps.start returns at once if another test class already
     * started the servers.
     */
    @BeforeAll
    static void start() throws Exception {
        TestApps.start();
    }

    /**
     * A null user sends no Cookie header, so the call arrives unauthenticated; otherwise a cookie
     * is signed with the user's key and stamped with the current millisecond time.
     */
    static int status(String path, String user) throws Exception {
        return TestApps.get("http://localhost/acme/greeter/" + path,
                user == null ? null : Map.of("Cookie", TestApps.cookie(user, String.valueOf(System.currentTimeMillis())))).statusCode();
    }

    @Test
    void routesAreCheckedBeforeTheirAction() throws Exception {
        assertEquals(403, status("private", null));
        assertEquals(200, status("private", "bob@example.com"));
        // The reports route admits one signed-in user and refuses the other, so it is gated by
        // permissions rather than by sign-in alone.
        assertEquals(200, status("reports", "alice@example.com"));
        assertEquals(403, status("reports", "bob@example.com"));
        // A user cookie is not enough for internal, even for the user admitted to reports.
        assertEquals(403, status("internal", "alice@example.com"));
        // signAs changes static Config for the rest of the JVM, which is why the other test sets
        // it again before relying on it.
        TestApps.signAs("greeter", "example/keys/central.pem");
        assertEquals(200, Utils.signAndSend("CENTRALPORTAL", "X-Auth-Signature", "GET", "localhost", "/acme/greeter/internal",
                null, null, null, "http").statusCode());
    }

    /** A request of user 2 (bob), who holds reports/read (id 1) alone. */
    static HttpRequest bob() {
        HttpRequest req = new HttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/", Unpooled.buffer());
        req.setExternalAuth("APPSPORTAL", "bob@example.com", 2);
        req.setUserPermissions(new HashSet<>(List.of(1)));
        return req;
    }

    @Test
    void checkFollowsTheRolesOfTheBaseApp() {
        // Puts the greeter's own key back in place of the portal key the other test may have left
        // in Config.
        TestApps.signAs("greeter", "example/keys/acme_greeter.pem");
        assertTrue(Permissions.all("reports/read").check(bob()));
        // all needs every named permission: read is held and export is not, so adding export turns
        // true to false.
        assertFalse(Permissions.all("reports/read", "reports/export").check(bob()));
        assertTrue(Permissions.any("reports/export", "reports/read").check(bob()));
        assertFalse(Permissions.any("reports/export").check(bob()));
        // A name the base app does not define makes any false, even with a held permission beside
        // it.
        assertFalse(Permissions.any("reports/unknown", "reports/read").check(bob()));
        // With the request's own source in the list check passes, and with only CENTRALPORTAL it
        // fails, so the listed sources are the ones let through.
        assertTrue(new Permissions().deny_exc("CENTRALPORTAL", "APPSPORTAL").check(bob()));
        assertFalse(new Permissions().deny_exc("CENTRALPORTAL").check(bob()));
    }
}
