/*
 * Entry point of the command-line tool. run sets the language from the raw arguments, parses them,
 * and dispatches on the first positional word to one command. Any NoirException is turned into an
 * error box on stderr and exit code 1. Each command returns its own exit code; with no command,
 * the first-use check prints the tool description and the next step for adb or the phone. The
 * shared helpers here find adb (adbOrFail), pick the guide for a phone that is not ready
 * (deviceProblem), and wrap report reading (readOrFail).
 */
package app.noir.cli

import app.noir.core.Device
import app.noir.core.Tui
import app.noir.core.adb.Adb
import app.noir.core.platform.Docker
import app.noir.core.platform.Platform
import app.noir.core.platform.Setup
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import kotlin.system.exitProcess

/** The version this build reports (the one Setup sends as its User-Agent). */
const val VERSION = "0.4.1"

/** Options that take no value. */
val BOOLEAN_FLAGS = setOf("ascii", "json", "apply", "yes")

/** Options that take a value. */
val VALUE_FLAGS = setOf("lang", "out", "format", "min-score", "limit", "ignore")

/** Values that leave a boolean flag off, as in --json=false. */
val FALSE_VALUES = setOf("false", "0", "no", "off")

val ALL_OPTIONS = BOOLEAN_FLAGS + VALUE_FLAGS

fun main(argv: Array<String>) {
    // run's result becomes the process status, so scripts see 1 after any NoirException.
    exitProcess(run(argv.toList()))
}

/** Runs one command and returns its exit code. */
fun run(argv: List<String>): Int {
    // Runs before Args, so the language does not depend on the arguments parsing successfully.
    initLanguage(argv)
    return try {
        val args = Args(argv)
        // ASCII is a global switch set once here; later output reads it, including the box test in
        // the catch below.
        if (args.flag("ascii")) ASCII = true
        when (val cmd = args.positional.firstOrNull()) {
            null -> firstUse()
            "doctor" -> doctor()
            "devices" -> devices(args)
            "scan" -> { scan(args); 0 }
            "report" -> report(args)
            "auto" -> auto(args)
            "deep" -> deep(args)
            "setup" -> setup()
            "diff" -> diff(args)
            "ui" -> ui(args)
            else -> throw NoirException(t("未知指令：$cmd", "unknown command: $cmd"), Guidance.about(VERSION))
        }
    } catch (e: NoirException) {
        // A guide that is itself a box is printed whole below the error box, not wrapped inside it.
        val boxed = e.hint?.startsWith(if (ASCII) "+-" else "╭") == true
        // When the hint is already a box it is passed as null, so the error box holds only the
        // message.
        System.err.println(Guidance.error(e.message ?: "", e.hint.takeUnless { boxed }))
        if (boxed) System.err.println(e.hint)
        1
    }
}

/** Reads a report, turning an unreadable one into a [NoirException]. */
internal fun <T> readOrFail(path: String, read: (String) -> T): T = try {
    read(path)
} catch (e: NoirException) {
    throw e
} catch (e: Exception) {
    throw NoirException(t("無法讀取報告：$path", "cannot read report: $path"), e.message)
}

internal fun adbOrFail(): Adb {
    val bin = Platform.findAdb()
        ?: throw NoirException(t("沒有找到 adb", "adb was not found"), Guidance.adbMissing())
    return Adb(bin)
}

/** The guide for a phone that is not ready, or null when [devices] holds a ready one. */
internal fun deviceProblem(devices: List<Device>): String? = when {
    // The order matters: one ready phone means no problem even if others are unauthorized. Failing
    // that, an unauthorized phone gets its own guide. Otherwise the guide depends on whether a
    // container is detected.
    devices.any { it.state == "device" } -> null
    devices.any { it.state == "unauthorized" } -> Guidance.unauthorizedGuide()
    else -> Docker.container()?.let { Guidance.containerDeviceGuide(it) } ?: Guidance.deviceGuide()
}

private fun firstUse(): Int {
    println(Guidance.about(VERSION))
    println()
    val bin = Platform.findAdb()
    if (bin == null) {
        println(Guidance.adbMissing())
        return 0
    }
    val devices = Adb(bin).devices()
    val problem = deviceProblem(devices)
    if (problem != null) {
        println(problem)
        return 0
    }
    // deviceProblem returned null, so a device in state device exists and first cannot throw.
    val d = devices.first { it.state == "device" }
    // A blank model falls back to the product name.
    println(t("裝置已就緒：${d.model.ifBlank { d.product }}（${d.serial}）", "Device ready: ${d.model.ifBlank { d.product }} (${d.serial})"))
    println(t("下一步：noir scan", "Next step: noir scan"))
    return 0
}

