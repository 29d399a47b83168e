/*
 * Runs the adb executable as a child process from an argument list, merging stderr into stdout and
 * collecting output on a background thread while the caller waits with an optional timeout. Both
 * exec and execStreaming go through runProcess, and shell, devices, push and pull build adb
 * argument lists and call exec with their own timeouts.
 */
package app.noir.core.adb

import app.noir.core.Device
import app.noir.core.platform.Exec
import java.io.File
import java.util.concurrent.TimeUnit

/** Thin wrapper over the adb binary: no-shell arg lists, timeout-bounded, captured output. */
class Adb(private val bin: String = System.getenv("ADB") ?: "adb") {

    fun exec(args: List<String>, timeoutSec: Long = 180): ExecResult = runProcess(args, timeoutSec, null)

    /** Like [exec] but streams stdout (stderr merged) line-by-line to [onLine] as it arrives,
     *  while still collecting the full output. [timeoutSec] 0 or less = no timeout. */
    fun execStreaming(args: List<String>, timeoutSec: Long = 0, onLine: (String) -> Unit): ExecResult =
        runProcess(args, timeoutSec, onLine)

    /** Runs adb, collecting output on a daemon thread so a full pipe never blocks the wait. */
    private fun runProcess(args: List<String>, timeoutSec: Long, onLine: ((String) -> Unit)?): ExecResult {
        val proc = ProcessBuilder(Exec.argv(bin, args)).redirectErrorStream(true).start()
        val buf = StringBuilder()
        // Draining the pipe on a separate thread keeps a chatty process from blocking on a full
        // buffer, which would stall waitFor until the timeout.
        val reader = Thread {
            try {
                proc.inputStream.bufferedReader().use { r ->
                    var line: String?
                    while (r.readLine().also { line = it } != null) {
                        val l = line ?: break
                        // The lock is needed because the waiting thread reads buf after a bounded
                        // join, while this thread may still be appending.
                        synchronized(buf) { buf.appendLine(l) }
                        try {
                            // Exceptions from the callback are swallowed, so a failing handler
                            // does not stop output collection.
                            onLine?.invoke(l)
                        } catch (e: Exception) {
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }.apply { isDaemon = true; start() }
        // A timeout of zero or less waits without limit and counts as finished.
        val done = if (timeoutSec > 0) proc.waitFor(timeoutSec, TimeUnit.SECONDS) else { proc.waitFor(); true }
        // On timeout the process is killed, and the result carries exit code -1 with whatever
        // output was read.
        if (!done) { proc.destroyForcibly(); reader.join(2000); return ExecResult(-1, synchronized(buf) { buf.toString() }, timedOut = true) }
        // Waits at most two seconds for the reader to drain the remaining output.
        reader.join(2000)
        return ExecResult(proc.exitValue(), synchronized(buf) { buf.toString() })
    }

    /** Run a shell command string on a device. */
    fun shell(serial: String?, command: String, timeoutSec: Long = 180): ExecResult {
        val args = buildList {
            // Without a serial, no -s is passed and adb chooses the device itself.
            if (serial != null) { add("-s"); add(serial) }
            add("shell"); add(command)
        }
        return exec(args, timeoutSec)
    }

    fun devices(): List<Device> = exec(listOf("devices", "-l"), timeoutSec = 30).output
        .lineSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("*") && !it.startsWith("List of devices") && !it.startsWith("adb 伺服器") }
        .mapNotNull { line ->
            val parts = line.split(Regex("\\s+")).filter { it.isNotEmpty() }
            // Lines with fewer than two tokens are skipped.
            if (parts.size < 2) return@mapNotNull null
            // Tokens after serial and state are key:value pairs, and the last match wins. For
            // example, "emulator-5554 device product:sdk model:Pixel" gives model "Pixel" and
            // product "sdk". A missing key becomes an empty string.
            val props = parts.drop(2)
            Device(
                serial = parts[0],
                state = parts[1],
                model = props.lastOrNull { it.startsWith("model:") }?.removePrefix("model:") ?: "",
                product = props.lastOrNull { it.startsWith("product:") }?.removePrefix("product:") ?: "",
            )
        }.toList()

    fun push(serial: String, local: File, remote: String): ExecResult =
        exec(listOf("-s", serial, "push", local.absolutePath, remote), timeoutSec = 120)

    fun pull(serial: String, remote: String, local: File): ExecResult {
        // Creates the destination directories first, and ignores any mkdirs failure.
        local.parentFile?.mkdirs()
        return exec(listOf("-s", serial, "pull", remote, local.absolutePath), timeoutSec = 600)
    }
}
