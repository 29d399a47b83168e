/*
 * Loads two saved scan reports from JSON files, matches their apps by package name, and turns the
 * difference into a text summary or pretty-printed JSON. readReport checks the required objects
 * and builds a ReportSnapshot whose apps are keyed by package. diffReports splits two snapshots
 * into added, removed and changed apps plus an unchanged count. renderDiff and renderDiffJson only
 * read the resulting DiffResult. Malformed input stops the flow early: require throws
 * IllegalArgumentException carrying the Chinese message.
 */
package app.noir.cli

import app.noir.core.Category
import app.noir.core.Lang
import app.noir.core.localized
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

/*
 * 比較兩次掃描報告，只輸出新增/移除/變更的套件。
 *
 *  - 純函式：讀報告 → diff → 渲染（文字或 JSON）。
 *  - 只比較兩次報告都出現的套件時才列「變更」，否則新增/移除會重複計算。
 */

internal fun stableCategory(app: ReportApp): String? =
    app.categoryKey ?: Category.entries.firstOrNull {
        // Used when the report has no categoryKey: it matches the display text against each
        // Category's Chinese label exactly, or its English label ignoring case, and returns the
        // enum name. Text matching neither gives null.
        it.localized(Lang.ZH) == app.category ||
            it.localized(Lang.EN).equals(app.category, ignoreCase = true)
    }?.name

/**
 * A missing key and an explicit JSON null both give the fallback, so absent fields never throw
 * here.
 */
private fun JsonObject.string(name: String, fallback: String = ""): String =
    get(name)?.takeUnless { it.isJsonNull }?.asString ?: fallback

private fun JsonObject.number(name: String, fallback: Int = 0): Int =
    get(name)?.takeUnless { it.isJsonNull }?.asInt ?: fallback

private fun JsonObject.stringList(name: String): List<String> {
    val el = get(name) ?: return emptyList()
    // Only a missing key counts as empty; an explicit null reaches this check as JsonNull and
    // fails it.
    require(el.isJsonArray) { "報告格式錯誤：$name 必須是陣列" }
    return el.asJsonArray.map {
        require(it.isJsonPrimitive && it.asJsonPrimitive.isString) { "報告格式錯誤：$name 必須包含字串" }
        it.asString
    }
}

fun readReport(path: String): ReportSnapshot {
    val f = File(path)
    require(f.isFile) { "找不到報告：${f.path}" }
    // The require checks below run only once the root parses as an object; a JSON array or scalar
    // root fails inside asJsonObject instead.
    val root = JsonParser.parseString(f.readText()).asJsonObject
    require(root.get("environment")?.isJsonObject == true) { "報告格式錯誤：缺少 environment 物件" }
    require(root.get("device")?.isJsonObject == true) { "報告格式錯誤：缺少 device 物件" }
    require(root.get("apps")?.isJsonArray == true) { "報告格式錯誤：缺少 apps 陣列" }
    val env = root.getAsJsonObject("environment")
    val device = root.getAsJsonObject("device")
    // associateBy keeps the last entry for a repeated package, so duplicates in one report
    // collapse silently.
    val apps = root.getAsJsonArray("apps").map {
        require(it.isJsonObject) { "報告格式錯誤：應用程式項目不是物件" }
        val o = it.asJsonObject
        val pkg = o.string("package")
        require(pkg.isNotBlank()) { "報告格式錯誤：應用程式項目缺少套件名" }
        // Permissions and endpoints are sorted here so later comparisons and output do not depend
        // on their order in the file.
        ReportApp(
            pkg = pkg, score = o.number("score"), category = o.string("category", "—"),
            permissions = o.stringList("permissions").sorted(),
            endpoints = o.stringList("endpoints").sorted(),
            categoryKey = o.string("categoryKey").ifBlank { null },
        )
    }.associateBy { it.pkg }
    val model = device.string("model")
    val serial = device.string("serial")
    // For example, model "Pixel" with serial "abc" gives "Pixel (abc)"; with both blank the fixed
    // unknown-device text is used.
    val label = when {
        model.isNotBlank() && serial.isNotBlank() -> "$model ($serial)"
        model.isNotBlank() -> model
        serial.isNotBlank() -> serial
        else -> "未知裝置"
    }
    // minScore and limit stay null when absent, which the text renderer prints as "none".
    return ReportSnapshot(
        path = f.path, device = label,
        tool = env.string("tool", "unknown"),
        generated = env.string("generatedAt"),
        apps = apps,
        minScore = env.get("minScore")?.takeUnless { it.isJsonNull }?.asInt,
        limit = env.get("limit")?.takeUnless { it.isJsonNull }?.asInt,
    )
}

fun diffReports(old: ReportSnapshot, new: ReportSnapshot): DiffResult {
    val added = new.apps.values.filter { it.pkg !in old.apps }.sortedWith(
        compareByDescending<ReportApp> { it.score }.thenBy { it.pkg },
    )
    val removed = old.apps.values.filter { it.pkg !in new.apps }.sortedWith(
        compareByDescending<ReportApp> { it.score }.thenBy { it.pkg },
    )
    // Only packages present in both reports are compared, in new-report order before sorting, so
    // an app that is added or removed never also appears as changed.
    val changed = new.apps.keys.filter { it in old.apps }
        .map { AppChange(old.apps.getValue(it), new.apps.getValue(it)) }
        .filter { it.changed }
        // 分數上升最多的排前面，其次是新增權限/端點較多的
        .sortedWith(compareByDescending<AppChange> { it.scoreDelta }
            .thenByDescending { it.addedEndpoints.size + it.addedPermissions.size }
            .thenBy { it.pkg })
    // For example, 10 shared packages with 3 changed leaves 7 unchanged; this is a count only, so
    // the unchanged apps themselves are not kept.
    val unchanged = new.apps.keys.count { it in old.apps } - changed.size
    return DiffResult(old, new, added, removed, changed, unchanged)
}

