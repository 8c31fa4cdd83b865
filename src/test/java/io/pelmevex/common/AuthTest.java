/*
 * Integration tests of request authentication against the running test apps. Each test calls the
 * greeter's whoami route, which echoes the email, from and userId of the request's auth as JSON,
 * and compares that text or a 401 status. They cover signed local calls between apps, tokens,
 * cookies checked against a user's public key, signed calls from the two known portals, anonymous
 * requests, and whether any key file stays open in either process.
 */
package io.pelmevex.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AuthTest {
    static final String WHOAMI = "/acme/greeter/whoami";

    @BeforeAll
    static void start() throws Exception {
        TestApps.start();
    }

    static String whoami(Map<String, String> headers) throws Exception {
        HttpResponse response = TestApps.get("http://localhost" + WHOAMI, headers);
        // A reply other than 200 is turned into its status text, so one assertEquals covers both
        // outcomes, e.g. "401".
        return response.statusCode() == 200 ? TestApps.body(response) : String.valueOf(response.statusCode());
    }

    static String signed(String prefix, String header, String key) {
        // Config.privKey is static, so setting it changes the key that signAndSend signs with for
        // the rest of this test process.
        Config.privKey = key;
        HttpResponse response = Utils.signAndSend(prefix, header, "GET", "localhost", WHOAMI, null, null, null, "http");
        return response.statusCode() == 200 ? TestApps.body(response) : String.valueOf(response.statusCode());
    }

    @Test
    void signedLocalCallsAreInternalWithAndWithoutUser() throws Exception {
        TestApps.signAs("watcher", "example/keys/acme_watcher.pem");
        HttpResponse withUser = Utils.requestLocalServer("GET", WHOAMI, null, null, null, "http", "bob@example.com");
        // Signed as the watcher with a user, from joins the signer's prefix and the user's email.
        // Without a user, from is the prefix alone and the email is the watcher app's own.
        assertEquals("{\"from\":\"acme/watcher/bob@example.com\",\"userId\":null,\"email\":\"bob@example.com\"}", TestApps.body(withUser));
        HttpResponse app = Utils.requestLocalServer("GET", WHOAMI, null);
        assertEquals("{\"from\":\"acme/watcher\",\"userId\":null,\"email\":\"acme_watcher@example.com\"}", TestApps.body(app));
        // The greeter's key under the watcher prefix, and a prefix no app owns, are both refused.
        assertEquals("401", signed("acme/watcher", "X-Auth-Internal", "example/keys/acme_greeter.pem"));
        assertEquals("401", signed("acme/nobody", "X-Auth-Internal", "example/keys/acme_watcher.pem"));
    }

    @Test
    void tokensPassUntilTheyExpire() throws Exception {
        assertEquals("{\"from\":null,\"userId\":null,\"email\":null}", whoami(Map.of("X-Auth-Token", "valid-token")));
        assertEquals("401", whoami(Map.of("X-Auth-Token", "expired-token")));
        // Valid tokens carry no identity, hence all nulls. A token containing '/', '+' and '='
        // must pass as well.
        assertEquals("{\"from\":null,\"userId\":null,\"email\":null}", whoami(Map.of("X-Auth-Token", "a2V5/dG9r+ZW4=")));
    }

    @Test
    void cookiesAreCheckedWithTheUsersKeyFetchedWhenMissing() throws Exception {
        Path key = Path.of("example/keys/greeter-users/alice@example.com.pub");
        // The user's key file is deleted first, so the cookie check can only pass by fetching the
        // key, and the file must exist afterwards.
        Files.deleteIfExists(key);
        String ts = String.valueOf(System.currentTimeMillis());
        String cookie = TestApps.cookie("alice@example.com", ts);
        assertEquals("{\"from\":null,\"userId\":null,\"email\":\"alice@example.com\"}", whoami(Map.of("Cookie", cookie)));
        assertTrue(Files.exists(key));
        // A changed timestamp inside the cookie, an email that points outside the keys folder, and
        // a cookie signed with a fixed timestamp instead of the current one must all give 401.
        assertEquals("401", whoami(Map.of("Cookie", cookie.replace("#" + ts + "#", "#1" + ts + "#"))));
        assertEquals("401", whoami(Map.of("Cookie", cookie.replace("auth=alice@example.com", "auth=../../store/alice@example.com"))));
        assertEquals("401", whoami(Map.of("Cookie", TestApps.cookie("alice@example.com", "1700000000000"))));
    }

    @Test
    void externalCallsNeedAKnownPrefixAndItsKey() throws Exception {
        assertEquals("{\"from\":\"CENTRALPORTAL\",\"userId\":null,\"email\":null}",
                signed("CENTRALPORTAL", "X-Auth-Signature", "example/keys/central.pem"));
        // The apps portal prefix with a user yields that user's email and a userId, here 2.
        assertEquals("{\"from\":\"APPSPORTAL\",\"userId\":2,\"email\":\"bob@example.com\"}",
                signed("APPSPORTAL/bob@example.com", "X-Auth-Signature", "example/keys/apps.pem"));
        // A portal prefix must come with that portal's own key: the central prefix with the apps
        // key gives 401, and so does an unknown portal.
        assertEquals("401", signed("CENTRALPORTAL", "X-Auth-Signature", "example/keys/apps.pem"));
        assertEquals("401", signed("OTHERPORTAL", "X-Auth-Signature", "example/keys/central.pem"));
    }

    static int openKeyFiles(long pid) throws IOException {
        int open = 0;
        // Lists the process's open descriptors under /proc, which exists on Linux. A descriptor
        // that closes while the list is read throws and is skipped.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Path.of("/proc/" + pid + "/fd"))) {
            for (Path fd : fds) {
                try {
                    // A descriptor counts if its target is a .pem or .pub file under example/keys.
                    open += Files.readSymbolicLink(fd).toString().matches(".*/example/keys/.*\\.(pem|pub)") ? 1 : 0;
                } catch (IOException closed) {
                }
            }
        }
        return open;
    }

    @Test
    void keyFilesAreClosedAfterEachUse() throws Exception {
        TestApps.signAs("watcher", "example/keys/acme_watcher.pem");
        Utils.requestLocalServer("GET", WHOAMI, null);
        whoami(Map.of("Cookie", TestApps.cookie("alice@example.com", String.valueOf(System.currentTimeMillis()))));
        // After signing, verifying and the cookie check, the test JVM and the greeter process must
        // both hold zero key files open.
        assertEquals(0, openKeyFiles(ProcessHandle.current().pid()));
        assertEquals(0, openKeyFiles(TestApps.greeter.pid()));
    }

    @Test
    void noHeaderIsAnonymous() throws Exception {
        // With no auth header at all, the email reads "anonymous" and the other fields are null.
        assertEquals("{\"from\":null,\"userId\":null,\"email\":\"anonymous\"}", whoami(null));
    }
}
