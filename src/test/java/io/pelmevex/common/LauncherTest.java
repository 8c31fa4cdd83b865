/*
 * Runs the launcher as a separate process through TestApps.launch and reads its output from a log
 * file. One test checks serving and cleanup at shutdown, the other the migrate mode and its exit.
 */
package io.pelmevex.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {
    @TempDir
    Path dir;

    @Test
    void startsTheConfiguredAppAndCleansUpAtShutdown() throws Exception {
        Path config = dir.resolve("app.yaml");
        // A copy of the greeter config on port 8091 stays clear of port 8081, which the shared
        // test apps use.
        Files.writeString(config, Files.readString(Path.of("example/greeter.yaml")).replace("port: 8081", "port: 8091"));
        File log = dir.resolve("out.log").toFile();
        Process app = TestApps.launch(log, config.toString());
        try {
            TestApps.awaitPort(8091);
            HttpResponse response = TestApps.get("http://localhost:8091/acme/greeter/hello/World", null);
            assertEquals(200, response.statusCode());
            assertEquals("Hello, World!", TestApps.body(response));
        } finally {
            app.destroy();
        }
        // destroy() sends SIGTERM, so the JVM runs its shutdown hooks and exits with 143 (128 +
        // 15), and the hook's "cleanup" line must be in the log.
        assertEquals(143, app.waitFor());
        assertTrue(Files.readString(log.toPath()).contains("cleanup"));
    }

    @Test
    void migrateRunsTheMigrationThenExits() throws Exception {
        File log = dir.resolve("out.log").toFile();
        Process app = TestApps.launch(log, "example/greeter.yaml", "migrate", "v2");
        assertTrue(app.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, app.exitValue());
        // migrate prints before migrateCompleted, and the process exits with 0 without serving.
        assertTrue(Files.readString(log.toPath()).contains("migrate v2\nmigrateCompleted\n"));
    }
}
