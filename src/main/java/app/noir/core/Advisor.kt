/*
 * Turns scanned app entries into ranked privacy recommendations. Each app may get a usage-stats
 * appop revocation, a manual review and a DNS block, with wording chosen by the requested
 * language. The combined list is then deduplicated per package and action and ordered by risk,
 * then by action declaration order.
 */
package app.noir.core

/**
 * Suggests privacy hardening actions for the given apps.
 */
object Advisor {
    /** Built-in set of core packages that are never flagged for review. */
    private val CORE = setOf(
        "com.miui.securitycenter", "com.miui.guardprovider", "com.xiaomi.xmsf",
        "com.xiaomi.digitalkey", "com.android.systemui", "com.miui.home",
        "com.android.settings", "com.android.phone", "com.android.mms",
        "com.android.incallui",
    )

    /**
     * Each app adds at most one item per action. distinctBy keeps the first occurrence, so if a
     * package appears twice in the input, only its first entry's item survives for each action.
     */
    fun advise(apps: List<AppEntry>, lang: Lang = Lang.ZH): List<Recommendation> {
        val out = mutableListOf<Recommendation>()
        for (a in apps) {
            // The package named android is skipped, so it never receives a recommendation.
            if (a.pkg == "android") continue
            // Only flag usage-stats readers that are themselves system telemetry apps.
            if ("PACKAGE_USAGE_STATS" in a.permissions && a.category == Category.TELEMETRY && a.isSystem) {
                out += Recommendation(
                    a.pkg, ActionType.APPOP_USAGE_STATS, "MED",
                    when (lang) {
                        Lang.ZH -> "遙測類系統應用程式可讀取應用程式使用統計"
                        Lang.EN -> "system telemetry app can read app usage stats"
                    }, autoSafe = true,
                )
            }
            // Telemetry and ads apps outside CORE get a review item. System ones rank HIGH and are
            // pointed to DNS blocking, and others rank MED.
            if (a.category == Category.TELEMETRY || a.category == Category.ADS) {
                if (a.pkg !in CORE) {
                    out += Recommendation(
                        a.pkg, ActionType.REVIEW,
                        if (a.isSystem) "HIGH" else "MED",
                        when {
                            a.isSystem && lang == Lang.ZH -> "遙測/廣告類系統元件，無法解除安裝，建議 DNS 層攔截"
                            a.isSystem -> "telemetry/ads system component; cannot be uninstalled, block it at the DNS layer"
                            lang == Lang.ZH -> "遙測/廣告密度高，評估後決定是否保留"
                            else -> "heavy telemetry/ads; decide after review whether to keep it"
                        },
                        autoSafe = false,
                    )
                }
            }
            // DNS blocking is suggested only for upload-bearing categories with several upload hosts.
            val uploadCat = a.category == Category.TELEMETRY || a.category == Category.LOCATION ||
                a.category == Category.ADS
            // An app needs at least two hosts from Exposure.uploadHosts; with exactly one, no DNS
            // suggestion is made.
            if (Exposure.uploadHosts(a).size >= 2 && uploadCat) {
                out += Recommendation(
                    a.pkg, ActionType.BLOCK_DNS, "LOW",
                    when (lang) {
                        Lang.ZH -> "存在多個上報端點，可在 DNS 層攔截"
                        Lang.EN -> "several upload endpoints; block them at the DNS layer"
                    }, autoSafe = false,
                )
            }
        }
        // distinct per (pkg, action), stable sort by (risk order, actionType ordinal)
        return out.distinctBy { it.pkg to it.action }
            .sortedWith(compareBy({ riskRank(it.risk) }, { it.action.ordinal }))
    }

    /**
     * HIGH maps to 0 and MED to 1. LOW and any unrecognised string map to 2, so they sort last.
     */
    private fun riskRank(r: String) = when (r) { "HIGH" -> 0; "MED" -> 1; else -> 2 }
}
