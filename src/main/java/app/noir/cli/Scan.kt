/*
 * Scans the connected phone and writes the report files. scan reads build properties and the
 * current user, lists package paths, drops ignored packages, and parses dumpsys package for
 * per-app metadata. Endpoints come from a cache scoped by device serial; only uncached packages
 * are parsed in a temporary directory, and fresh results go back into the cache. Each package
 * becomes an AppEntry with its sensitive permissions, filtered endpoints, score and category.
 * Flagged entries are advised on and rendered as JSON, HTML, Markdown and three domain lists.
 * report re-renders HTML or Markdown from a saved report.json.
 */
package app.noir.cli

import app.noir.core.Advisor
import app.noir.core.AppEntry
import app.noir.core.Cache
import app.noir.core.Classifier
import app.noir.core.Device
import app.noir.core.Domains
import app.noir.core.IgnoreRules
import app.noir.core.Recommendation
import app.noir.core.ReportHtml
import app.noir.core.ReportMarkdown
import app.noir.core.ReportMeta
import app.noir.core.Rules
import app.noir.core.adb.Adb
import app.noir.core.adb.DeviceScan
import app.noir.core.adb.Dumpsys
import app.noir.core.adb.PackagePath
import app.noir.core.adb.PkgMeta
import app.noir.core.localized
import app.noir.core.platform.Platform
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import java.nio.file.Files
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit

/** The first device in state `device`, or a [NoirException] carrying the guide for what is wrong. */
internal fun readyDevice(adb: Adb): Device {
    val devices = adb.devices()
    return devices.firstOrNull { it.state == "device" }
        ?: throw NoirException(t("沒有可用的裝置", "no usable device"), deviceProblem(devices))
}

/**
 * A missing option gives null, but a present non-numeric one such as --limit ten stops the scan
 * instead of being ignored.
 */
private fun intOption(args: Args, name: String): Int? = args.value(name)?.let {
    it.toIntOrNull() ?: throw NoirException(t("--$name 需要整數", "--$name needs a whole number"))
}

/** `noir scan`: inventories the phone's apps and writes the report files. */
fun scan(args: Args): ScanResult {
    val adb = adbOrFail()
    val device = readyDevice(adb)
    applyDeviceLanguage(adb, device)
    val serial = device.serial
    val outDir = File(args.value("out") ?: "noir-out")
    // When --ignore is given, the file must exist; without the option, IgnoreRules.EMPTY filters
    // nothing.
    val ignore = args.value("ignore")?.let { path ->
        val f = File(path)
        if (!f.isFile) throw NoirException(t("找不到忽略規則檔：$path", "ignore file not found: $path"))
        f.useLines { IgnoreRules.parse(it) }
    } ?: IgnoreRules.EMPTY
    // Each property costs one adb shell call with a 30-second limit, and the output is trimmed of
    // its trailing newline.
    fun prop(name: String) = adb.shell(serial, "getprop $name", 30).output.trim()
    // minScore and limit live in meta, so reportJson records them and the flagging below reads
    // them from there.
    val meta = ReportMeta(
        tool = "NOIR $VERSION",
        host = Platform.describe(),
        android = prop("ro.build.version.release"),
        sdk = prop("ro.build.version.sdk"),
        build = prop("ro.build.display.id"),
        fingerprint = prop("ro.build.fingerprint"),
        user = adb.shell(serial, "am get-current-user", 30).output.trim(),
        generatedAt = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString(),
        minScore = intOption(args, "min-score"),
        limit = intOption(args, "limit"),
    )

    val all = DeviceScan.packagePaths(adb, serial)
    println("[*] packages: ${all.size}")
    // Ignored packages are removed here, but all.size still counts them in the totals printed
    // later.
    val paths = all.filterKeys { !ignore.ignoresPackage(it) }
    val metas = Dumpsys.parse(adb.shell(serial, "dumpsys package", 600).output)

    val endpoints = HashMap<String, List<String>>()
    val todo = ArrayList<PackagePath>()
    // Sorting makes packages be checked, and queued for parsing, in name order.
    paths.toSortedMap().forEach { (pkg, path) ->
        val cached = Cache.get(pkg, path, scope = serial)
        // The cache lookup uses the APK path and the device serial as well as the package name.
        if (cached != null) endpoints[pkg] = cached else todo += PackagePath(pkg, path)
    }
    // Ignored and cached packages count as parsed, so the progress reaches the package count.
    val before = all.size - todo.size
    println("[*] parsed: $before")
    val work = Files.createTempDirectory("noir-scan").toFile()
    // The temporary work directory is removed even when URL extraction throws, and the exception
    // still propagates.
    val found = try {
        DeviceScan.urls(adb, serial, todo, work) { done, _ -> println("[*] parsed: ${before + done}") }
    } finally {
        work.deleteRecursively()
    }
    found.urls.forEach { (pkg, urls) ->
        endpoints[pkg] = urls
        // Fresh results are cached under the same path and serial that the lookup used.
        Cache.put(pkg, paths.getValue(pkg), urls, scope = serial)
    }
    Cache.flush()
    // Failed packages still appear in the entries below, with an empty endpoint list.
    if (found.failed.isNotEmpty()) {
        println(t("  ! 掃描不完整：", "  ! incomplete: ") + found.failed.sorted().joinToString(", "))
    }

    val entries = paths.keys.sorted().map { pkg ->
        val m = metas[pkg] ?: PkgMeta("", "", null, emptySet())
        val permissions = Rules.SENSITIVE.filter { it in m.perms }
        val eps = ignore.filterEndpoints(endpoints[pkg].orEmpty())
        AppEntry(
            pkg, uid = m.appId, isSystem = m.isSystem, debuggable = m.debuggable, installer = m.installer,
            permissions = permissions, endpoints = eps,
            score = Rules.score(permissions, eps, m.isSystem, m.debuggable),
            category = Classifier.category(pkg, eps, permissions, m.isSystem),
            vendor = Classifier.vendor(pkg, eps),
            sharedUid = m.sharedUser,
        )
    }
    // An app is flagged only when it has a sensitive permission or an endpoint and, if --min-score
    // is set, a score at or above it. The flagged list is sorted by score, highest first with ties
    // by package name, then cut to --limit. For example, scores 7, 3 and 9 with --min-score 5 and
    // --limit 1 keep only the 9.
    val flagged = entries
        .filter { (it.permissions.isNotEmpty() || it.endpoints.isNotEmpty()) && (meta.minScore == null || it.score >= meta.minScore) }
        .sortedWith(compareByDescending<AppEntry> { it.score }.thenBy { it.pkg })
        .let { list -> meta.limit?.let { list.take(it) } ?: list }
    // Advice covers only flagged apps, so --min-score and --limit also narrow the recommendations.
    val recommendations = Advisor.advise(flagged, LANG)

    outDir.mkdirs()
    val domains = Domains.export(flagged)
    val files = linkedMapOf(
        "report.json" to reportJson(device, meta, flagged, recommendations),
        "report.html" to ReportHtml.render(device, meta, flagged, recommendations, LANG),
        "report.md" to ReportMarkdown.render(device, meta, flagged, recommendations, LANG),
        "trackers.txt" to domains.trackers.joinToString("") { "$it\n" },
        "review.txt" to domains.review.joinToString("") { "$it\n" },
        "functional.txt" to domains.functional.joinToString("") { "$it\n" },
    )
    // The total compares flagged apps with every package on the phone, ignored ones included.
    println(t("已標記 ${flagged.size} / ${all.size} 個應用程式", "flagged ${flagged.size} of ${all.size} apps"))
    files.forEach { (name, text) ->
        val f = File(outDir, name)
        f.writeText(text)
        println("  ${f.path}")
    }
    return ScanResult(device, flagged, outDir, meta.android, all.size, paths, meta, adb, ignore)
}

