package app.noir.core.platform

/**
 * Cross-platform external-tool invocation. On Windows, `.bat`/`.cmd` launchers (adb, jadx) are
 * run through the shell (`cmd /c`).
 */
object Exec {
    fun argv(bin: String, args: List<String>): List<String> {
        val lower = bin.lowercase()
        // Case-insensitive, so "JADX.BAT" is wrapped too; anything else, or any bin off Windows,
        // starts directly.
        return if (Platform.isWindows && (lower.endsWith(".bat") || lower.endsWith(".cmd")))
            listOf("cmd", "/c", bin) + args
        else listOf(bin) + args
    }
}
