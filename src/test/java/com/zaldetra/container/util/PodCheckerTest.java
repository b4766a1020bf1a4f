/*
 * Runs PodChecker's main class in a child JVM and checks its exit code and combined output against
 * pod listings written to a per-test temporary directory. The child's PATH starts with the
 * project's stubs directory, and KUBECTL_STUB_DIR points at that directory, so its kubectl calls
 * read these files. Each test writes the listings first, then calls run, then asserts on output
 * and, in some tests, on the poll count in ns/.polls.
 */
package com.zaldetra.container.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts PodChecker as its own process, since main ends the JVM, with stubs/ first on PATH. */
class PodCheckerTest {

    /**
     * JUnit makes a new directory for each test, so listings and the .polls count never carry over
     * from one test to the next.
     */
    @TempDir
    Path cluster;

    /**
     * Combined output of the most recent run; each call replaces it, so an assertion checks only
     * the run just before it.
     */
    private String output;

    /** Writes the listings that the stand-in's "get pods" prints in namespace ns. */
    private void pods(String listings) throws Exception {
        // Blocks are separated by lines of ---, and the tests pair them with poll counts: three
        // blocks in deploymentSucceedsWhenEveryPodIsReady expect polls() to be "3".
        Files.createDirectories(cluster.resolve("ns"));
        Files.writeString(cluster.resolve("ns/pods"), listings);
    }

    private String polls() throws Exception {
        // trim strips surrounding whitespace so the text compares equal to a plain count such as
        // "2".
        return Files.readString(cluster.resolve("ns/.polls")).trim();
    }

    private int run(String... args) throws Exception {
        // Uses the java binary of the running JVM and the classes in target/classes, so the
        // project must be compiled and the working directory must be the project root for
        // target/classes and stubs to resolve.
        List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "com.zaldetra.container.util.PodChecker"));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // Putting stubs first makes its kubectl win over any other kubectl on the inherited PATH.
        builder.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        builder.environment().put("KUBECTL_STUB_DIR", cluster.toString());
        Process process = builder.start();
        // The stream is read to its end before waitFor, so the child cannot block on a full output
        // pipe.
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor();
    }

    @Test
    void wrongArgumentCountPrintsUsage() throws Exception {
        // Six arguments instead of the seven used elsewhere (name, two counts, mode, -t, timeout,
        // namespace) must give usage and exit 1.
        assertEquals(1, run("web", "0", "2", "-d", "-t", "5"));
        assertTrue(output.contains("Usage: podChecker.jar"), output);
    }

    @Test
    void desiredCountZeroOrNegativeEndsAtOnce() throws Exception {
        // A desired count of 0 exits 0 at once, while -1 exits 1; neither needs listings.
        assertEquals(0, run("web", "0", "0", "-d", "-t", "5", "demo"));
        assertTrue(output.contains("Pod count is 0, not running pod checker."), output);
        assertEquals(1, run("web", "0", "-1", "-d", "-t", "5", "demo"));
        assertTrue(output.contains("ERROR: Pod count is negative."), output);
    }

    @Test
    void deploymentSucceedsWhenEveryPodIsReady() throws Exception {
        // In the second block web-2 is 1/1 but web-1 is still 0/1, so success can only come on the
        // third poll.
        pods("web-1 0/1 ContainerCreating 0 1s\nweb-2 0/1 ContainerCreating 0 1s\n---\n"
                + "web-1 0/1 Running 0 6s\nweb-2 1/1 Running 0 6s\n---\n"
                + "web-1 1/1 Running 0 11s\nweb-2 1/1 Running 0 11s\n");
        assertEquals(0, run("web", "0", "2", "-d", "-t", "1", "ns"), output);
        assertEquals("3", polls());
        assertTrue(output.contains("Sucessfully deployed pod web-1") && output.contains("Sucessfully deployed pod web-2"), output);
    }

    @Test
    void upgradeWaitsForOldPodTerminatingAndNewPodReady() throws Exception {
        pods("web-old 1/1 Running 0 1d\nweb-v2 0/1 ContainerCreating 0 1s\n---\n"
                + "web-old 1/1 Terminating 0 1d\nweb-v2 1/1 Running 0 6s\n");
        // Under -u the old pod is never reported as deployed; its Terminating state together with
        // web-v2 at 1/1 ends the wait on the second poll.
        assertEquals(0, run("web", "1", "1", "-u", "-t", "1", "ns"), output);
        assertEquals("2", polls());
        assertTrue(output.contains("Sucessfully deployed pod web-v2"), output);
        assertFalse(output.contains("Sucessfully deployed pod web-old"), output);
    }

    @Test
    void deploymentSwitchesToUpgradeWhenAPodTerminates() throws Exception {
        pods("web-old 1/1 Terminating 0 1d\nweb-v2 1/1 Running 0 6s\n");
        // Although the mode is -d, the Terminating pod must make the output name option -u.
        assertEquals(0, run("web", "1", "1", "-d", "-t", "1", "ns"), output);
        assertEquals("2", polls());
        assertTrue(output.contains("Terminating  web-old Option: -u") && output.contains("Sucessfully deployed pod web-v2"), output);
    }

    @Test
    void jobCompletesAndPrintsContainerLogs() throws Exception {
        pods("job-1 0/1 ContainerCreating 0 1s\n---\njob-1 0/1 Completed 0 6s\n");
        Files.createDirectories(cluster.resolve("ns/job-1"));
        Files.writeString(cluster.resolve("ns/job-1/main.log"), "migrated 3 tables\n");
        Files.writeString(cluster.resolve("ns/job-1/sidecar.log"), "proxy stopped\n");
        assertEquals(0, run("job-1", "0", "1", "-j", "-t", "1", "ns"), output);
        assertTrue(output.contains("Successfully upgraded job-1"), output);
        assertTrue(output.contains("Pod : [job-1] Container : [main]\nmigrated 3 tables"), output);
        assertTrue(output.contains("Pod : [job-1] Container : [sidecar]\nproxy stopped"), output);
    }

    @Test
    void dbUpgradeJobSucceedsWhenItsPodIsGone() throws Exception {
        pods("smart-reporting-db-upgrade-x7 0/1 Running 0 1s\n---\n");
        // The block after --- is empty, so the job pod has vanished by the second poll, and that
        // counts as success.
        assertEquals(0, run("smart-reporting-db-upgrade", "0", "1", "-j", "-t", "1", "ns"), output);
        assertEquals("2", polls());
    }

    @Test
    void errorStateEndsWithExitOne() throws Exception {
        pods("web-1 0/1 CrashLoopBackOff 3 1m\n");
        assertEquals(1, run("web", "0", "1", "-d", "-t", "1", "ns"));
        assertTrue(output.contains("Error while deploying pod web-1"), output);
    }

    @Test
    void timeoutEndsWithExitOne() throws Exception {
        pods("web-1 0/1 ContainerCreating 0 1s\n");
        // A timeout of 0 ends the wait before the ContainerCreating pod can become ready.
        assertEquals(1, run("web", "0", "1", "-d", "-t", "0", "ns"));
        assertTrue(output.contains("Podchecker timeout"), output);
    }

    @Test
    void missingPodEndsWithExitOneAfterRetries() throws Exception {
        pods("db-1 1/1 Running 0 1d\n");
        // No listed pod matches web, so exit 1 must come with "Pod not found" within the 5-unit
        // timeout.
        assertEquals(1, run("web", "0", "1", "-d", "-t", "5", "ns"));
        assertTrue(output.contains("Error: Pod not found!"), output);
    }
}
