/*
 * Runs the URL scan against one adb device serial, either on the device or by pulling APKs to the
 * host. urls pushes a generated shell script and a package list to /data/local/tmp, runs the
 * script, and reads its output line by line. Each output line starts with a tag, and the tag
 * decides what happens to that line. urls switches to urlsByPulling for every package when the
 * tools are missing, the push fails or no progress arrives. It also uses urlsByPulling for single
 * packages whose dex could not be read on the device. Every return after the push attempt first
 * removes the remote files.
 */
package app.noir.core.adb

import app.noir.core.apk.ApkScan
import java.io.File

/**
 * Extracts URLs from the dex code of installed APKs. When the device has
 * unzip and strings, the scan runs on the device itself; otherwise the APKs
 * are pulled down and scanned locally.
 */
object DeviceScan {

    /**
     * These tags must match the echo lines in the script exactly, trailing space included. Every
     * package that the script reaches prints a "P " line last, even when it also printed "F ".
     */
    private const val FALLBACK = "F "
    private const val RESULT = "R "
    private const val PROGRESS = "P "

    /** pm list lines: "package:/data/.../base.apk=pkg.name". */
    fun packagePaths(adb: Adb, serial: String): Map<String, String> {
        val out = adb.shell(serial, "pm list packages -f").output
        val m = HashMap<String, String>()
        out.lineSequence().forEach { line ->
            if (!line.startsWith("package:")) return@forEach
            val body = line.removePrefix("package:")
            // The last '=' is used because the APK path may itself contain '='. For example,
            // "package:/data/app/a==/base.apk=com.x" gives path "/data/app/a==/base.apk" and
            // package "com.x". A line with no '=', or one that starts with '=', is skipped. A
            // repeated package keeps its last path.
            val eq = body.lastIndexOf('=')
            if (eq <= 0) return@forEach
            val path = body.substring(0, eq)
            val pkg = body.substring(eq + 1).trim()
            if (pkg.isNotEmpty()) m[pkg] = path
        }
        return m
    }

    fun hasDeviceTools(adb: Adb, serial: String): Boolean {
        val out = adb.shell(serial, "which unzip strings").output
        // This is a plain substring test on the output of `which`. Any output that contains both
        // words passes.
        return out.contains("unzip") && out.contains("strings")
    }

