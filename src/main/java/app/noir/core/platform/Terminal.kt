package app.noir.core.platform

/**
 * Non-numeric or out-of-range COLUMNS values fall back to 80.
 */
fun terminalColumns(): Int {
    // JVM 端取 console 寬度：採環境變數 COLUMNS（限 40..400），否則用預設值。
    return System.getenv("COLUMNS")?.toIntOrNull()?.takeIf { it in 40..400 } ?: 80
}
