/*
 * Loads a JSON report file into a FullReport, building the device, environment metadata, app
 * entries and recommendations from its top-level fields. A missing environment or device object, a
 * missing apps array, an app item that is not an object, a blank app package or a malformed string
 * array stops the read with an exception. Recommendation items that are not objects or have a
 * blank package are skipped instead. Small JsonObject readers treat an absent field and JSON null
 * the same way, and categoryOf and actionOf map stored keys or labels back to enum values.
 */
package app.noir.cli

import app.noir.core.ActionType
import app.noir.core.AppEntry
import app.noir.core.Category
import app.noir.core.Device
import app.noir.core.Lang
import app.noir.core.Recommendation
import app.noir.core.ReportMeta
import app.noir.core.localized
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

fun readFullReport(path: String): FullReport {
    val file = File(path)
    // require throws before anything is read, so a missing path or a directory fails with a
    // message that names the path.
    require(file.isFile) { "找不到報告：${file.path}" }
    // parseString throws on malformed JSON, and asJsonObject throws if the top-level value is not
    // an object.
    val root = JsonParser.parseString(file.readText()).asJsonObject
    val environment = root["environment"]?.takeIf(JsonElement::isJsonObject)?.asJsonObject
        ?: error("報告格式錯誤：缺少 environment 物件")
    val device = root["device"]?.takeIf(JsonElement::isJsonObject)?.asJsonObject
        ?: error("報告格式錯誤：缺少 device 物件")
    val apps = root["apps"]?.takeIf(JsonElement::isJsonArray)?.asJsonArray
        ?: error("報告格式錯誤：缺少 apps 陣列")
    // One bad app item fails the whole read; app items are never skipped.
    val parsed = apps.map { element ->
        require(element.isJsonObject) { "報告格式錯誤：應用程式項目不是物件" }
        element.asJsonObject.let { item ->
            val packageName = item.string("package")
            require(packageName.isNotBlank()) { "報告格式錯誤：應用程式項目缺少套件名" }
            // The score becomes 0 when it is absent or null, and missing boolean flags default to
            // false.
            AppEntry(
                pkg = packageName,
                uid = item.string("uid"),
                isSystem = item.bool("system", default = false),
                debuggable = item.bool("debuggable", default = false),
                installer = item.stringOrNull("installer"),
                permissions = item.strings("permissions"),
                endpoints = item.strings("endpoints"),
                score = item.int("score") ?: 0,
                category = categoryOf(item.string("categoryKey"), item.string("category")),
                vendor = item.stringOrNull("vendor"),
                sharedUid = item.stringOrNull("sharedUid"),
            )
        }
    }
    // Recommendations are optional: a missing or non-array field gives an empty list.
    val recommendations = root["recommendations"]?.takeIf(JsonElement::isJsonArray)?.asJsonArray
        ?.mapNotNull { element ->
            if (!element.isJsonObject) return@mapNotNull null
            element.asJsonObject.let { item ->
                val packageName = item.string("package")
                // Returning null from let makes this item's result null, and mapNotNull then drops
                // it.
                if (packageName.isBlank()) return@let null
                Recommendation(
                    pkg = packageName,
                    action = actionOf(item.string("actionKey"), item.string("action")),
                    risk = item.string("risk", "LOW"),
                    reason = item.string("reason"),
                    autoSafe = item.bool("autoSafe", default = false),
                )
            }
        }.orEmpty()
    // The device state is not read from the report and is always "device". minScore and limit stay
    // null when absent.
    return FullReport(
        device = Device(
            serial = device.string("serial"),
            state = "device",
            model = device.string("model"),
            product = device.string("product"),
        ),
        meta = ReportMeta(
            tool = environment.string("tool"),
            host = environment.string("host"),
            android = environment.string("android"),
            sdk = environment.string("sdk"),
            build = environment.string("build"),
            fingerprint = environment.string("fingerprint"),
            user = environment.string("user"),
            generatedAt = environment.string("generatedAt"),
            minScore = environment.int("minScore"),
            limit = environment.int("limit"),
        ),
        apps = parsed,
        recommendations = recommendations,
    )
}

// Matches by enum name first, then by the localized label.
private fun categoryOf(key: String, fallback: String): Category =
    Category.entries.firstOrNull { it.name == key }
        ?: Category.entries.firstOrNull { it.localized(Lang.ZH) == fallback || it.localized(Lang.EN).equals(fallback, ignoreCase = true) }
        ?: Category.OTHER

/**
 * Uses the same lookup order as categoryOf: the enum name first, then an exact label match, and
 * REVIEW when neither matches.
 */
private fun actionOf(key: String, fallback: String): ActionType =
    ActionType.entries.firstOrNull { it.name == key }
        ?: ActionType.entries.firstOrNull { it.label == fallback }
        ?: ActionType.REVIEW

/**
 * An absent or null field gives the default. A number or boolean is returned as its text.
 */
private fun JsonObject.string(name: String, default: String = ""): String =
    this[name]?.takeUnless(JsonElement::isJsonNull)?.asString ?: default

/**
 * Like string, but returns null instead of a default, so optional fields such as installer stay
 * null.
 */
private fun JsonObject.stringOrNull(name: String): String? =
    this[name]?.takeUnless(JsonElement::isJsonNull)?.asString

/**
 * A fractional number such as 7.9 is truncated to 7, and a non-numeric string throws.
 */
private fun JsonObject.int(name: String): Int? =
    this[name]?.takeUnless(JsonElement::isJsonNull)?.asInt

/**
 * A non-boolean primitive is parsed as text, so "yes" or 1 reads as false.
 */
private fun JsonObject.bool(name: String, default: Boolean = false): Boolean =
    this[name]?.takeUnless(JsonElement::isJsonNull)?.asBoolean ?: default

/**
 * A missing field gives an empty list, but JSON null fails the array check, unlike in the scalar
 * readers.
 */
private fun JsonObject.strings(name: String): List<String> {
    val value = this[name] ?: return emptyList()
    require(value.isJsonArray) { "報告格式錯誤：$name 必須是陣列" }
    return value.asJsonArray.map { item ->
        require(item.isJsonPrimitive && item.asJsonPrimitive.isString) { "報告格式錯誤：$name 必須包含字串" }
        item.asString
    }
}
