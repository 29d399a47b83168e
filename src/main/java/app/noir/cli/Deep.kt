package app.noir.cli

import app.noir.core.Rules
import app.noir.core.adb.Dumpsys
import app.noir.core.apk.ApkScan
import app.noir.core.apk.ManifestAnalyzer
import app.noir.core.apk.Trackers
import app.noir.core.jadx.Jadx
import app.noir.core.jadx.JadxHit
import app.noir.core.platform.Platform
import java.io.File

/** Code patterns for the behaviours the report speaks of, by name. */
private fun signalPatterns(): Map<String, String> = linkedMapOf(
    t("螢幕擷取", "screen capture") to """MediaProjection|createScreenCaptureIntent|createVirtualDisplay""",
    t("讀取簡訊", "reading SMS") to """content://sms|Telephony\.Sms|getMessagesFromIntent""",
    t("裝置識別碼", "device identifiers") to """getDeviceId|getImei|getSubscriberId|getSimSerialNumber|\bANDROID_ID\b|getMacAddress""",
    t("定位", "location") to """getLastKnownLocation|requestLocationUpdates|getCurrentLocation""",
    t("無障礙服務", "accessibility") to """AccessibilityService|performGlobalAction|dispatchGesture""",
    t("執行命令", "command execution") to """Runtime\.getRuntime\(\)\.exec|new ProcessBuilder""",
    t("動態載入程式碼", "dynamic code loading") to """DexClassLoader|InMemoryDexClassLoader|PathClassLoader""",
    t("JavaScript 橋接", "JavaScript bridges") to """addJavascriptInterface""",
)

/** `noir deep PKG`: pulls one app, decompiles it with jadx and reports what its code and manifest show. */
fun deep(args: Args): Int {
    // jadx is looked up before the phone is touched, so a missing tool fails before any adb work
    // starts.
    val bin = Platform.findJadx() ?: throw NoirException(t("沒有找到 jadx", "jadx was not found"), Guidance.jadxMissing())
    val pkg = args.positional.getOrNull(1) ?: throw NoirException(t("需要套件名稱", "a package name is needed"), "noir deep <pkg>")
    val adb = adbOrFail()
    val serial = readyDevice(adb).serial
    // Only the first line starting with package: is used; when pm lists several paths for the app,
    // only that one is pulled and analysed.
    val remote = adb.shell(serial, "pm path $pkg", 30).output.lineSequence()
        .firstOrNull { it.startsWith("package:") }?.removePrefix("package:")?.trim()
        ?: throw NoirException(t("裝置上沒有這個套件：$pkg", "the phone has no package $pkg"))
    val dir = File(args.value("out") ?: "noir-out", "deep")
    val apk = File(dir, "$pkg.apk")
    // A pull that reports success but leaves no file behind counts as a failure too.
    if (!adb.pull(serial, remote, apk).ok || !apk.isFile) throw NoirException(t("無法拉取 $remote", "cannot pull $remote"))

    val manifest = ManifestAnalyzer.analyze(apk)
    val src = File(dir, pkg).also { it.deleteRecursively() }
    val jadx = Jadx(bin)
    println(t("[*] jadx 反編譯中…", "[*] decompiling with jadx…"))
    val code = jadx.decompile(apk, src)
    // Each behaviour name gets its own grep over the sources, and mapValues keeps the names in
    // signalPatterns order for printing.
    val hits: Map<String, List<JadxHit>> = signalPatterns().mapValues { (_, pattern) -> jadx.grep(src, listOf(pattern)) }
    val signals = hits.mapValues { it.value.size }
    val urls = ApkScan.urls(apk)
    // dumpsys package covers every package, hence the 600-second limit. meta is null when the
    // package is missing from the output, which leaves no permissions and false system and
    // debuggable flags for the score.
    val meta = Dumpsys.parse(adb.shell(serial, "dumpsys package", 600).output)[pkg]
    val permissions = Rules.SENSITIVE.filter { meta != null && it in meta.perms }
    // For example, code signals for location and dynamic loading plus three risky manifest
    // components give a codeRisk of 2*2+3 = 7; an unreadable manifest adds 0.
    val finding = DeepFinding(
        pkg = pkg,
        score = Rules.score(permissions, urls, meta?.isSystem == true, meta?.debuggable == true),
        // Two points for each behaviour seen in the code, one for each unguarded exported
        // service, receiver or provider.
        codeRisk = signals.count { it.value > 0 } * 2 + (manifest?.riskyCount ?: 0),
        signals = signals,
        trackers = Trackers.fromSources(src) + Trackers.fromEndpoints(urls),
        manifest = manifest,
        src = src.takeIf { it.isDirectory },
        error = if (code != 0) t("jadx 結束碼 $code", "jadx exited with $code") else null,
    )
    printFinding(finding, hits)
    return if (finding.error == null) 0 else 1
}

/**
 * For each signal it prints the count and at most the first three grep hits as file:line and text.
 * hits uses the same localized names as keys as signals does, because both come from one
 * signalPatterns call.
 */
private fun printFinding(f: DeepFinding, hits: Map<String, List<JadxHit>>) {
    println("NOIR deep · ${f.pkg}")
    println(t("  分數 ${f.score} · 程式碼風險 ${f.codeRisk}", "  score ${f.score} · code risk ${f.codeRisk}"))
    f.error?.let { println("  ! $it") }
    println(t("  行為訊號：", "  signals:"))
    f.signals.forEach { (name, count) ->
        println("    ${name.padEnd(22)} $count")
        hits[name].orEmpty().take(3).forEach { println("      ${it.file}:${it.line}  ${it.text}") }
    }
    // An empty tracker set prints a dash instead of a blank.
    println(t("  追蹤 SDK：", "  trackers: ") + f.trackers.ifEmpty { setOf("—") }.joinToString(", "))
    val m = f.manifest
    // A null manifest means ManifestAnalyzer could not read it, so the exported-component list and
    // the manifest flags are skipped.
    if (m == null) println(t("  manifest：無法讀取", "  manifest: unreadable"))
    else {
        println(t("  無權限保護的匯出元件：", "  exported without permission: ") + m.exportedWithoutPermission.size)
        m.exportedWithoutPermission.forEach { println("    ${it.kind} ${it.name}") }
        println("  allowBackup ${m.allowBackup} · cleartext ${m.cleartext} · debuggable ${m.debuggable} · targetSdk ${m.targetSdk} · networkSecurityConfig ${m.networkSecurityConfig}")
    }
    println(t("  原始碼：", "  sources: ") + (f.src?.path ?: "—"))
}
