/*
 * Builds the text panels the command line prints: an about box, boxed step-by-step guides for a
 * missing or containerised device, a boxed error panel, and plain hint blocks for missing tools,
 * Docker and container state. Each boxed panel sizes itself from the terminal width clamped to
 * 40..100 columns. It wraps text by display width, so double-width CJK glyphs count as two
 * columns, and pads every row so the right border lines up. The ASCII flag switches the border
 * glyphs and, through asciiText, the bullets, arrows and dots inside the text. Language goes
 * through pick, which returns the English string only for Lang.EN.
 */
package app.noir.cli

import app.noir.core.Lang
import app.noir.core.Tui
import app.noir.core.platform.ContainerRuntime
import app.noir.core.platform.DockerDaemon
import app.noir.core.platform.DockerStatus
import app.noir.core.platform.Platform

/**
 * 首次裝置連線導引、錯誤文字面板、關於面板。
 */
object Guidance {

    // Drawing glyphs degrade to ASCII in ASCII mode.
    private fun v() = if (ASCII) "|" else "│"
    private fun h() = if (ASCII) "-" else "─"

    /** Replace bullets, arrows, dashes and middle dots with ASCII in ASCII mode. */
    private fun asciiText(s: String): String = if (!ASCII) s else s
        .replace("•", "-")
        .replace("→", "->")
        .replace("—", "-")
        .replace("·", "-")

    /**
     * Any value other than Lang.EN falls through to the zh string.
     */
    private fun pick(lang: Lang, zh: String, en: String): String = if (lang == Lang.EN) en else zh

    /** About panel: logo, fields and command list. */
    fun about(version: String): String {
        // Clamp so the panel fits both a wide terminal and a narrow one.
        val total = (Tui.terminalColumns() - 2).coerceIn(40, 100)
        // Two border glyphs and one space on each side take four columns, so each row is v, space,
        // inner, space, v and adds up to total; at 80 terminal columns, total is 78 and inner 74.
        val inner = total - 4
        val sb = StringBuilder()
        // Top and bottom edges are two corners plus total - 2 rules, so they span total columns
        // like every row.
        sb.append(if (ASCII) "+" else "╭").append(h().repeat(total - 2))
            .append(if (ASCII) "+" else "╮").append('\n')
        val logo = listOf(
            "  ███╗   ██╗ ██████╗ ██╗██████╗ ",
            "  ████╗  ██║██╔═══██╗██║██╔══██╗",
            "  ██╔██╗ ██║██║   ██║██║██████╔╝",
            "  ██║╚██╗██║██║   ██║██║██╔══██╗",
            "  ██║ ╚████║╚██████╔╝██║██║  ██║",
            "  ╚═╝  ╚═══╝ ╚═════╝ ╚═╝╚═╝  ╚═╝",
        )
        // The block-glyph logo is replaced by a plain name in ASCII mode and when inner drops
        // under 40, which happens below 46 terminal columns: 45 gives total 43 and inner 39.
        if (ASCII || inner < 40) {
            sb.append(aboutRow(inner, "  NOIR")).append('\n')
        } else {
            logo.forEach { sb.append(aboutRow(inner, it)).append('\n') }
        }
        sb.append(aboutRow(inner, "")).append('\n')
        // Each field puts its label in a fixed column and wraps the value beside it; aboutField
        // handles the continuation lines.
        aboutField(inner, sb, "version", "$version - Android 資料外洩稽核")
        aboutField(inner, sb, "what", "盤點已安裝應用程式能收集什麼資料，以及傳到哪裡")
        aboutField(inner, sb, "not", "不是 root 工具，不是惡意軟體掃描器，不是防火牆")
        aboutField(inner, sb, "writes", "預設什麼都不寫；--apply 只設定可還原的 app-ops")
        aboutField(inner, sb, "license", "MIT")
        aboutField(inner, sb, "author", "example-dev")
        aboutField(inner, sb, "repo", "github.com/example-dev/NOIR")
        aboutField(inner, sb, "適用平台", "Windows 10/11、macOS、Debian/Ubuntu")

        sb.append(aboutRow(inner, "")).append('\n')
        sb.append(aboutRow(inner, "  commands")).append('\n')
        // Commands are padded to 18 characters so the descriptions start in one column; padEnd
        // counts characters, not display width.
        listOf(
            "noir" to "初次使用導引",
            "noir doctor" to "環境檢查",
            "noir scan" to "盤點＋報告",
            "noir diff a b" to "比較兩份報告",
            "noir ui" to "儀表板",
            "noir auto" to "規劃（＋ --apply）",
            "noir deep <pkg>" to "jadx 深入分析",
            "noir setup" to "下載 adb / jadx",
        ).forEach { (cmd, desc) ->
            sb.append(aboutRow(inner, "    " + cmd.padEnd(18) + desc)).append('\n')
        }
        sb.append(if (ASCII) "+" else "╰").append(h().repeat(total - 2))
            .append(if (ASCII) "+" else "╯")
        return sb.toString()
    }

