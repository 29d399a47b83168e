/*
 * Classifies hostnames found in each app's upload endpoints into tracker, review and functional
 * groups for export. The export path takes each endpoint URL, reduces it to a host, drops ignored
 * and test hosts, then classifies the rest by matching their dot-separated labels against fixed
 * word lists, with blocking lists taking precedence over functional ones.
 */
package app.noir.core

/** Extracts hostnames the apps contact. Pure and deterministic. */
object Domains {

    private val IGNORED_HOSTS = setOf(
        "schemas.android.com",
        "www.w3.org",
        "w3.org",
        "xmlpull.org",
        "jakarta.apache.org",
        "apache.org",
        "ns.adobe.com",
        "xml.apache.org",
        "java.sun.com",
        "www.bea.com",
        "github.com",
        "githubusercontent.com",
        "codeberg.org",
        "schemas.microsoft.com",
        "developer.android.com",
        "issuetracker.google.com",
        "youtrack.jetbrains.com",
        "localhost",
    )

    private val IPV4 = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")
    /**
     * Accepts any string of hex digits and colons, so isIgnored also requires a colon; without it
     * a hex-only host such as "beef" would be ignored.
     */
    private val IPV6 = Regex("^[0-9a-fA-F:]+$")

    // Hosts that exist for real functionality (push, login, updates...).
    private val FUNCTIONAL_LABELS = setOf(
        "push", "xmpush", "mipush", "fcm", "gcm", "mtalk", "firebase", "jpush", "getui",
        "account", "accounts", "login", "passport", "oauth", "sso", "signin",
        "update", "updater", "ota", "download", "dl",
        "pay", "mipay", "alipay", "unionpay", "wallet",
        "play", "vending", "market", "appstore",
        "cloud", "micloud", "icloud", "backup", "sync", "connect",
    )

    /**
     * Compared as whole labels, so "fcm.googleapis.com" is functional through both "fcm" and
     * "googleapis".
     */
    private val FUNCTIONAL_DOMAIN_LABELS = listOf("googleapis", "gstatic", "oppomobile", "heytapmobi")

    // Hosts that exist to report usage or track the user.
    private val BLOCK_EXACT = setOf("log", "logs", "ads", "ad", "mon", "px", "ut", "mam", "up4")

    private val BLOCK_PREFIXES = listOf(
        "applog", "errlog", "errnewlog", "rtlog", "rtapplog", "uplog", "apmlog",
        "aegis-log",
        "monitor", "beacon", "track", "collect", "crash", "metrics", "telemetry",
        "umeng", "appsflyer", "adjust", "oceanengine", "zijieapi", "qplus", "snssdk",
        "cnzz", "growingio", "sensorsdata", "mixpanel", "amplitude", "pangle",
        "sigmob", "adashx", "pingma", "talkingdata", "bugtrace", "huatuo",
        "apmplus", "coverage", "zxid", "oaid", "wkanx", "videoreport",
    )

    private val BLOCK_CONTAINS = listOf("report", "analytics")

    // Labels marking test or staging hosts; such hosts are left out of the export.
    private val TEST_LABELS = setOf(
        "test", "testing", "staging", "stg", "dev", "daily", "preview", "sandbox",
    )

    /** Unique hosts seen across all apps, grouped by classification and sorted, ready for the three exports. */
    fun export(apps: List<AppEntry>): DomainExport {
        // Sorted sets remove duplicate hosts across apps and keep each list in string order.
        val trackers = sortedSetOf<String>()
        val review = sortedSetOf<String>()
        val functional = sortedSetOf<String>()
        for (app in apps) {
            for (url in app.uploadEndpoints) {
                // URLs for which no host can be taken are skipped.
                val host = Exposure.hostOf(url) ?: continue
                // Test hosts are dropped here, before classify, which would otherwise place them
                // in review.
                if (isIgnored(host) || isTestHost(host)) continue
                when (classify(host)) {
                    DomainClass.TRACKER -> trackers.add(host)
                    DomainClass.REVIEW -> review.add(host)
                    DomainClass.FUNCTIONAL -> functional.add(host)
                }
            }
        }
        return DomainExport(trackers.toList(), review.toList(), functional.toList())
    }

    /**
     * Order decides the result: "push.umeng.com" is a tracker because the "umeng" prefix is
     * checked before the functional label "push".
     */
    fun classify(host: String): DomainClass {
        val labels = host.lowercase().split('.')
        if (labels.any { it in TEST_LABELS }) return DomainClass.REVIEW
        if (labels.any { it in BLOCK_EXACT }) return DomainClass.TRACKER
        // BLOCK_PREFIXES match a label prefix ("applog-cn"); BLOCK_CONTAINS match anywhere in a
        // label ("myreport").
        if (labels.any { label -> BLOCK_PREFIXES.any { label.startsWith(it) } || BLOCK_CONTAINS.any { label.contains(it) } }) {
            return DomainClass.TRACKER
        }
        // "stat" and "stats" must be whole labels, while "statistic" also matches longer labels
        // such as "statistics".
        if (labels.any { it == "stat" || it == "stats" || it.startsWith("statistic") }) {
            return DomainClass.TRACKER
        }
        if (labels.any { it in FUNCTIONAL_LABELS }) return DomainClass.FUNCTIONAL
        if (labels.any { it in FUNCTIONAL_DOMAIN_LABELS }) return DomainClass.FUNCTIONAL
        // Hosts matching no list, such as "api.example.com", go to review.
        return DomainClass.REVIEW
    }

    fun isTestHost(host: String): Boolean =
        host.lowercase().split('.').any { it in TEST_LABELS }

    fun isIgnored(host: String): Boolean {
        val h = host.lowercase()
        // Only exact names match, so "raw.githubusercontent.com" is not ignored by this check.
        if (h in IGNORED_HOSTS) return true
        if (IPV4.matches(h)) return true
        if (':' in h && IPV6.matches(h)) return true
        return false
    }
}
