package app.noir.core.jadx

import app.noir.core.platform.Exec
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * jadx (Java bytecode -> Java/Kotlin source) driver.
 */
class Jadx(private val bin: String = System.getenv("JADX") ?: "jadx") {

    /**
     * A missing binary makes start() throw, which is reported as unavailable.
     */
    fun available(): Boolean = try {
        run(listOf("--version"), 15) == 0
    } catch (_: Exception) {
        false
    }

    /**
     * Decompile [apk] into [outDir] (created if missing). Returns the jadx exit
     * code (-1 on timeout).
     */
    fun decompile(apk: File, outDir: File, noRes: Boolean = true, timeoutSec: Long = 1800): Int {
        outDir.mkdirs()
        val args = mutableListOf("-d", outDir.absolutePath)
        if (noRes) args.add("--no-res")
        args.add(apk.absolutePath)
        return run(args, timeoutSec)
    }

    private fun run(args: List<String>, timeoutSec: Long): Int {
        val process = ProcessBuilder(Exec.argv(bin, args)).redirectErrorStream(true).start()
        // drain the merged output so the child never blocks on a full pipe
        val reader = Thread {
            try {
                process.inputStream.bufferedReader().use { r -> while (r.readLine() != null) {} }
            } catch (_: Exception) {
            }
        }
        // Daemon, so a reader stuck on an unclosed pipe cannot keep the JVM alive.
        reader.isDaemon = true
        reader.start()
        val finished = process.waitFor(timeoutSec, TimeUnit.SECONDS)
        if (!finished) {
            process.destroyForcibly()
            // Bounded join, because the reader may still be draining after the kill.
            reader.join(2000)
            return -1
        }
        reader.join(2000)
        return process.exitValue()
    }

    /** Searches decompiled .java/.kt sources for lines matching any pattern (case-insensitive), up to [maxHits]. */
    fun grep(dir: File, patterns: List<String>, maxHits: Int = 200): List<JadxHit> {
        val hits = mutableListOf<JadxHit>()
        if (!dir.exists()) return hits
        // Patterns are regular expressions, and an invalid one throws before any file is read.
        val regexes = patterns.map { Regex(it, RegexOption.IGNORE_CASE) }
        // Once maxHits is reached, the remaining files are still walked but not read.
        dir.walkTopDown().filter { it.isFile && (it.extension == "java" || it.extension == "kt") }.forEach { f ->
            if (hits.size >= maxHits) return@forEach
            val lines = try { f.readLines() } catch (_: Exception) { return@forEach }
            lines.forEachIndexed { i, line ->
                if (hits.size >= maxHits) return@forEachIndexed
                if (regexes.any { it.containsMatchIn(line) })
                    // Line numbers are 1-based, and the text is trimmed and capped at 220
                    // characters.
                    hits.add(JadxHit(f.relativeTo(dir).path, i + 1, line.trim().take(220)))
            }
        }
        return hits
    }
}