    /** Steps shown when no device is detected. */
    fun deviceGuide(lang: Lang = LANG): String {
        // Empty entries become blank rows inside the box, separating the title from step 1 and the
        // steps from each other.
        val zh = listOf(
            "",
            "1. 開啟開發者模式",
            "   小米 / HyperOS：設定 → 我的裝置 → 全部參數 → 連點「MIUI 版本」7 次",
            "   原生 Android：設定 → 關於手機 → 連點「版本號」7 次",
            "",
            "2. 開啟 USB 偵錯",
            "   設定 → 系統 → 開發者選項 → USB 偵錯",
            "   Xiaomi 額外開啟：USB 偵錯（安全設定）",
            "",
            "3. 插線後手機會跳出「要允許 USB 偵錯嗎？」",
            "   勾選「一律允許使用這台電腦進行偵錯」→ 允許",
            "",
            "4. 還不行就換一條傳輸線（很多線只能充電）",
        )
        val en = listOf(
            "",
            "1. 開啟開發者選項",
            "   Xiaomi / HyperOS：設定 → 關於手機 → 連續點「MIUI 版本」7 次",
            "   原生 Android：設定 → 關於手機 → 連續點「版本號碼」7 次",
            "",
            "2. 打開 USB 稽錯",
            "   設定 → 系統 → 開發者選項 → USB 偵錯",
            "   小米：另外開啟「USB 稽錯（安全性設定）」",
            "",
            "3. 在手機上允許彈出的授權提示",
            "   勾選「一律允許使用這台電腦進行偵錯」→ 允許",
            "",
            "4. 還是不行？換一條線試試——很多線只能充電。",
        )
        // Either list goes to guideBox, which wraps each non-empty line to the box width and
        // converts glyphs in ASCII mode.
        return guideBox(pick(lang, "沒有偵測到裝置", "未偵測到裝置"), if (lang == Lang.EN) en else zh)
    }

    /** Device connected but not authorised. */
    fun unauthorizedGuide(lang: Lang = LANG): String = asciiText(pick(lang,
        """裝置已連線，但沒有授權。

  • 看手機畫面：應該有一個「要允許 USB 偵錯嗎？」的跳出視窗
  • 沒跳出：開發者選項 → 撤銷 USB 偵錯授權 → 重新插拔
  • 還不行：開發者選項 → 關閉再開啟 USB 偵錯""",
        """Device connected, but not authorised.

  • Check the phone: an "Allow USB debugging?" dialog should be visible.
  • No dialog: Developer options → Revoke USB debugging authorisations → replug.
  • Still stuck: turn USB debugging off and on again."""))

    /** Install hints when adb is missing. */
    fun adbMissing(lang: Lang = LANG): String = asciiText(pick(lang,
        """  • macOS：brew install --cask android-platform-tools
  • Windows：scoop install adb  或  https://developer.android.com/tools/releases/platform-tools
  • Debian/Ubuntu：sudo apt install adb
  • 或者讓 NOIR 自己下載：noir setup""",
        """  • macOS: brew install --cask android-platform-tools
  • Windows: scoop install adb  or  https://developer.android.com/tools/releases/platform-tools
  • Debian/Ubuntu: sudo apt install adb
  • Or let NOIR download it: noir setup"""))

    /** Install hints when jadx is missing. */
    fun jadxMissing(lang: Lang = LANG): String = asciiText(pick(lang,
        """  • macOS：brew install jadx
  • Windows：scoop install jadx
  • Debian/Ubuntu：apt install jadx
  • 或者讓 NOIR 自己下載：noir setup""",
        """  • macOS: brew install jadx
  • Windows: scoop install jadx
  • Debian/Ubuntu: apt install jadx
  • Or let NOIR download it: noir setup"""))

