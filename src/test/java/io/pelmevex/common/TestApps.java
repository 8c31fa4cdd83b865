/*
 * Starts the shared test environment once per JVM and gives tests HTTP and signing helpers. start
 * registers BouncyCastle, brings up the local server from its data file, launches the two example
 * apps as child java processes, and waits until ports 8081 and 8082 accept connections. The
 * started flag, read and set under the class lock, makes later calls return at once. signAs and
 * cookie supply the two kinds of credentials tests send: Config fields that Utils signs with, and
 * a user cookie signed with the user's EC key.
 */
package io.pelmevex.common;

import io.netty.util.CharsetUtil;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Security;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import localserver.LocalServer;
import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * The example as README starts it, once for all tests: the local server stand-in in this JVM, and
 * acme/greeter and acme/watcher as Launcher processes.
 */
class TestApps {
    /**
     * Set only at the end of start, so a start that throws leaves it false.
     */
    static boolean started;
    static Process greeter;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // Must come before cookie asks for SHA1withECDSA from the BC provider.
        Security.addProvider(new BouncyCastleProvider());
        LocalServer.start("stubs/localserver.yaml");
        for (String app : new String[]{"greeter", "watcher"}) {
            Process p = launch(new File("target/" + app + ".log"), "example/" + app + ".yaml");
            // Destroys the child when the test JVM exits, so the apps don't outlive the run.
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            if (app.equals("greeter")) {
                greeter = p;
            }
        }
        awaitPort(8081);
        awaitPort(8082);
        started = true;
    }

    static Process launch(File log, String... args) throws Exception {
        // The child runs Launcher with the test JVM's library path and classpath, so it sees the
        // same classes; the args follow the class name.
        List<String> command = new ArrayList<>(List.of("java", "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", System.getProperty("java.class.path"), Launcher.class.getName()));
        command.addAll(List.of(args));
        // stderr is merged into stdout, so both land in the one log file, which each start
        // overwrites.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
    }

    static void awaitPort(int port) throws Exception {
        // Tries every 100 ms; after 302 failed attempts, about 30 s, the last connect error is
        // rethrown.
        for (int tries = 0; ; tries++) {
            try (Socket s = new Socket("localhost", port)) {
                return;
            } catch (Exception e) {
                if (tries > 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Signs the next calls of Utils as the given app, or as the portal whose key is given. */
    static void signAs(String appCode, String privKey) {
        // Static fields, so this identity holds for every later call in the JVM until signAs is
        // called again.
        Config.appProviderCode = "acme";
        Config.appCode = appCode;
        Config.privKey = privKey;
    }

    static HttpResponse get(String url, Map<String, String> headers) throws Exception {
        return HttpClient.request("GET", url, headers, null, null);
    }

    static String body(HttpResponse response) {
        // Decodes the content as UTF-8 without moving its reader index.
        return response.content().toString(CharsetUtil.UTF_8);
    }

    /** The auth cookie of a user: email#ts#base64(SHA1withECDSA("email#ts")). */
    static String cookie(String email, String ts) throws Exception {
        Signature sig = Signature.getInstance("SHA1withECDSA", "BC");
        // The user's private key comes from a PEM file named after the email, its content read as
        // PKCS#8.
        try (PemReader pem = new PemReader(Files.newBufferedReader(Path.of("example/keys/store", email + ".pem")))) {
            sig.initSign(KeyFactory.getInstance("EC", "BC").generatePrivate(new PKCS8EncodedKeySpec(pem.readPemObject().getContent())));
        }
        // The signed text is the same email#ts the cookie carries, so the receiver can rebuild it;
        // getBytes uses the platform charset.
        sig.update((email + "#" + ts).getBytes());
        return "auth=" + email + "#" + ts + "#" + Base64.encodeBase64String(sig.sign());
    }
}
