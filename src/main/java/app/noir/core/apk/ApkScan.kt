/*
 * Gathers distinct http and https URLs from the dex entries of an APK file. urls walks the zip
 * entries, reads each qualifying dex whole and hands the bytes to scan, which adds matches to one
 * LinkedHashSet shared across entries. Duplicates therefore collapse and first-seen order is kept.
 * Both loops check the limit, and scan adds at most one URL per step, so the result never exceeds
 * limit.
 */
package app.noir.core.apk

import java.io.File
import java.util.zip.ZipFile

/**
 * Carves URLs out of the APK's DEX files. It only reads `classes*.dex` entries
 * and never loads classes, so there is no execution here - it's the same idea
 * as `strings(1)`. Each entry is read whole, so its size is capped.
 */
internal object ApkScan {

    /**
     * limit caps distinct URLs, not entries; once it is reached, later entries are not opened.
     */
    fun urls(apk: File, limit: Int = 300): List<String> {
        val found = LinkedHashSet<String>()
        ZipFile(apk).use { zip ->
            val entries = zip.entries()
            while (entries.hasMoreElements() && found.size < limit) {
                val entry = entries.nextElement()
                if (!entry.name.startsWith("classes") || !entry.name.endsWith(".dex")) continue
                // Bounding each one keeps the pass from ballooning on a
                // pathological input.
                if (entry.size <= 0 || entry.size > 64L * 1024 * 1024) continue
                try {
                    val bytes = zip.getInputStream(entry).use { it.readBytes() }
                    scan(bytes, found, limit)
                } catch (e: Exception) {
                    // An unreadable entry is skipped; the rest are still scanned.
                }
            }
        }
        return found.toList()
    }

    private fun scan(bytes: ByteArray, out: LinkedHashSet<String>, limit: Int) {
        var i = 0
        val n = bytes.size
        while (i < n - 8 && out.size < limit) {
            // Only bother where a scheme appears; most DEX bytes are opcodes, not text.
            if (bytes[i] != 'h'.code.toByte()) { i++; continue }
            // The run is printable non-space ASCII, 0x21 to 0x7E, capped at 320 bytes.
            var j = i
            while (j < n && j - i < 320) {
                val b = bytes[j].toInt() and 0xFF
                if (b <= 0x20 || b >= 0x7F) break
                j++
            }
            if (j - i > 8) {
                val s = String(bytes, i, j - i, Charsets.US_ASCII)
                if (s.contains("http://") || s.contains("https://")) {
                    URL.find(s)?.let { out.add(it.value) }
                }
            }
            i = if (j > i) j else i + 1
        }
    }

    private val URL = Regex("https?://[A-Za-z0-9._~:/?#@!&()*+,;=%-]{4,300}")
}