    /**
     * Docker report section: CLI line, client version plus daemon state, and an
     * OS-aware next step when the daemon is not running or denies access.
     */
    fun docker(
        status: DockerStatus,
        lang: Lang = LANG,
        windows: Boolean = Platform.isWindows,
        mac: Boolean = Platform.isMac,
    ): String {
        // Without an installed CLI only this single line is returned, and the daemon state is
        // never read.
        if (!status.installed) return pick(lang,
            "  docker    未安裝（可選：只有想在容器中執行 NOIR 才需要）",
            "  docker    未安裝（非必要：只有在容器內執行 NOIR 才需要）")
        // A null clientVersion leaves client null, and listOfNotNull below drops it, so the second
        // line can hold only the daemon state.
        val client = status.clientVersion?.let { pick(lang, "用戶端 $it", "client $it") }
        val daemon = when (status.daemon) {
            DockerDaemon.RUNNING -> status.serverVersion?.let { pick(lang, "守護程序 $it 運行中", "常駐程式 $it 執行中") }
                ?: pick(lang, "守護程序運行中", "常駐程式執行中")
            DockerDaemon.STOPPED -> pick(lang, "守護程序未運行", "常駐程式未執行")
            DockerDaemon.DENIED -> pick(lang, "守護程序拒絕存取", "常駐程式拒絕存取")
            DockerDaemon.UNKNOWN -> pick(lang, "守護程序狀態未知", "常駐程式狀態未知")
        }
        // The hint depends on both the daemon state and the host OS: Windows and macOS both point
        // to Docker Desktop when the daemon is stopped but differ when access is denied, and any
        // other OS gets a systemctl or usermod command. A running daemon gets no hint.
        val fix = when (status.daemon) {
            DockerDaemon.RUNNING -> null
            DockerDaemon.STOPPED -> when {
                windows || mac -> pick(lang, "啟動方法：開啟 Docker Desktop", "啟動方式：開啟 Docker Desktop")
                else -> pick(lang, "啟動方法：sudo systemctl start docker", "啟動方式：sudo systemctl start docker")
            }
            DockerDaemon.DENIED -> when {
                windows -> pick(lang,
                    "解決方法：把目前帳號加入 docker-users 使用者群組，然後重新登入",
                    "修正：把你的帳號加入 docker-users 群組，然後重新登入")
                mac -> pick(lang, "解決方法：重啟 Docker Desktop", "fix: restart Docker Desktop")
                else -> pick(lang,
                    "解決方法：sudo usermod -aG docker \$USER，然後重新登入",
                    "修正：sudo usermod -aG docker \$USER，然後重新登入")
            }
            // Surface the raw reason for an unknown daemon state.
            DockerDaemon.UNKNOWN -> status.detail
        }
        // Twelve spaces match the width of the "  docker    " prefix (2 + 6 + 4), so the version
        // line and the hint line sit under the CLI value.
        val pad = " ".repeat(12)
        return buildString {
            append("  docker    ").append(status.cli)
            // Parts are joined with a middle dot, which asciiText turns into a hyphen in ASCII
            // mode.
            append('\n').append(pad).append(asciiText(listOfNotNull(client, daemon).joinToString(" · ")))
            if (fix != null) append('\n').append(pad).append(asciiText(fix))
        }
    }

    /** Container row. */
    fun container(runtime: ContainerRuntime, lang: Lang = LANG): String {
        // OTHER prints a plain yes instead of a label; every other runtime prints its label. "
        // container " is also 12 characters, so this row lines up with the docker rows.
        val v = if (runtime == ContainerRuntime.OTHER) pick(lang, "是", "yes") else runtime.label
        return "  container $v"
    }

