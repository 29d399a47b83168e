/*
 * Fetches ADB and JADX archives over HTTPS into a tools folder under the user's home directory and
 * unpacks them so their executables can be run directly. installAdb and installJadx each pick an
 * archive, call download to fetch it, call unzip to extract it, delete the archive, and return the
 * expected executable's absolute path or null. download follows redirects by hand and reports
 * progress through a callback, and unzip rejects entries that would land outside the target. Both
 * install methods share toolsDir, so their files sit side by side.
 */
package app.noir.core.platform

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile

/**
 * 一鍵安裝缺漏依賴（ADB / JADX）：自動下載對應平台的官方版本放進支援目錄，
 * 安裝後立刻可用，不用手動找 PATH。
 */
object Setup {

    const val ADB_LINUX = "https://dl.google.com/android/repository/platform-tools-latest-linux.zip"
    const val ADB_DARWIN = "https://dl.google.com/android/repository/platform-tools-latest-darwin.zip"
    const val ADB_WINDOWS = "https://dl.google.com/android/repository/platform-tools-latest-windows.zip"

    // JADX：固定版本（zip 內含 bin/jadx 腳本）
    const val JADX_ZIP = "https://github.com/skylot/jadx/releases/download/v1.5.6/jadx-1.5.6.zip"

    /** 工具安裝根目錄：~/.noir/tools */
    fun toolsDir(): File = File(System.getProperty("user.home"), ".noir/tools").also { it.mkdirs() }

    /**
     * 下載檔案（追隨跳轉、僅允許 https、先寫入 .part 再覆寫目標、逾時）。
     * onProgress(已下載, 總大小或-1) 供進度条使用。成功回 true。
     */
    fun download(url: String, dest: File, onProgress: (Long, Long) -> Unit = { _, _ -> }): Boolean {
        var current = URL(url)
        // 手動追隨跳轉（最多 5 次），每一跳都檢查 scheme，避免被導去 http
        repeat(6) {
            // Checked on every pass, so a redirect to a non-HTTPS target fails the whole download.
            if (current.protocol != "https") return false
            val conn = (current.openConnection() as HttpURLConnection).apply {
                // Automatic redirects are off so that each hop goes back through the scheme check
                // above.
                instanceFollowRedirects = false
                connectTimeout = 20_000
                readTimeout = 120_000
                setRequestProperty("User-Agent", "NOIR/0.4.1")
            }
            // An unreachable host (refused, unknown, bad certificate) is a failed download.
            val code = try { conn.responseCode } catch (e: Exception) { conn.disconnect(); return false }
            if (code in 300..399) {
                val loc = conn.getHeaderField("Location"); conn.disconnect()
                if (loc.isNullOrBlank()) return false
                // A relative Location resolves against the current URL; return@repeat starts the
                // next pass, and a redirect on the sixth pass falls through to return false.
                current = URL(current, loc); return@repeat
            }
            if (code != 200) { conn.disconnect(); return false }
            // This is -1 when the server sends no length, and onProgress receives it as is.
            val total = conn.contentLengthLong
            val parent = dest.absoluteFile.parentFile ?: File(".").absoluteFile
            parent.mkdirs()
            val part = File(parent, "${dest.name}.part")
            try {
                conn.inputStream.use { input ->
                    part.outputStream().use { output ->
                        val buf = ByteArray(64 * 1024)
                        var done = 0L; var n: Int
                        while (input.read(buf).also { n = it } >= 0) {
                            output.write(buf, 0, n); done += n; onProgress(done, total)
                        }
                    }
                }
                // Data reaches dest only after the whole body is written, so a broken transfer
                // leaves any earlier dest untouched.
                Files.move(part.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING)
            } catch (e: Exception) {
                // Any read, write or move error removes the partial file and reports failure.
                part.delete(); conn.disconnect(); return false
            }
            conn.disconnect()
            return true
        }
        return false
    }

    /** 解壓 zip 到指定目錄（串流寫出檔；含防路徑穿越）。 */
    fun unzip(zip: File, dest: File) {
        dest.mkdirs()
        val destCanon = dest.canonicalFile.toPath()
        ZipFile(zip).use { file ->
            for (entry in file.entries()) {
                // Canonicalizing resolves .. and links, so an entry such as ../x ends up outside
                // destCanon and throws; entries extracted before it stay on disk.
                val out = File(dest, entry.name).canonicalFile
                if (!out.toPath().startsWith(destCanon))
                    throw IllegalArgumentException("不安全的 zip 項目：${entry.name}")
                if (entry.isDirectory) { out.mkdirs(); continue }
                out.parentFile?.mkdirs()
                file.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
            }
        }
    }

    /** 安裝 ADB（platform-tools）。回可執行檔絕對路徑，失敗回 null。 */
    fun installAdb(onProgress: (Long, Long) -> Unit = { _, _ -> }): String? {
        // Any OS that is neither Windows nor Mac gets the Linux archive.
        val url = when { Platform.isWindows -> ADB_WINDOWS; Platform.isMac -> ADB_DARWIN; else -> ADB_LINUX }
        val dir = toolsDir()
        val zip = File(dir, "platform-tools.zip")
        if (!download(url, zip, onProgress)) return null
        // unzip can throw, and that exception leaves this method instead of turning into null.
        unzip(zip, dir); zip.delete()
        // The archive is expected to hold a top-level platform-tools folder; the execute bit is
        // set because ZipFile extraction writes files without their stored permissions.
        val adb = if (Platform.isWindows) File(dir, "platform-tools/adb.exe") else File(dir, "platform-tools/adb").also { it.setExecutable(true) }
        return if (adb.exists()) adb.absolutePath else null
    }

    /** 安裝 JADX。回可執行的 bin 路徑（mac/linux 是 bin/jadx、Windows 是 bin/jadx.bat），失敗回 null。 */
    fun installJadx(onProgress: (Long, Long) -> Unit = { _, _ -> }): String? {
        // JADX gets its own subfolder because its archive puts bin at the root, while the zip
        // itself sits beside that folder.
        val dir = File(toolsDir(), "jadx")
        val zip = File(toolsDir(), "jadx.zip")
        if (!download(JADX_ZIP, zip, onProgress)) return null
        unzip(zip, dir); zip.delete()
        val bin = if (Platform.isWindows) File(dir, "bin/jadx.bat") else File(dir, "bin/jadx").also { it.setExecutable(true) }
        return if (bin.exists()) bin.absolutePath else null
    }
}
