/*
 * Calls the core objects directly in the test JVM, without a device. It covers Dumpsys parsing,
 * Rules scoring, host extraction, ignore rules, domain classes, Advisor ordering, HTML escaping,
 * Classifier keywords and ApkScan URL extraction. The app() helper builds entries whose score
 * comes from Rules.score on the same inputs, so every entry agrees with the scoring rules.
 */
package app.noir

import app.noir.core.ActionType
import app.noir.core.Advisor
import app.noir.core.AppEntry
import app.noir.core.Category
import app.noir.core.Classifier
import app.noir.core.Device
import app.noir.core.DomainClass
import app.noir.core.Domains
import app.noir.core.Exposure
import app.noir.core.IgnoreRules
import app.noir.core.Lang
import app.noir.core.ReportHtml
import app.noir.core.ReportMeta
import app.noir.core.Rules
import app.noir.core.adb.Dumpsys
import app.noir.core.apk.ApkScan
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The rules that the scan and its reports rest on. */
class RulesTest {

    private fun app(pkg: String, perms: List<String> = emptyList(), eps: List<String> = emptyList(), system: Boolean = false, category: Category = Category.OTHER) =
        AppEntry(pkg, "1", system, false, null, perms, eps, Rules.score(perms, eps, system, false), category)

    @Test
    fun dumpsysKeepsGrantsInTheirPackageAndSharesSharedUserGrants() {
        // Only grants under Package [a.b] count for a.b: READ_SMS is dropped because
        // granted=false, and RECORD_AUDIO under Registered ContentProviders is not attached. c.d
        // appears only through the shared user's PackageSetting line and takes that block's grant.
        val meta = Dumpsys.parse(
            """
            Packages:
              Package [a.b] (1):
                appId=10001
                flags=[ DEBUGGABLE HAS_CODE ]
                installerPackageName=null
                  android.permission.CAMERA: granted=true
                  android.permission.READ_SMS: granted=false
            Registered ContentProviders:
                  android.permission.RECORD_AUDIO: granted=true
            Shared users:
              SharedUser [sys] (2):
                appId=1000
                  PackageSetting{3 c.d/1000}
                  android.permission.READ_PRIVILEGED_PHONE_STATE: granted=true
            """.trimIndent()
        )
        val ab = meta.getValue("a.b")
        assertEquals(setOf("CAMERA"), ab.perms)
        // The DEBUGGABLE flag sets debuggable, and installerPackageName=null parses to a null
        // installer, not the text "null".
        assertTrue(ab.debuggable && !ab.isSystem)
        assertNull(ab.installer)
        val cd = meta.getValue("c.d")
        assertEquals(setOf("READ_PRIVILEGED_PHONE_STATE"), cd.perms)
        // c.d is reported as system, with the shared user name sys and appId 1000 taken from its
        // block.
        assertTrue(cd.isSystem)
        assertEquals("sys", cd.sharedUser)
        assertEquals("1000", cd.appId)
    }

    @Test
    fun scoreAndHostsFollowTheDocumentedRules() {
        // CAMERA and QUERY_ALL_PACKAGES, an upload endpoint and a system app together score 9.
        assertEquals(9, Rules.score(listOf("CAMERA", "QUERY_ALL_PACKAGES"), listOf("https://x.example.com/upload?id=1"), true, false))
        // A query key alone does not make a URL an upload.
        assertFalse(Rules.isUpload("https://x.example.com/page?log=1"))
        // An IPv6 literal host and localhost give null; otherwise user info and port are dropped
        // and the name is lowercased.
        assertNull(Exposure.hostOf("https://[fe80::1]:8443/x"))
        assertEquals("api.example.com", Exposure.hostOf("https://user@API.example.com:443/v1"))
        assertNull(Exposure.hostOf("https://localhost/x"))
        // Full-line and trailing # comments are cut, and only com.a counts as a package. The
        // domain rule matches subdomains regardless of case and trailing dot, but not a name that
        // merely ends in the same letters.
        val rules = IgnoreRules.parse(sequenceOf("# c", "com.a  # trailing", "domain *.Example.COM.", "host nodot"))
        assertEquals(setOf("com.a"), rules.packages)
        assertTrue(rules.ignoresHost("api.example.com"))
        assertFalse(rules.ignoresHost("badexample.com"))
        assertEquals(DomainClass.TRACKER, Domains.classify("push.log.example.com"))
        assertEquals(DomainClass.REVIEW, Domains.classify("status.example.com"))
    }

    @Test
    fun advisorOrdersByRiskAndKeepsOneItemPerAction() {
        val telemetry = app("t.x", listOf("PACKAGE_USAGE_STATS"), listOf("https://a.example.com/report", "https://b.example.com/collect"), system = true, category = Category.TELEMETRY)
        // The telemetry app is passed twice, yet one item per action comes back. Items are ordered
        // HIGH, MED, LOW, and only the usage-stats app-op is auto-safe.
        val recs = Advisor.advise(listOf(telemetry, telemetry, app("com.android.systemui", category = Category.ADS)), Lang.ZH)
        assertEquals(listOf(ActionType.REVIEW, ActionType.APPOP_USAGE_STATS, ActionType.BLOCK_DNS), recs.map { it.action })
        assertEquals(listOf("HIGH", "MED", "LOW"), recs.map { it.risk })
        assertEquals(listOf(false, true, false), recs.map { it.autoSafe })
    }

    @Test
    fun htmlReportEscapesTextAndHoldsTheAnchorsItsEnhancersUse() {
        // Angle brackets in the package and the endpoint query must come out escaped.
        val evil = app("com.<b>x", listOf("READ_SMS"), listOf("https://up.example.com/upload?a=<i>"))
        val html = ReportHtml.render(Device("S", "device", "M&M"), ReportMeta(tool = "NOIR"), listOf(evil), emptyList(), Lang.ZH)
        assertTrue(html.contains("com.&lt;b&gt;x") && !html.contains("<b>x") && html.contains("M&amp;M"))
        assertTrue(html.contains("<section>") && html.contains("<footer>") && html.contains("共標記 1 個項目"))
        // These CSS hooks must stay in the page.
        listOf("--red", ".risk-table", ".badge.high", ".mono", ".dim").forEach { assertTrue(html.contains(it), it) }
        assertTrue(html.contains("up.example.com"))
    }

    @Test
    fun keywordsAndUrlsAreFoundAtTheEdgesOfTheirText() {
        // A package-name keyword alone yields TELEMETRY, while an /ads path at the very end of one
        // URL yields ADS.
        assertEquals(Category.TELEMETRY, Classifier.category("com.example.analytics", emptyList(), emptyList()))
        assertEquals(Category.ADS, Classifier.category("com.example.x", listOf("https://a.example.com/ads", "https://b.example.com/"), emptyList()))
        // A dex string of 104 characters has the length byte 'h' right before it.
        val url = "https://" + "a".repeat(84) + ".example.com"
        val apk = File.createTempFile("noir", ".apk").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("classes.dex"))
            // The bytes are a zero, the length byte, the URL and eight zero bytes. The scan must
            // return the URL starting at "https" even with an 'h' just before it.
            zip.write(byteArrayOf(0, url.length.toByte()) + url.toByteArray() + ByteArray(8))
        }
        assertEquals(listOf(url), ApkScan.urls(apk))
    }
}
