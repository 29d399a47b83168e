/*
 * Starts ShellMain in its own JVM and waits until it writes its base URL to noir-out/shell.url.
 * The test then drives its HTTP API in order: bootstrap, a scan polled until done, opening the
 * report, a refused code for verify and cleanup, rollback, and close. A second test checks the
 * bootstrap error when no phone is attached.
 */
package app.noir

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

class ShellTest {

    /**
     * Output and errors go to shell.out in dir. The env map is added after the defaults, so its
     * entries override them.
     */
    private fun start(dir: File, env: Map<String, String>): Pair<Process, String> {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val pb = ProcessBuilder(java, "-Duser.home=${Cli.temp().path}", "-cp", System.getProperty("java.class.path"), "app.noir.cli.ShellMain")
            .directory(dir).redirectErrorStream(true).redirectOutput(File(dir, "shell.out"))
        pb.environment().putAll(mapOf("ADB" to Cli.adb, "NOIR_SHELL_NO_BROWSER" to "1", "NOIR_STUB_STATE" to File(dir, "state").path) + env)
        val p = pb.start()
        val urlFile = File(dir, "noir-out/shell.url")
        val until = System.currentTimeMillis() + 60_000
        // Polls every 100 ms for up to 60 s. If the file never appears, readText throws and the
        // test fails.
        while (!urlFile.isFile && System.currentTimeMillis() < until) Thread.sleep(100)
        return p to urlFile.readText().trim()
    }

    private fun call(url: String, method: String = "GET", body: String? = null): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        // HttpURLConnection throws on an error status here, so any non-2xx reply fails the test.
        return c.inputStream.bufferedReader().readText()
    }

    /**
     * Defaults to POST; with no body, nothing is written to the request.
     */
    private fun json(url: String, method: String = "POST", body: String? = null): JsonObject =
        JsonParser.parseString(call(url, method, body)).asJsonObject

    @Test
    fun theShellScansRefusesCodesAndClosesThroughHttp() {
        val port = "47393"
        val java = File(System.getProperty("java.home"), "bin/java").path
        val licence = ProcessBuilder(java, "stubs/ActivationServer.java", port).start()
        val dir = Cli.temp()
        val (shell, base) = start(dir, mapOf("NOIR_ACTIVATION_URL" to "http://127.0.0.1:$port"))
        try {
            // The shell starts before this wait, since only verify and cleanup need the activation
            // server.
            licence.inputStream.bufferedReader().readLine()
            assertTrue(call("$base/").contains("/api/bootstrap"))
            val boot = json("$base/api/bootstrap", "GET")
            assertEquals("READY", boot["stage"].asString)
            assertEquals("Android 14（API 34）", boot["device"].asJsonObject["os"].asString)
            assertTrue(json("$base/api/scan")["ok"].asBoolean)
            var state = json("$base/api/state", "GET")
            val until = System.currentTimeMillis() + 120_000
            // Polls every 300 ms while the stage is SCANNING, for up to 120 s.
            while (state["stage"].asString == "SCANNING" && System.currentTimeMillis() < until) {
                Thread.sleep(300)
                state = json("$base/api/state", "GET")
            }
            assertEquals("DONE", state["stage"].asString, state.toString())
            assertEquals(5, state["packages"].asInt)
            assertEquals(1, state["autoCount"].asInt)
            val report = state["report"].asJsonObject
            // Four apps are marked, matching the four that a CLI scan lists, and flashlight leads
            // the priority list.
            assertEquals(4, report["marked"].asInt)
            assertEquals("com.example.flashlight", report["priority"].asJsonObject["items"].asJsonArray[0].asJsonObject["pkg"].asString)

            json("$base/api/open-report")
            val html = File(dir, "noir-out/report.html").readText()
            assertTrue(html.contains("data-permflag") && html.contains("data-guide"))
            // Passes when htmlError is absent or JSON null.
            assertTrue(json("$base/api/state", "GET")["report"].asJsonObject["htmlError"]?.isJsonNull ?: true)

            val verify = json("$base/api/verify", body = """{"code":"SOME-CODE"}""")
            assertFalse(verify["ok"].asBoolean)
            assertEquals(1, verify["rc"].asInt)
            // The refused code also stops cleanup with rc 1, so no applied.txt is written.
            assertEquals(1, json("$base/api/cleanup", body = """{"code":"SOME-CODE"}""")["rc"].asInt)
            assertFalse(File(dir, "noir-out/applied.txt").exists())
            // Nothing was applied, so rollback reports nothing_to_restore.
            assertEquals("nothing_to_restore", json("$base/api/rollback")["reason"].asString)

            json("$base/api/close")
            // Close must end the process within 20 s; the finally block kills it anyway.
            assertTrue(shell.waitFor(20, TimeUnit.SECONDS))
        } finally {
            shell.destroyForcibly()
            licence.destroy()
        }
    }

    @Test
    fun theShellExplainsAMissingPhone() {
        val dir = Cli.temp()
        val (shell, base) = start(dir, mapOf("NOIR_STUB_DEVICE" to "none"))
        try {
            val boot = json("$base/api/bootstrap", "GET")
            assertEquals("ERROR", boot["stage"].asString)
            // With no device, bootstrap reports stage ERROR and the error key no_device.
            assertEquals("no_device", boot["error"].asString)
        } finally {
            shell.destroyForcibly()
        }
    }
}
