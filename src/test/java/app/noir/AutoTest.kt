/*
 * Checks the auto command end to end: the printed plan, the refusal to apply without an accepted
 * activation code or a confirmation, and applyPlan's record files. App-op modes live in a state
 * file that stubs/adb reads and writes, and mode() queries that file directly. Reading it lets
 * each test see whether a run changed anything.
 */
package app.noir

import app.noir.cli.AppOpAction
import app.noir.cli.applyPlan
import app.noir.core.adb.Adb
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.util.concurrent.TimeUnit

class AutoTest {

    /**
     * Runs stubs/adb itself with NOIR_STUB_STATE aimed at the given file, so it reads the state a
     * CLI run with the same home wrote; the trimmed reply looks like "GET_USAGE_STATS: default".
     */
    private fun mode(state: File) = ProcessBuilder(Cli.adb, "shell", "cmd appops get --user 0 com.example.telemetry GET_USAGE_STATS")
        .also { it.environment()["NOIR_STUB_STATE"] = state.path }.start().inputStream.bufferedReader().readText().trim()

    @Test
    fun autoPrintsThePlanForTheTelemetryApp() {
        val dir = Cli.temp()
        val run = Cli.run("auto", dir = dir)
        assertEquals(0, run.code, run.err)
        assertTrue(run.out.contains("adb shell cmd appops set --user 0 com.example.telemetry GET_USAGE_STATS ignore"), run.out)
        assertTrue(File(dir, "noir-out/report.json").isFile)
    }

    @Test
    fun applyingIsRefusedWithoutAnAcceptedCode() {
        val dir = Cli.temp()
        val home = Cli.temp()
        val state = File(home, "stub-state")
        // With NOIR_ACTIVATION_URL removed, the error carries rc 3, the code ActivationGate gives
        // once no server answers.
        val noSetting = Cli.run("auto", "--apply", "--yes", dir = dir, home = home,
            env = mapOf("NOIR_ACTIVATION_URL" to null, "NOIR_ACTIVATION_CODE" to "SOME-CODE"))
        assertEquals(1, noSetting.code)
        assertTrue(noSetting.err.contains("rc 3"), noSetting.err)

        val port = "47392"
        val java = File(System.getProperty("java.home"), "bin/java").path
        val server = ProcessBuilder(java, "stubs/ActivationServer.java", port).start()
        try {
            server.inputStream.bufferedReader().readLine()
            // The server refuses every code, so this run fails with rc 1 in its error text.
            val refused = Cli.run("auto", "--apply", "--yes", dir = dir, home = home,
                env = mapOf("NOIR_ACTIVATION_URL" to "http://127.0.0.1:$port", "NOIR_ACTIVATION_CODE" to "SOME-CODE"))
            assertEquals(1, refused.code)
            assertTrue(refused.err.contains("rc 1"), refused.err)
        } finally {
            server.destroy()
            server.waitFor(10, TimeUnit.SECONDS)
        }
        // All three runs share one home and therefore one state file. Without --yes and with empty
        // stdin the confirmation never comes, so no record files appear and the mode stays
        // default.
        val unconfirmed = Cli.run("auto", "--apply", dir = dir, home = home, stdin = "")
        assertEquals(1, unconfirmed.code)
        assertFalse(File(dir, "noir-out/applied.txt").exists() || File(dir, "noir-out/rollback.txt").exists())
        assertEquals("GET_USAGE_STATS: default", mode(state))
    }

    @Test
    fun thePlanAppliedBehindTheCheckIsUndoneByRollback() {
        val out = Cli.temp()
        // Uses the test JVM's own state file, which stubs/adb also reads when Adb calls it from
        // this process.
        val state = File(System.getenv("NOIR_STUB_STATE"))
        val adb = Adb(Cli.adb)
        // Sets the mode to allow first, so the rollback has a value other than the default to
        // restore.
        adb.shell("NOIRSTUB01", "cmd appops set --user 0 com.example.telemetry GET_USAGE_STATS allow")
        val actions = listOf(AppOpAction("com.example.telemetry", "GET_USAGE_STATS"), AppOpAction("com.gone", "GET_USAGE_STATS"))
        // The second action names a package the phone lacks, and applyPlan returns false.
        // applied.txt still records the first action as the command, a tab and the previous mode:
        // "…ignore\tallow".
        assertFalse(applyPlan(adb, "NOIRSTUB01", "0", actions, out))
        assertEquals("cmd appops set --user 0 com.example.telemetry GET_USAGE_STATS ignore\tallow\n", File(out, "applied.txt").readText())
        assertEquals("GET_USAGE_STATS: ignore", mode(state))
        File(out, "rollback.txt").readLines().forEach { line ->
            val argv = line.split(" ").toMutableList().also { it[0] = Cli.adb }
            assertEquals(0, ProcessBuilder(argv).start().waitFor())
        }
        assertEquals("GET_USAGE_STATS: allow", mode(state))
    }
}