    /**
     * USB device guidance when NOIR runs inside a container: the container does not
     * see the host's USB devices by default. On a Linux host two `docker run` flags
     * pass the phone through; Docker Desktop cannot, so NOIR should run on the host.
     */
    fun containerDeviceGuide(runtime: ContainerRuntime, lang: Lang = LANG): String {
        // known decides whether the runtime label is inserted in parentheses into the opening
        // sentence of both languages.
        val known = runtime != ContainerRuntime.OTHER
        val zh = listOf(
            "",
            "NOIR 正在容器中執行" + (if (known) "（${runtime.label}）" else "") + "，容器預設看不到宿主機的 USB 裝置。",
            "",
            "1. Linux 宿主機：docker run 時加上這兩個參數，把 USB 透傳進容器",
            "   --device-cgroup-rule='c 189:* rmw' -v /dev/bus/usb:/dev/bus/usb",
            "   宿主機上的 adb 會佔用手機，先執行 adb kill-server",
            "",
            "2. macOS / Windows：Docker Desktop 不能透傳 USB",
            "   請改用攜帶版，直接在宿主機上執行 NOIR",
            "",
            "3. 手機端仍需開啟 USB 偵錯，並在跳出視窗點「允許」",
        )
        val en = listOf(
            "",
            "NOIR 正在容器" + (if (known) " (${runtime.label})" else "") + " 內執行。容器預設看不到主機的 USB 裝置。",
            "",
            "1. Linux 主機：在 docker run 加上這兩個旗標以傳遞 USB",
            "   --device-cgroup-rule='c 189:* rmw' -v /dev/bus/usb:/dev/bus/usb",
            "   本機有 adb 伺服器佔用手機；先停止它：adb kill-server",
            "",
            "2. macOS / Windows：Docker Desktop 無法傳遞 USB",
            "   改用可攜版，直接在主機上執行 NOIR",
            "",
            "3. 手機仍需開啟 USB 稽錯，並允許其授權提示。",
        )
        return guideBox(
            pick(lang, "容器中沒有偵測到裝置", "容器內未偵測到裝置"),
            if (lang == Lang.EN) en else zh,
        )
    }

    /** Boxed error panel with an optional hint section. */
    fun error(title: String, hint: String? = null): String {
        // Uses the same width clamp as about, so error panels and the about box have the same
        // width on a given terminal.
        val total = (Tui.terminalColumns() - 2).coerceIn(40, 100)
        val inner = total - 4
        val sb = StringBuilder()
        // The title sits in the top border, so the rule is shortened to make room for it; in the
        // box-drawing branch, "╭─ ERROR " is nine columns, plus total - 10 rules and a corner,
        // which gives total.
        if (ASCII) sb.append("+- 錯誤 ").append("-".repeat(maxOf(0, total - 10))).append("+").append('\n')
        else sb.append("╭─ ERROR ").append("─".repeat(total - 10)).append("╮").append('\n')
        wrap(asciiText(title), inner).forEach { sb.append(errorRow(inner, it)).append('\n') }
        // A divider row separates the title from the hint only when a hint is given; with a null
        // hint the box closes right after the title lines.
        if (hint != null) {
            if (ASCII) sb.append("+").append("-".repeat(total - 2)).append("+").append('\n')
            else sb.append("├").append("─".repeat(total - 2)).append("┤").append('\n')
            wrap(asciiText(hint), inner).forEach { sb.append(errorRow(inner, it)).append('\n') }
        }
        if (ASCII) sb.append("+").append("-".repeat(total - 2)).append("+")
        else sb.append("╰").append("─".repeat(total - 2)).append("╯")
        return sb.toString()
    }

    /**
     * Shared frame for deviceGuide and containerDeviceGuide: a titled top border, one padded row
     * per wrapped line and a plain bottom edge.
     */
    private fun guideBox(title: String, rows: List<String>): String {
        // Clamp to the real terminal — see `about()`.
        val total = (Tui.terminalColumns() - 2).coerceIn(40, 100)
        val inner = total - 4
        val sb = StringBuilder()
        // The header length is measured in display width because CJK titles take two columns per
        // character. With total 78 and the title 沒有偵測到裝置, the head is 18 columns, followed by 59
        // rules and the corner, 78 in all.
        val head = (if (ASCII) "+- " else "╭─ ") + title + " "
        // maxOf keeps the repeat count from going negative when a title is wider than the box,
        // since String.repeat throws on a negative count.
        sb.append(head).append(h().repeat(maxOf(0, total - head.width() - 1)))
            .append(if (ASCII) "+" else "╮").append('\n')
        // Empty rows are emitted directly as blank padded rows without going through wrap.
        rows.forEach { row ->
            if (row.isEmpty()) {
                sb.append(guideBoxRow(inner, "")).append('\n')
            } else {
                wrap(asciiText(row), inner).forEach { sb.append(guideBoxRow(inner, it)).append('\n') }
            }
        }
        sb.append(if (ASCII) "+" else "╰").append(h().repeat(total - 2))
            .append(if (ASCII) "+" else "╯")
        return sb.toString()
    }