// ── 渲染 ─────────────────────────────────────────────────────

private fun signed(n: Int): String = if (n > 0) "+$n" else "$n"

/**
 * The header lines come first, then each section with a count. Added and removed lists are capped
 * at 40 entries and changed at 30, and the JSON output carries the full lists.
 */
fun renderDiff(result: DiffResult): String = buildString {
    appendLine("NOIR 比對")
    appendLine("old: ${result.old.path} · ${result.old.device} · ${result.old.generated.ifBlank { "unknown" }}")
    appendLine("new: ${result.new.path} · ${result.new.device} · ${result.new.generated.ifBlank { "unknown" }}")
    appendLine("apps: ${result.old.apps.size} -> ${result.new.apps.size}")
    if (result.filterMismatch) {
        appendLine(
            "警告：報告篩選條件不同（min ${result.old.minScore ?: "none"} -> ${result.new.minScore ?: "none"}、" +
                    "limit ${result.old.limit ?: "none"} -> ${result.new.limit ?: "none"}）",
        )
    }
    // For positive deltas, signed adds a "+"; zero prints as "0" and negatives keep their own
    // minus sign.
    appendLine("regression: ${if (result.regressions) "yes" else "no"}")
    appendLine()

    appendLine("[+] added (${result.added.size})")
    result.added.take(40).forEach {
        appendLine("  + ${it.pkg}  分數 ${it.score}  ${it.category}")
    }
    // For example, 45 added apps print 40 lines followed by a note that 5 more remain.
    if (result.added.size > 40) appendLine("  … 還有 ${result.added.size - 40} 個")
    appendLine()

    appendLine("[-] removed (${result.removed.size})")
    result.removed.take(40).forEach {
        appendLine("  - ${it.pkg}  分數 ${it.score}  ${it.category}")
    }
    if (result.removed.size > 40) appendLine("  … 還有 ${result.removed.size - 40} 個")
    appendLine()

    appendLine("[~] changed (${result.changed.size})")
    result.changed.take(30).forEach { c ->
        appendLine("  ~ ${c.pkg}  ${c.old.score} -> ${c.new.score} (${signed(c.scoreDelta)})  ${c.new.category}")
        // Under each changed app, the permission and endpoint differences are listed in full; only
        // the number of apps is capped.
        c.addedPermissions.forEach { appendLine("      + 權限 $it") }
        c.removedPermissions.forEach { appendLine("      - 權限 $it") }
        c.addedEndpoints.forEach { appendLine("      + 端點 $it") }
        c.removedEndpoints.forEach { appendLine("      - 端點 $it") }
    }
    if (result.changed.size > 30) appendLine("  … 還有 ${result.changed.size - 30} 個")
    appendLine()

    appendLine("[=] unchanged (${result.unchanged})")
}

// ── JSON 輸出 ────────────────────────────────────────────────

private fun snapshotJson(s: ReportSnapshot): JsonObject = JsonObject().apply {
    // The snapshot summary writes the app count only, not the apps, and leaves out minScore and
    // limit.
    addProperty("path", s.path)
    addProperty("device", s.device)
    addProperty("tool", s.tool)
    addProperty("generatedAt", s.generated)
    addProperty("apps", s.apps.size)
}

private fun appJson(a: ReportApp): JsonObject = JsonObject().apply {
    addProperty("package", a.pkg)
    addProperty("score", a.score)
    addProperty("category", a.category)
    // The key is written only when present, so readers must treat a missing categoryKey as
    // unknown.
    a.categoryKey?.let { addProperty("categoryKey", it) }
    add("permissions", JsonArray().also { arr -> a.permissions.forEach { arr.add(it) } })
    add("endpoints", JsonArray().also { arr -> a.endpoints.forEach { arr.add(it) } })
}

/**
 * Every added, removed and changed entry is written here, with no cap, unlike the text view.
 */
fun renderDiffJson(result: DiffResult): String {
    val o = JsonObject()
    o.add("old", snapshotJson(result.old))
    o.add("new", snapshotJson(result.new))
    o.addProperty("regression", result.regressions)
    o.addProperty("unchanged", result.unchanged)
    o.add("added", JsonArray().also { arr -> result.added.forEach { arr.add(appJson(it)) } })
    o.add("removed", JsonArray().also { arr -> result.removed.forEach { arr.add(appJson(it)) } })
    o.add("changed", JsonArray().also { arr ->
        result.changed.forEach { c ->
            arr.add(JsonObject().apply {
                addProperty("package", c.pkg)
                c.old.categoryKey?.let { addProperty("oldCategoryKey", it) }
                c.new.categoryKey?.let { addProperty("newCategoryKey", it) }
                addProperty("oldScore", c.old.score)
                addProperty("newScore", c.new.score)
                addProperty("delta", c.scoreDelta)
                add("addedPermissions", JsonArray().also { a -> c.addedPermissions.forEach { a.add(it) } })
                add("removedPermissions", JsonArray().also { a -> c.removedPermissions.forEach { a.add(it) } })
                add("addedEndpoints", JsonArray().also { a -> c.addedEndpoints.forEach { a.add(it) } })
                add("removedEndpoints", JsonArray().also { a -> c.removedEndpoints.forEach { a.add(it) } })
            })
        }
    })
    return GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(o)
}
