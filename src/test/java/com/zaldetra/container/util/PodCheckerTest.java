package com.zaldetra.container.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts PodChecker as its own process, since main ends the JVM, with stubs/ first on PATH. */
class PodCheckerTest {

    @TempDir
    Path cluster;

    private String output;

    private int run(String... args) throws Exception {
        List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "com.zaldetra.container.util.PodChecker"));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        builder.environment().put("KUBECTL_STUB_DIR", cluster.toString());
        Process process = builder.start();
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor();
    }

    @Test
    void wrongArgumentCountPrintsUsage() throws Exception {
        assertEquals(1, run("web", "0", "2", "-d", "-t", "5"));
        assertTrue(output.contains("Usage: podChecker.jar"), output);
    }

    @Test
    void desiredCountZeroOrNegativeEndsAtOnce() throws Exception {
        assertEquals(0, run("web", "0", "0", "-d", "-t", "5", "demo"));
        assertTrue(output.contains("Pod count is 0, not running pod checker."), output);
        assertEquals(1, run("web", "0", "-1", "-d", "-t", "5", "demo"));
        assertTrue(output.contains("ERROR: Pod count is negative."), output);
    }
}