    /**
     * Greedy word/char wrap bounded by *display* width. A hard char-slice can split a
     * double-width CJK glyph in half, so wrapping is width-aware.
     */
    private fun wrap(s: String, width: Int): List<String> {
        val out = mutableListOf<String>()
        // lines() splits on any line break and keeps empty lines, so each one becomes an empty row
        // and an empty input yields one empty string.
        for (line in s.lines()) {
            if (line.isEmpty()) { out += ""; continue }
            var start = 0
            // Each pass takes as many characters as fit in width display columns and remembers the
            // last space seen, so the break can fall between words.
            while (start < line.length) {
                var used = 0
                var end = start
                var lastSpace = -1
                while (end < line.length) {
                    val cw = charWidth(line[end])
                    // Stops before the character that would overflow, so a double-width glyph that
                    // doesn't fit starts the next row instead of being split.
                    if (used + cw > width) break
                    if (line[end] == ' ') lastSpace = end
                    used += cw
                    end++
                }
                // The rest of the line fit, so it is emitted whole and the loop for this line
                // ends.
                if (end >= line.length) { out += line.substring(start); break }
                // Breaking at a space drops that space from both rows, and lastSpace must lie past
                // start so that a leading space is not used as the break. With width 5, "ab cdefg"
                // fills "ab cd", breaks at the space, emits "ab" and resumes at "cdefg", which
                // fits. Without a usable space, the row is cut mid-word at end.
                if (lastSpace > start) { out += line.substring(start, lastSpace); start = lastSpace + 1 }
                else { out += line.substring(start, end); start = end }
            }
        }
        return out
    }

    /**
     * Pads to display width so rows with CJK text still reach the right border; text that is
     * already wider gets no padding and pushes the border out.
     */
    private fun pad(s: String, width: Int): String =
        s + " ".repeat(maxOf(0, width - s.width()))

    // Display width: sum of the per-character widths.
    private fun String.width(): Int {
        var total = 0
        for (c in this) total += charWidth(c)
        return total
    }

    // East Asian wide and fullwidth ranges take two columns.
    private fun charWidth(c: Char): Int = when (c) {
        in '\u1100' until '\u1160' -> 2
        in '\u2e80' until '\ua4d0' -> 2
        in '\uac00' until '\ud7a4' -> 2
        in '\uf900' until '\ufb00' -> 2
        in '\ufe30' until '\ufe50' -> 2
        in '\uff00' until '\uff61' -> 2
        in '\uffe0' until '\uffe7' -> 2
        else -> 1
    }

    /**
     * aboutRow, errorRow and guideBoxRow build the same row shape, inner + 4 columns wide.
     */
    private fun aboutRow(inner: Int, text: String): String =
        v() + " " + pad(text, inner) + " " + v()

    private fun aboutField(inner: Int, sb: StringBuilder, label: String, value: String) {
        // The prefix is two spaces plus the label padded to 10 characters, twelve characters in
        // all, and the value is wrapped to the columns left beside it.
        val prefix = "  " + label.padEnd(10)
        val lines = wrap(asciiText(value), inner - prefix.length)
        if (lines.isEmpty()) {
            sb.append(aboutRow(inner, prefix.trimEnd())).append('\n')
            return
        }
        // Only the first wrapped line carries the label; later lines are indented by the prefix's
        // character count so they start where the value starts.
        sb.append(aboutRow(inner, prefix + lines.first())).append('\n')
        lines.drop(1).forEach {
            sb.append(aboutRow(inner, " ".repeat(prefix.length) + it)).append('\n')
        }
    }

    private fun errorRow(inner: Int, text: String): String =
        v() + " " + pad(text, inner) + " " + v()

    private fun guideBoxRow(inner: Int, text: String): String =
        v() + " " + pad(text, inner) + " " + v()
}
