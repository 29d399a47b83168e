package app.noir.core.jadx

/**
 * line counts from 1; text is trimmed, then cut to 220 characters.
 */
data class JadxHit(val file: String, val line: Int, val text: String)
