/*
 * Exercises the commands that need no scan: the first-run guide, devices, doctor, diff and ui,
 * plus the refusal of unknown commands and options. Device states come from NOIR_STUB_DEVICE, and
 * a missing adb is simulated with a bad ADB path and a narrow PATH. report() writes a small report
 * file with one recommendation, which diff and ui read.
 */
package app.noir

import app.noir.core.platform.Platform
import com.google.gson.JsonParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class MainTest {

    /**
     * The apps text is inserted verbatim into the JSON array, so several apps are passed as
     * comma-separated objects.
     */
    private fun report(dir: File, name: String, apps: String): File = File(dir, name).apply {
        writeText(
            """{"environment":{"tool":"NOIR 0.4.1","android":"14","host":"Linux amd64","generatedAt":"2026-12-01T10:00:00Z"},
               "device":{"serial":"S1","model":"Pixel 7","product":"panther"},
               "apps":[$apps],
               "recommendations":[{"package":"com.a","action":"DNS 攔截","actionKey":"BLOCK_DNS","risk":"LOW","reason":"r","autoSafe":false}]}"""
        )
    }

    @Test
    fun firstUseShowsTheGuideForEachDeviceState() {
        // With no arguments the CLI prints the guide for the current device state and exits 0.
        val ready = Cli.run()
        assertEquals(0, ready.code)
        assertTrue(ready.out.contains("NOIRSTUB01") && ready.out.contains("noir scan"), ready.out)
        assertTrue(Cli.run(env = mapOf("NOIR_STUB_DEVICE" to "unauthorized")).out.contains("not authorised"))
        val none = Cli.run(env = mapOf("NOIR_STUB_DEVICE" to "none")).out
        assertTrue(none.contains("未偵測到裝置") || none.contains("容器內未偵測到裝置"), none)
        // A missing adb turns the guide into a pointer to noir setup.
        assertTrue(Cli.run(env = mapOf("ADB" to "/nonexistent/adb", "PATH" to "/usr/bin:/bin")).out.contains("noir setup"))
    }

    @Test
    fun devicesListsTheStandInAndSaysWhenAdbIsMissing() {
        val json = Cli.run("devices", "--json")
        val arr = JsonParser.parseString(json.out).asJsonArray
        assertEquals("NOIRSTUB01", arr[0].asJsonObject["serial"].asString)
        assertEquals("device", arr[0].asJsonObject["state"].asString)
        // With no device, the JSON list is an empty array.
        assertEquals("[]", Cli.run("devices", "--json", env = mapOf("NOIR_STUB_DEVICE" to "none")).out.trim())
        assertTrue(Cli.run("devices").out.contains("NOIRSTUB01\tdevice"))
        val missing = mapOf("ADB" to "/nonexistent/adb", "PATH" to "/usr/bin:/bin")
        val en = Cli.run("devices", "--json", env = missing)
        assertNotEquals(0, en.code)
        // When adb is missing, the message goes to stderr and stdout holds no JSON array.
        assertTrue(en.err.contains("adb was not found") && !en.out.contains("["), en.err)
        // With NOIR_LANG set to zh-TW, the same message is in Chinese.
        assertTrue(Cli.run("devices", "--json", env = missing + ("NOIR_LANG" to "zh-TW")).err.contains("沒有找到 adb"))
    }

    @Test
    fun doctorReportsTheToolsAndDevices() {
        val out = Cli.run("doctor").out
        assertTrue(out.contains(Cli.adb) && out.contains("NOIRSTUB01 device"), out)
        // Called in the test JVM itself: with a blank argument, findAdb resolves to the ADB
        // variable set for the tests.
        assertEquals(System.getenv("ADB"), Platform.findAdb(" "))
    }

    @Test
    fun diffComparesTwoReportsAndRefusesFewerThanTwo() {
        val dir = Cli.temp()
        val old = report(dir, "old.json", """{"package":"com.a","score":3,"category":"遙測/統計","categoryKey":"TELEMETRY","permissions":["CAMERA"],"endpoints":[]}""")
        // com.a rises from 3 to 6 and gains READ_SMS, and com.b is new. The text diff shows "3 ->
        // 6 (+3)", and the JSON diff flags this as a regression.
        val new = report(dir, "new.json", """{"package":"com.a","score":6,"category":"遙測/統計","categoryKey":"TELEMETRY","permissions":["CAMERA","READ_SMS"],"endpoints":[]},
            {"package":"com.b","score":1,"category":"其他","permissions":[],"endpoints":[]}""")
        val text = Cli.run("diff", old.path, new.path)
        assertEquals(0, text.code)
        assertTrue(text.out.contains("+ com.b") && text.out.contains("3 -> 6 (+3)") && text.out.contains("+ 權限 READ_SMS"), text.out)
        val json = JsonParser.parseString(Cli.run("diff", old.path, new.path, "--json").out).asJsonObject
        assertTrue(json["regression"].asBoolean)
        // A single report is refused with exit code 1.
        assertEquals(1, Cli.run("diff", old.path).code)
        // An apps value that is a number rather than an array makes diff exit 1 with ERROR on
        // stderr.
        val broken = File(dir, "broken.json").apply { writeText("{\"apps\":3}") }
        val bad = Cli.run("diff", old.path, broken.path)
        assertEquals(1, bad.code)
        assertTrue(bad.err.contains("ERROR"), bad.err)
    }

    @Test
    fun uiDrawsTheDashboardOfAReport() {
        val dir = Cli.temp()
        val r = report(dir, "report.json", """{"package":"com.a","score":7,"category":"遙測/統計","categoryKey":"TELEMETRY","system":true,"permissions":["PACKAGE_USAGE_STATS"],"endpoints":["https://t.example.com/upload"]}""")
        // The --ascii dashboard must show both the package and the device model.
        val out = Cli.run("ui", r.path, "--ascii")
        assertEquals(0, out.code, out.err)
        assertTrue(out.out.contains("com.a") && out.out.contains("Pixel 7"), out.out)
        // A report path that does not exist exits 1.
        assertEquals(1, Cli.run("ui", File(dir, "none.json").path).code)
    }

    @Test
    fun unknownCommandsAndOptionsAreRefused() {
        assertEquals(1, Cli.run("frobnicate").code)
        assertEquals(1, Cli.run("devices", "--bogus").code)
    }
}
