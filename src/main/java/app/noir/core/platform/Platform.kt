package app.noir.core.platform

import java.io.File

/**
 * OS detection + cross-platform discovery of external tools (adb, jadx).
 *
 * Resolution order everywhere: explicit user override → env var → PATH → well-known install
 * locations → null.
 */
object Platform {
    private val osName: String = System.getProperty("os.name").lowercase()

    val isWindows: Boolean = osName.contains("win")
    val isMac: Boolean = osName.contains("mac")
    val isLinux: Boolean = osName.contains("linux")

    /** Human-readable OS name and architecture. */
    fun describe(): String =
        "${System.getProperty("os.name")} ${System.getProperty("os.arch")}"

    /** Resolve the adb binary. [explicit] is a configured path (may be null/blank). */
    fun findAdb(explicit: String? = null): String? {
        // A non-blank override is final: if it is not usable, null is returned and the env var,
        // PATH and install locations are never tried.
        explicit?.takeIf { it.isNotBlank() }?.let { return if (usable(it)) it else null }
        // Unlike the override, an unusable ADB value falls through to the PATH search.
        System.getenv("ADB")?.takeIf { it.isNotBlank() }?.let { if (usable(it)) return it }
        which("adb")?.let { return it }
        val home = System.getProperty("user.home")
        val candidates = buildList {
            // Candidate order is priority order: the copy under the tools directory, when present,
            // beats every system install.
            val tooled = File(Setup.toolsDir(), if (isWindows) "platform-tools/adb.exe" else "platform-tools/adb")
            if (tooled.exists()) add(tooled.absolutePath)
            if (isWindows) {
                // Without LOCALAPPDATA this equals the next candidate; the repeat only costs one
                // more check.
                val la = System.getenv("LOCALAPPDATA") ?: "$home\\AppData\\Local"
                add("$la\\Android\\Sdk\\platform-tools\\adb.exe")
                add("$home\\AppData\\Local\\Android\\Sdk\\platform-tools\\adb.exe")
                add("C:\\platform-tools\\adb.exe")
                add("C:\\adb\\adb.exe")
            } else if (isMac) {
                add("/opt/homebrew/bin/adb")
                add("/usr/local/bin/adb")
                add("$home/Library/Android/sdk/platform-tools/adb")
            } else {
                add("/usr/bin/adb")
                add("/usr/local/bin/adb")
                add("/usr/lib/android-sdk/platform-tools/adb")
                add("$home/Android/Sdk/platform-tools/adb")
            }
        }
        return candidates.firstOrNull { usable(it) }
    }

    /** Resolve the jadx launcher. [explicit] is a configured path (may be null/blank). */
    fun findJadx(explicit: String? = null): String? {
        explicit?.takeIf { it.isNotBlank() }?.let { return if (usable(it)) it else null }
        System.getenv("JADX")?.takeIf { it.isNotBlank() }?.let { if (usable(it)) return it }
        which("jadx")?.let { return it }
        val home = System.getProperty("user.home")
        val candidates = buildList {
            val tooled = File(Setup.toolsDir(), if (isWindows) "jadx/bin/jadx.bat" else "jadx/bin/jadx")
            if (tooled.exists()) add(tooled.absolutePath)
            if (isWindows) {
                val la = System.getenv("LOCALAPPDATA") ?: "$home\\AppData\\Local"
                add("$la\\Programs\\jadx\\bin\\jadx.bat")
                add("$la\\jadx\\bin\\jadx.bat")
                add("C:\\jadx\\bin\\jadx.bat")
            } else if (isMac) {
                add("/opt/homebrew/bin/jadx")
                add("/usr/local/bin/jadx")
            } else {
                add("/usr/bin/jadx")
                add("/usr/local/bin/jadx")
                add("/opt/jadx/bin/jadx")
            }
        }
        return candidates.firstOrNull { usable(it) }
    }

    internal fun usable(path: String): Boolean {
        val f = File(path)
        // A regular file; off Windows it must also be executable.
        return f.isFile && (isWindows || f.canExecute())
    }

    /** Minimal `which`: scan PATH for [command] (and PATHEXT-style suffixes on Windows). */
    fun which(command: String): String? {
        val path = System.getenv("PATH") ?: return null
        // Suffix order settles ties, so adb.exe is found before adb.bat, adb.cmd or a bare adb in
        // the same directory.
        val exts = if (isWindows) listOf(".exe", ".bat", ".cmd", "") else listOf("")
        // PATH order is kept and the first match wins; empty entries, as from a doubled separator,
        // are skipped.
        for (dir in path.split(File.pathSeparator)) {
            if (dir.isBlank()) continue
            for (ext in exts) {
                val f = File(dir, command + ext)
                if (f.isFile && (f.canExecute() || isWindows)) return f.absolutePath
            }
        }
        return null
    }
}
