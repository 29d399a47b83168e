/*
 * Runs the scan command against the phone behind stubs/adb and checks every report file it writes.
 * It also regenerates reports from report.json, repeats the scan by pulling APKs, and applies the
 * min-score, limit and ignore filters. Further runs check the guide shown without a device, and
 * that diff and ui work on two scans. Every run uses a fresh temp directory, with --out set
 * relative to it.
 */
package app.noir

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class ScanTest {

    private fun json(f: File): JsonObject = JsonParser.parseString(f.readText()).asJsonObject
    /**
     * Lists package names in report order.
     */
    private fun packages(f: File) = json(f)["apps"].asJsonArray.map { it.asJsonObject["package"].asString }

    @Test
    fun scanWritesTheReportFilesFromThePhone() {
        val dir = Cli.temp()
        val run = Cli.run("scan", dir = dir)
        assertEquals(0, run.code, run.err)
        // Five packages are read and parsed, but the report lists only the four flagged ones.
        assertTrue(run.out.contains("[*] packages: 5") && run.out.contains("[*] parsed: 5"), run.out)
        val out = File(dir, "noir-out")
        listOf("report.json", "report.html", "report.md", "trackers.txt", "review.txt", "functional.txt")
            .forEach { assertTrue(File(out, it).isFile, it) }
        val report = json(File(out, "report.json"))
        val apps = report["apps"].asJsonArray.associateBy { it.asJsonObject["package"].asString }
        assertEquals(setOf("com.example.flashlight", "com.example.systemhelper", "com.example.telemetry", "com.facebook.example"), apps.keys)
        val telemetry = apps.getValue("com.example.telemetry").asJsonObject
        assertEquals("TELEMETRY", telemetry["categoryKey"].asString)
        assertEquals(2, telemetry["endpoints"].asJsonArray.size())
        assertEquals("android.uid.system", apps.getValue("com.example.systemhelper").asJsonObject["sharedUid"].asString)
        val auto = report["recommendations"].asJsonArray.map { it.asJsonObject }.filter { it["autoSafe"].asBoolean }
        // Only telemetry's usage-stats app-op recommendation is auto-safe.
        assertEquals(listOf("com.example.telemetry:APPOP_USAGE_STATS"), auto.map { it["package"].asString + ":" + it["actionKey"].asString })
        val english = report["recommendations"].asJsonArray.map { it.asJsonObject["action"].asString + " " + it.asJsonObject["reason"].asString }
        // Cli.run sets NOIR_LANG to en, so every action and reason must be plain ASCII.
        assertTrue(english.all { text -> text.all { it.code < 0x80 } }, english.toString())
        // One tracker host per line, each ending in a newline.
        assertEquals("log.tracker.example.com\nmetrics.example.net\n", File(out, "trackers.txt").readText())
        assertTrue(File(out, "report.html").readText().contains("<section>"))

        File(out, "report.html").delete()
        File(out, "report.md").delete()
        // The report command rebuilds each format from the report.json left in the folder.
        assertEquals(0, Cli.run("report", out.path, "--format", "html").code)
        assertEquals(0, Cli.run("report", out.path, "--format", "md").code)
        assertTrue(File(out, "report.html").length() > 1000)
        assertTrue(File(out, "report.md").readText().contains("com.example.telemetry"))

        // The same scan by pulling the APKs, with nothing cached.
        val pulled = Cli.run("scan", "--out", "pulled", dir = dir, env = mapOf("NOIR_STUB_TOOLS" to "none"))
        assertEquals(0, pulled.code, pulled.err)
        val a = json(File(out, "report.json"))["apps"]
        val b = json(File(dir, "pulled/report.json"))["apps"]
        assertEquals(a, b)
    }

    @Test
    fun filtersChangeWhatIsListed() {
        val dir = Cli.temp()
        Cli.run("scan", "--out", "min", "--min-score", "7", dir = dir)
        // With --min-score 7, three apps remain, in report order.
        assertEquals(listOf("com.example.flashlight", "com.example.systemhelper", "com.example.telemetry"), packages(File(dir, "min/report.json")))
        Cli.run("scan", "--out", "lim", "--limit", "1", dir = dir)
        // With --limit 1 only the first listed app remains, so flashlight ranks first.
        assertEquals(listOf("com.example.flashlight"), packages(File(dir, "lim/report.json")))
        // Uses both the "package" form and the "host:" wildcard form. The named package is
        // dropped, and every flashlight endpoint falls under the wildcard, leaving none.
        File(dir, "ignore.txt").writeText("package com.facebook.example\nhost:*.flash-update.example.com\n")
        Cli.run("scan", "--out", "ign", "--ignore", "ignore.txt", dir = dir)
        val apps = json(File(dir, "ign/report.json"))["apps"].asJsonArray.associateBy { it.asJsonObject["package"].asString }
        assertTrue("com.facebook.example" !in apps)
        assertEquals(0, apps.getValue("com.example.flashlight").asJsonObject["endpoints"].asJsonArray.size())
        // A non-numeric limit exits 1.
        assertEquals(1, Cli.run("scan", "--limit", "x", dir = dir).code)
    }

    @Test
    fun scanWithoutAPhoneEndsInTheDeviceGuide() {
        val run = Cli.run("scan", dir = Cli.temp(), env = mapOf("NOIR_STUB_DEVICE" to "none"))
        assertEquals(1, run.code)
        assertTrue(run.err.contains("no usable device") && run.err.contains("USB"), run.err)
        // The guide is drawn as a box on stderr, with a top line from "╭─ " to "╮" whose title
        // holds the Chinese device text.
        assertTrue(run.err.lines().any { it.startsWith("╭─ ") && it.contains("偵測到裝置") && it.endsWith("╮") }, run.err)
    }

    @Test
    fun uiAndDiffWorkOnTwoScans() {
        val dir = Cli.temp()
        Cli.run("scan", "--out", "one", "--limit", "2", dir = dir)
        Cli.run("scan", "--out", "two", dir = dir)
        val diff = Cli.run("diff", "one/report.json", "two/report.json", dir = dir)
        // The first scan kept 2 of the 4 apps, so the second adds 2 and diff reports a regression.
        assertTrue(diff.out.contains("[+] added (2)") && diff.out.contains("regression: yes"), diff.out)
        val ui = Cli.run("ui", "two/report.json", "--ascii", dir = dir)
        assertEquals(0, ui.code, ui.err)
        assertTrue(ui.out.contains("com.example.flashlight"), ui.out)
    }
}
