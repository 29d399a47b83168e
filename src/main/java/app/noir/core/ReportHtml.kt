/*
 * Renders a scan as one HTML page with inline CSS and no external assets. The page starts with a
 * header giving the device, Android version, time, tool, and recommendation counts per risk.
 * Sections follow for recommendations, category counts, data types with the apps that hold each,
 * and a table of every app. Every string taken from the scan passes through esc before insertion.
 * Everything is built in one StringBuilder in a fixed section order.
 */
package app.noir.core

/**
 * The report as one self-contained HTML page: header, recommendations, categories, data types
 * and all apps. Other sections (sideload list, guide) are inserted before the first literal
 * `<section>` later, and use the classes and colours defined in the page's CSS.
 */
object ReportHtml {

    /**
     * The high, med and low badge classes take their colours from the --red, --amber and --green
     * variables declared here.
     */
    private const val CSS = """
:root { --bg:#101218; --fg:#e6e6ea; --dim:#8a8d99; --red:#ff5d6c; --amber:#ffb547; --green:#5fd39a; --line:#2a2d38; }
body { margin:0 auto; max-width:1100px; padding:24px; background:var(--bg); color:var(--fg); font:15px/1.5 system-ui, sans-serif; }
h1 { margin:0 0 4px; letter-spacing:.2em; } h2 { border-bottom:1px solid var(--line); padding-bottom:4px; }
header .stats span { display:inline-block; margin:8px 16px 0 0; }
.dim { color:var(--dim); } .mono { font-family:ui-monospace, monospace; font-size:13px; }
.risk-table { width:100%; border-collapse:collapse; } .risk-table th, .risk-table td { text-align:left; padding:6px 8px; border-bottom:1px solid var(--line); vertical-align:top; }
.badge { display:inline-block; padding:1px 8px; border-radius:9px; font-size:12px; font-weight:600; color:#111; }
.badge.high { background:var(--red); } .badge.med { background:var(--amber); } .badge.low { background:var(--green); }
footer { margin-top:32px; color:var(--dim); font-size:13px; }
"""