private fun devices(args: Args): Int {
    val devices = adbOrFail().devices()
    if (args.flag("json")) {
        val arr = JsonArray()
        devices.forEach { d ->
            arr.add(JsonObject().apply {
                addProperty("serial", d.serial)
                addProperty("state", d.state)
                addProperty("model", d.model)
                addProperty("product", d.product)
            })
        }
        // HTML escaping is off, so characters such as < or = in device names appear unchanged in
        // the JSON.
        println(GsonBuilder().disableHtmlEscaping().create().toJson(arr))
        return 0
    }
    if (devices.isEmpty()) println(t("沒有裝置", "no devices"))
    devices.forEach { println("${it.serial}\t${it.state}\t${it.model}\t${it.product}") }
    return 0
}

private fun doctor(): Int {
    println(t("NOIR 環境檢查", "NOIR environment check"))
    println("  os        ${Platform.describe()}")
    println("  java      ${System.getProperty("java.version")}")
    val adb = Platform.findAdb()
    println("  adb       ${adb ?: t("未找到", "not found")}")
    if (adb == null) println(Guidance.adbMissing())
    val jadx = Platform.findJadx()
    println("  jadx      ${jadx ?: t("未找到", "not found")}")
    if (jadx == null) println(Guidance.jadxMissing())
    println(Guidance.docker(Docker.probe()))
    Docker.container()?.let { println(Guidance.container(it)) }
    if (adb != null) {
        val devices = Adb(adb).devices()
        if (devices.isEmpty()) println(t("  device    沒有裝置", "  device    none"))
        devices.forEach { println("  device    ${it.serial} ${it.state} ${it.model}") }
    }
    return 0
}

private fun diff(args: Args): Int {
    val paths = args.positional.drop(1)
    // Only the first two paths after diff are used; any further ones are ignored.
    if (paths.size < 2) throw NoirException(t("需要兩份報告", "two reports are needed"), "noir diff OLD.json NEW.json [--json]")
    val result = diffReports(readOrFail(paths[0], ::readReport), readOrFail(paths[1], ::readReport))
    println(if (args.flag("json")) renderDiffJson(result) else renderDiff(result))
    return 0
}

private fun ui(args: Args): Int {
    // Without a path, the dashboard reads noir-out/report.json, the default place where scan
    // writes.
    val path = args.positional.getOrNull(1) ?: File("noir-out", "report.json").path
    val r = readOrFail(path, ::readFullReport)
    println(Tui.dashboard(r.device, r.apps, r.recommendations, android = r.meta.android, host = r.meta.host,
        ascii = ASCII, color = System.console() != null, lang = LANG))
    return 0
}

/** `noir setup`: downloads adb, then jadx, into ~/.noir/tools when they are not found. */
private fun setup(): Int {
    // jadx is attempted even when adb fails, and the exit code is 1 if either tool is still
    // missing afterwards.
    val adb = installTool("adb", Platform.findAdb(null), Setup::installAdb) { Guidance.adbMissing() }
    val jadx = installTool("jadx", Platform.findJadx(null), Setup::installJadx) { Guidance.jadxMissing() }
    return if (adb && jadx) 0 else 1
}

/**
 * Returns true at once when found is non-null. Otherwise it calls install with a progress callback
 * and treats a null path as failure, printing the hint to stderr.
 */
private fun installTool(name: String, found: String?, install: ((Long, Long) -> Unit) -> String?, hint: () -> String): Boolean {
    if (found != null) {
        println(t("  $name 已存在：$found", "  $name is present: $found"))
        return true
    }
    println(t("[*] 下載 $name…", "[*] downloading $name…"))
    val path = install { done, total ->
        print("\r  ${done / 1024} KiB" + if (total > 0) " / ${total / 1024} KiB" else "")
        System.out.flush()
    }
    // Ends the progress line so later output starts on a fresh line.
    println()
    if (path == null) {
        System.err.println(Guidance.error(t("$name 安裝失敗", "$name could not be installed"), hint()))
        return false
    }
    println(t("  $name 已安裝：$path", "  $name installed: $path"))
    return true
}
