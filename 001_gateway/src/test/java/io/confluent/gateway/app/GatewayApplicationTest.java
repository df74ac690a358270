/*
 * Runs the command line through picocli with captured output and a proxy builder that fails if
 * called. It checks exit codes: 2 for usage errors found before any proxy is built, and 0 for help
 * and version.
 */
package io.confluent.gateway.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

class GatewayApplicationTest {

    @TempDir
    Path dir;

    private final StringWriter out = new StringWriter();
    private final StringWriter err = new StringWriter();

    private int run(String... args) {
        // Any test that reaches proxy construction fails, which proves the argument checks run
        // first.
        CommandLine commandLine = new CommandLine(new GatewayApplication((registry, config, features) -> {
            throw new AssertionError("the proxy must not be built");
        }));
        commandLine.setOut(new PrintWriter(out, true));
        commandLine.setErr(new PrintWriter(err, true));
        return commandLine.execute(args);
    }

    @Test
    void missingConfigFileIsAUsageError() {
        assertEquals(2, run("-c", dir.resolve("absent.yaml").toString()));
        assertTrue(err.toString().contains("Given configuration file does not exist"), err::toString);
    }

    @Test
    void badNodeIdIsAUsageError() throws Exception {
        String config = TestConfigs.write(dir.resolve("gateway.yaml"), TestConfigs.gateway("c1", 1)).toString();
        // A node id containing a space is refused as a usage error.
        assertEquals(2, run("-c", config, "--node-id", "node 1"));
        assertTrue(err.toString().contains("Invalid --node-id 'node 1'"), err::toString);
    }

    @Test
    void helpAndVersionExitZero() {
        assertEquals(0, run("--help"));
        assertTrue(out.toString().contains("--node-id"), out::toString);
        // out keeps the help text from the run above, since the writer is not cleared between
        // runs.
        assertEquals(0, run("--version"));
        assertTrue(out.toString().contains("gateway: "), out::toString);
    }
}