    fun render(device: Device, meta: ReportMeta, apps: List<AppEntry>, recommendations: List<Recommendation>, lang: Lang): String {
        // Any language other than Lang.EN gets the first (zh) text.
        fun tr(zh: String, en: String) = if (lang == Lang.EN) en else zh
        // Counts recommendations per risk string. The header shows only HIGH, MED and LOW, so
        // other values are counted but not displayed; for example, 2 HIGH and 1 LOW display as 2,
        // 0 and 1.
        val risks = recommendations.groupingBy { it.risk }.eachCount()
        val sb = StringBuilder()
        sb.append("<!DOCTYPE html>\n<html lang=\"").append(if (lang == Lang.EN) "en" else "zh-Hant").append("\">\n<head>\n<meta charset=\"utf-8\">\n")
        // The title falls back to the serial when the model is blank.
        sb.append("<title>NOIR ").append(esc(tr("報告", "report"))).append(" · ").append(esc(device.model.ifBlank { device.serial })).append("</title>\n")
        sb.append("<style>").append(CSS).append("</style>\n</head>\n<body>\n<header>\n<h1>NOIR</h1>\n")
        sb.append("<div class=\"dim\">").append(esc(tr("裝置", "Device"))).append(" ").append(esc(device.model)).append(" <span class=\"mono\">")
            .append(esc(device.serial)).append("</span> · Android ").append(esc(meta.android)).append(" · ")
            .append(esc(meta.generatedAt)).append(" · ").append(esc(meta.tool)).append("</div>\n<div class=\"stats\">")
        for ((risk, css) in listOf("HIGH" to "high", "MED" to "med", "LOW" to "low")) {
            // The risk label is a fixed constant here, so it is appended without esc; a risk with
            // no recommendations shows 0.
            sb.append("<span><span class=\"badge ").append(css).append("\">").append(risk).append("</span> ").append(risks[risk] ?: 0).append("</span>")
        }
        sb.append("<span>").append(esc(tr("共標記 ${apps.size} 個項目", "${apps.size} items flagged"))).append("</span></div>\n</header>\n")

        sb.append("<section>\n<h2>").append(esc(tr("建議", "Recommendations"))).append("</h2>\n")
        if (recommendations.isEmpty()) sb.append("<p class=\"dim\">").append(esc(tr("沒有建議", "No recommendations"))).append("</p>\n")
        else {
            sb.append("<table class=\"risk-table\">\n<tr><th>").append(esc(tr("套件", "Package"))).append("</th><th>").append(esc(tr("動作", "Action")))
                .append("</th><th>").append(esc(tr("風險", "Risk"))).append("</th><th>").append(esc(tr("原因", "Reason"))).append("</th><th>")
                .append(esc(tr("可自動", "Auto-safe"))).append("</th></tr>\n")
            for (r in recommendations) {
                // Auto-safe recommendations get a check mark, and the others leave that cell
                // empty.
                sb.append("<tr><td class=\"mono\">").append(esc(r.pkg)).append("</td><td>").append(esc(r.action.localized(lang)))
                    .append("</td><td><span class=\"badge ").append(badge(r.risk)).append("\">").append(esc(r.risk)).append("</span></td><td>")
                    .append(esc(r.reason)).append("</td><td>").append(if (r.autoSafe) "✓" else "").append("</td></tr>\n")
            }
            sb.append("</table>\n")
        }
        sb.append("</section>\n")

        sb.append("<section>\n<h2>").append(esc(tr("分類", "Categories"))).append("</h2>\n<table class=\"risk-table\">\n")
        // Categories are counted under their localized names and listed largest first.
        // ByCountDescending ranks ties equal and sortedWith is stable, so tied categories keep the
        // order in which they first appear in apps.
        LocalizedCategoryGrouping(apps, lang).eachCount().toList().sortedWith(ByCountDescending()).forEach { (category, count) ->
            sb.append("<tr><td>").append(esc(category)).append("</td><td>").append(count).append("</td></tr>\n")
        }
        sb.append("</table>\n</section>\n")

        sb.append("<section>\n<h2>").append(esc(tr("資料類型", "Data types"))).append("</h2>\n<table class=\"risk-table\">\n")
        // Each DataType, in enum order, is paired with the apps that hold it. Types no app holds
        // are dropped, and the rest are ordered by holder count, most first, with ties kept in
        // enum order.
        DataType.entries.map { type -> type to apps.filter { type in it.dataTypes } }.filter { it.second.isNotEmpty() }
            .sortedWith(ByGroupSizeDescending()).forEach { (type, holders) ->
                sb.append("<tr><td>").append(esc(type.localized(lang))).append("</td><td>")
                holders.forEach { app ->
                    sb.append("<div><span class=\"mono\">").append(esc(app.pkg)).append("</span>")
                    // Hosts are shown only when the app's leaks map has an entry for this type.
                    app.leaks[type]?.let { hosts -> sb.append(" <span class=\"dim\">→ ").append(esc(hosts.joinToString(", "))).append("</span>") }
                    sb.append("</div>")
                }
                sb.append("</td></tr>\n")
            }
        sb.append("</table>\n</section>\n")

        sb.append("<section>\n<h2>").append(esc(tr("全部應用程式", "All apps"))).append("</h2>\n<table class=\"risk-table\">\n<tr><th>")
            .append(esc(tr("分數", "Score"))).append("</th><th>").append(esc(tr("套件", "Package"))).append("</th><th>").append(esc(tr("分類", "Category")))
            .append("</th><th>").append(esc(tr("權限", "Permissions"))).append("</th><th>").append(esc(tr("端點", "Endpoints"))).append("</th></tr>\n")
        // This table sorts by score, then package, whatever order apps arrived in.
        apps.sortedWith(compareByDescending<AppEntry> { it.score }.thenBy { it.pkg }).forEach { app ->
            sb.append("<tr><td>").append(app.score).append("</td><td class=\"mono\">").append(esc(app.pkg))
            if (app.isSystem) sb.append(" <span class=\"dim\">").append(esc(tr("系統", "system"))).append("</span>")
            // Each endpoint is escaped on its own before joining with <br>, so the breaks stay
            // markup while endpoint text cannot add tags.
            sb.append("</td><td>").append(esc(app.category.localized(lang))).append("</td><td class=\"mono\">").append(esc(app.permissions.joinToString(" ")))
                .append("</td><td class=\"mono\">").append(app.endpoints.joinToString("<br>") { esc(it) }).append("</td></tr>\n")
        }
        sb.append("</table>\n</section>\n")
        sb.append("<footer>").append(esc(meta.tool)).append(" · ").append(esc(meta.host)).append(" · ")
            .append(esc(tr("只讀盤點；沒有變更裝置", "read-only inventory; nothing on the device was changed"))).append("</footer>\n</body>\n</html>\n")
        return sb.toString()
    }

    /**
     * Any risk other than HIGH or MED, including unexpected strings, gets the low style.
     */
    private fun badge(risk: String) = when (risk) { "HIGH" -> "high"; "MED" -> "med"; else -> "low" }

    /**
     * & is replaced first so that the entities made by the later replacements are not escaped
     * again: < becomes &lt;, not &amp;lt;.
     */
    private fun esc(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