/** report.json, in the schema that readFullReport, readReport, ShellMain and PermFlag read. */
fun reportJson(device: Device, meta: ReportMeta, apps: List<AppEntry>, recommendations: List<Recommendation>): String {
    fun strings(values: Iterable<String>) = JsonArray().also { arr -> values.forEach { arr.add(it) } }
    // serializeNulls below keeps absent values, such as an unset --limit, as explicit nulls, so
    // every key is always present. Category, action and data types are written twice: localized
    // for reading, and as enum names in the Key fields for programs.
    val root = JsonObject()
    root.add("environment", JsonObject().apply {
        addProperty("tool", meta.tool); addProperty("host", meta.host); addProperty("android", meta.android)
        addProperty("sdk", meta.sdk); addProperty("build", meta.build); addProperty("fingerprint", meta.fingerprint)
        addProperty("user", meta.user); addProperty("generatedAt", meta.generatedAt)
        addProperty("minScore", meta.minScore); addProperty("limit", meta.limit)
    })
    root.add("device", JsonObject().apply {
        addProperty("serial", device.serial); addProperty("model", device.model); addProperty("product", device.product)
    })
    root.add("apps", JsonArray().also { arr ->
        apps.forEach { a ->
            arr.add(JsonObject().apply {
                addProperty("package", a.pkg); addProperty("uid", a.uid); addProperty("system", a.isSystem)
                addProperty("debuggable", a.debuggable); addProperty("installer", a.installer)
                addProperty("vendor", a.vendor); addProperty("sharedUid", a.sharedUid); addProperty("score", a.score)
                addProperty("category", a.category.localized(LANG)); addProperty("categoryKey", a.category.name)
                add("permissions", strings(a.permissions)); add("endpoints", strings(a.endpoints))
                add("dataTypes", strings(a.dataTypes.map { it.localized(LANG) }))
                add("dataTypeKeys", strings(a.dataTypes.map { it.name }))
            })
        }
    })
    root.add("recommendations", JsonArray().also { arr ->
        recommendations.forEach { r ->
            arr.add(JsonObject().apply {
                addProperty("package", r.pkg); addProperty("action", r.action.localized(LANG)); addProperty("actionKey", r.action.name)
                addProperty("risk", r.risk); addProperty("reason", r.reason); addProperty("autoSafe", r.autoSafe)
            })
        }
    })
    return GsonBuilder().setPrettyPrinting().serializeNulls().disableHtmlEscaping().create().toJson(root)
}

/** `noir report [DIR] [--format html|md]`: renders the report again from DIR/report.json. */
fun report(args: Args): Int {
    val dir = File(args.positional.getOrNull(1) ?: "noir-out")
    val format = args.value("format") ?: "html"
    // The format is checked before the report is read, so a bad --format fails even when no report
    // exists.
    if (format != "html" && format != "md") throw NoirException(t("不支援的格式：$format", "unknown format: $format"), "--format html|md")
    val r = readOrFail(File(dir, "report.json").path, ::readFullReport)
    // The file is written next to report.json as report.html or report.md, replacing any earlier
    // one.
    val out = File(dir, "report.$format")
    out.writeText(
        if (format == "html") ReportHtml.render(r.device, r.meta, r.apps, r.recommendations, LANG)
        else ReportMarkdown.render(r.device, r.meta, r.apps, r.recommendations, LANG)
    )
    println(out.path)
    return 0
}