    /**
     * Returns the URLs found in each package's dex files, plus the packages
     * that could not be scanned completely.
     */
    fun urls(
        adb: Adb,
        serial: String,
        targets: List<PackagePath>,
        workDir: File,
        onProgress: (Int, Int) -> Unit = { _, _ -> }
    ): UrlScan {
        // An empty list returns before any directory is created or any adb command is sent.
        if (targets.isEmpty()) return UrlScan(emptyMap())
        workDir.mkdirs()
        if (!hasDeviceTools(adb, serial)) {
            return urlsByPulling(adb, serial, targets, workDir, onProgress)
        }
        val seen = HashMap<String, List<String>>()
        val success = HashSet<String>()
        val failed = HashSet<String>()
        val fallback = ArrayList<String>()
        // The nanoTime suffix gives each run its own remote file names, so runs do not overwrite
        // each other.
        val id = "noir-" + System.nanoTime()
        val remoteSh = "/data/local/tmp/$id.sh"
        val remoteList = "/data/local/tmp/$id.txt"
        val remoteTmp = "/data/local/tmp/$id.bin"

        val listFile = File(workDir, "targets.txt")
        // Each line is "pkg path" so the script's `read p f` can split it. The trailing newline
        // lets `read` return the last entry too.
        listFile.writeText(targets.joinToString("\n", postfix = "\n") { "${it.pkg} ${it.path}" })

        // Script runs ON THE DEVICE.
        val script = File(workDir, "scan.sh")
        // For each package the script adds up the dex files of all split APKs into one temp file.
        // If a listing names no classesN.dex, it tries classes.dex instead. An empty temp file
        // produces an F line. Otherwise the script emits up to 1000 unique URLs, separated by
        // spaces, after "R pkg|".
        script.writeText(
            """
            #!/system/bin/sh
            TMP=$remoteTmp
            while read p f; do
              : > ${'$'}TMP
              # pm path returns every split APK, not just the base.
              APKS=$(pm path "${'$'}p" 2>/dev/null | sed 's/^package://')
              [ -z "${'$'}APKS" ] && APKS="${'$'}f"
              for apk in ${'$'}APKS; do
                DEXES=$(unzip -l "${'$'}apk" 2>/dev/null \
                  | sed -n 's/.* \(classes[0-9]*\.dex\)[[:space:]]*$/\1/p')
                [ -z "${'$'}DEXES" ] && DEXES=classes.dex
                unzip -p "${'$'}apk" ${'$'}DEXES 2>/dev/null >> ${'$'}TMP
              done
              if [ ! -s ${'$'}TMP ]; then
                echo "F ${'$'}p"
              else
                u=$(strings < ${'$'}TMP | grep -oE 'https?://[A-Za-z0-9._~:/?#@!&()*+,;=%-]+' \
                    | sort -u | head -1000 | tr '\n' ' ')
                [ -n "${'$'}u" ] && echo "R ${'$'}p|${'$'}u"
              fi
              rm -f ${'$'}TMP
              echo "P ${'$'}p"
            done < $remoteList
            echo "#DONE"
            """.trimIndent()
        )
        val pushedScript = adb.push(serial, script, remoteSh)
        val pushedList = adb.push(serial, listFile, remoteList)
        if (!pushedScript.ok || !pushedList.ok) {
            println("  ! 無法推送裝置端掃描器；改為拉取 APK")
            cleanRemote(adb, serial, remoteSh, remoteList, remoteTmp)
            return urlsByPulling(adb, serial, targets, workDir, onProgress)
        }

        var done = 0
        val total = targets.size
        val res = adb.execStreaming(
            listOf("-s", serial, "shell", "sh $remoteSh"), 1800
        ) { line ->
            when {
                line.startsWith(RESULT) -> {
                    val body = line.removePrefix(RESULT)
                    val pkg = body.substringBefore('|')
                    // A result line without '|' gives the package an empty URL list instead of
                    // failing.
                    val urls = body.substringAfter('|', "").split(' ').filter { it.isNotBlank() }
                    if (pkg.isNotEmpty()) {
                        success.add(pkg)
                        seen[pkg] = urls
                    }
                }
                line.startsWith(FALLBACK) -> fallback.add(line.removePrefix(FALLBACK).trim())
                line.startsWith(PROGRESS) -> {
                    val pkg = line.removePrefix(PROGRESS).trim()
                    if (pkg.isNotEmpty()) success.add(pkg)
                    // Progress counts only "P " lines, one per package processed. A script that
                    // dies halfway therefore reports less than total.
                    done++; onProgress(done, total)
                }
            }
        }
        // No "P " line at all means the script never processed a package, so every target is
        // pulled instead.
        if (done == 0 && targets.isNotEmpty()) {
            println("  ! 裝置端掃描沒有進度；改為拉取 ${targets.size} 個 APK")
            cleanRemote(adb, serial, remoteSh, remoteList, remoteTmp)
            return urlsByPulling(adb, serial, targets, workDir, onProgress)
        }
        if (res.code != 0) println("  ! 裝置端掃描以 ${res.code} 結束；結果可能不完整")

        // Packages whose dex could not be read on the device are pulled and
        // scanned locally instead of being reported with an empty URL list.
        if (fallback.isNotEmpty()) {
            println("  ! 裝置端 unzip 無法讀取 ${fallback.size} 個 APK；改用拉取方式")
            // Only the packages tagged "F " are pulled. Their results overwrite the device
            // entries, and pull failures go into failed.
            val pullTargets = targets.filter { it.pkg in fallback }
            val pulled = urlsByPulling(adb, serial, pullTargets, workDir) { i, n ->
                print("\r  pulling $i/$n"); System.out.flush()
            }
            seen.putAll(pulled.urls)
            failed.addAll(pulled.failed)
            println()
        }
        // Distinguish a package with no URLs from one whose on-device scan
        // never reported success.
        for (t in targets) {
            // A package that printed "P " but no "R " has no URLs and gets an empty list. A
            // package that printed neither was never reached and is marked failed.
            if (t.pkg !in failed && t.pkg !in seen) {
                if (t.pkg in success) seen[t.pkg] = emptyList() else failed.add(t.pkg)
            }
        }
        if (res.code != 0) {
            for (t in targets) if (t.pkg !in seen) failed.add(t.pkg)
        }
        cleanRemote(adb, serial, remoteSh, remoteList, remoteTmp)
        return UrlScan(seen, failed)
    }

    /** Host-side fallback: pull each APK down and scan it locally for URLs. */
    private fun urlsByPulling(
        adb: Adb,
        serial: String,
        targets: List<PackagePath>,
        workDir: File,
        onProgress: (Int, Int) -> Unit = { _, _ -> }
    ): UrlScan {
        val seen = HashMap<String, List<String>>()
        val failed = HashSet<String>()
        val dir = File(workDir, "apks"); dir.mkdirs()
        targets.forEachIndexed { i, t ->
            val paths = adb.shell(serial, "pm path ${t.pkg}", 30).output
                .lineSequence().filter { it.startsWith("package:") }
                .map { it.removePrefix("package:").trim() }
                .filter { it.isNotEmpty() }
                .toList().ifEmpty { listOf(t.path) }
            val urls = LinkedHashSet<String>()
            var packageComplete = true
            paths.forEachIndexed { index, path ->
                val apk = File(dir, "${t.pkg}-$index.apk")
                apk.delete()
                val pull = adb.pull(serial, path, apk)
                if (pull.ok && apk.isFile) {
                    // A scan error marks the package incomplete, but the remaining splits are
                    // still pulled and scanned.
                    runCatching { ApkScan.urls(apk) }
                        .onSuccess { urls.addAll(it) }
                        .onFailure { packageComplete = false }
                    apk.delete()
                } else {
                    packageComplete = false
                }
            }
            // If any split fails to pull or scan, the whole package goes to failed and its partial
            // URLs are dropped. The LinkedHashSet removes duplicate URLs across splits and keeps
            // the order they were first found.
            if (packageComplete) seen[t.pkg] = urls.toList() else failed.add(t.pkg)
            // Progress is reported for every package, whether it succeeded or failed.
            onProgress(i + 1, targets.size)
        }
        return UrlScan(seen, failed)
    }

    private fun cleanRemote(adb: Adb, serial: String, sh: String, list: String, tmp: String) {
        // Errors are swallowed here, so a cleanup failure never replaces the scan result.
        runCatching { adb.shell(serial, "rm -f $sh $list $tmp", 15) }
    }
}
