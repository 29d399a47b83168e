/*
 * Builds the whole Markdown report as one string in memory, in English when lang is EN and in
 * Chinese for any other value. It writes a header list with the device, run details and risk
 * counts, then a recommendations table, then one line per data type naming the apps that hold it.
 * It ends with one section per app category listing each app's score, permissions and endpoints.
 * Nothing here reads or writes files.
 */
package app.noir.core

/** The report as Markdown: the same facts as the HTML page, apps grouped by category. */
object ReportMarkdown {

    fun render(device: Device, meta: ReportMeta, apps: List<AppEntry>, recommendations: List<Recommendation>, lang: Lang): String {
        fun tr(zh: String, en: String) = if (lang == Lang.EN) en else zh
        // Counts recommendations per risk string; only the keys HIGH, MED and LOW are printed
        // below, and an absent key prints as 0.
        val risks = recommendations.groupingBy { it.risk }.eachCount()
        return buildString {
            appendLine("# NOIR ${tr("報告", "report")}")
            appendLine()
            appendLine("- ${tr("裝置", "Device")}: ${device.model} (`${device.serial}`)")
            appendLine("- Android: ${meta.android} (SDK ${meta.sdk})")
            appendLine("- ${tr("時間", "Time")}: ${meta.generatedAt}")
            appendLine("- ${tr("工具", "Tool")}: ${meta.tool} · ${meta.host}")
            appendLine("- HIGH ${risks["HIGH"] ?: 0} · MED ${risks["MED"] ?: 0} · LOW ${risks["LOW"] ?: 0} · ${tr("共標記 ${apps.size} 個項目", "${apps.size} items flagged")}")
            appendLine()
            appendLine("## ${tr("建議", "Recommendations")}")
            appendLine()
            if (recommendations.isEmpty()) appendLine(tr("沒有建議", "No recommendations"))
            else {
                appendLine("| ${tr("套件", "Package")} | ${tr("動作", "Action")} | ${tr("風險", "Risk")} | ${tr("原因", "Reason")} | ${tr("可自動", "Auto-safe")} |")
                appendLine("|---|---|---|---|---|")
                recommendations.forEach {
                    // Only the reason passes through cell(), so a reason containing a pipe or a
                    // line break cannot split the table row. Auto-safe rows get a check mark and
                    // the rest an empty cell.
                    appendLine("| `${it.pkg}` | ${it.action.localized(lang)} | ${it.risk} | ${cell(it.reason)} | ${if (it.autoSafe) "✓" else ""} |")
                }
            }
            appendLine()
            appendLine("## ${tr("資料類型", "Data types")}")
            appendLine()
            // Walks DataType in declaration order and skips types no app holds; after each holder,
            // any leak targets recorded for that type follow an arrow, as in `com.a` → h1, h2.
            DataType.entries.forEach { type ->
                val holders = apps.filter { type in it.dataTypes }
                if (holders.isNotEmpty()) appendLine("- ${type.localized(lang)}: " + holders.joinToString(", ") { app ->
                    "`${app.pkg}`" + (app.leaks[type]?.let { " → ${it.joinToString(", ")}" } ?: "")
                })
            }
            apps.groupBy { it.category }.toList().sortedWith(ByGroupSizeDescending()).forEach { (category, members) ->
                appendLine()
                appendLine("## ${category.localized(lang)} (${members.size})")
                appendLine()
                // Highest score first, ties by package name: com.b at 9 precedes com.a at 7, and
                // two apps both at 7 list com.a before com.b.
                members.sortedWith(compareByDescending<AppEntry> { it.score }.thenBy { it.pkg }).forEach { app ->
                    appendLine("### `${app.pkg}` · ${tr("分數", "score")} ${app.score}${if (app.isSystem) " · " + tr("系統", "system") else ""}")
                    if (app.permissions.isNotEmpty()) appendLine("- ${tr("權限", "Permissions")}: ${app.permissions.joinToString(", ")}")
                    app.endpoints.forEach { appendLine("- <$it>") }
                }
            }
        }
    }

    /**
     * Escapes pipes and turns newlines into spaces, so "a|b\nc" becomes "a\|b c".
     */
    private fun cell(s: String) = s.replace("|", "\\|").replace("\n", " ")
}
