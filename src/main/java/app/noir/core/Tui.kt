/*
 * Renders a device audit as one framed dashboard string: a header, then DEVICE, EXPOSURE, TOP and
 * PLAN sections between a top and bottom border. Every line goes through the local row and sep
 * helpers, which measure display width with ANSI codes stripped and CJK counted as two cells, so
 * the right edge lines up in both languages. Style adds truecolor escapes only when colour is on
 * and ASCII mode is off. The padding, truncation and width helpers share charWidth and the ANSI
 * regex, so one width rule holds throughout.
 */
package app.noir.core

/**
 * Terminal rendering helpers shared by every view.
 */
object Tui {

    /**
     * Start and end RGB of the gradient used by both the logo and the exposure bars.
     */
    private val CYAN = intArrayOf(34, 211, 238)
    private val VIOLET = intArrayOf(167, 139, 250)

    /**
     * Terminal columns, from the platform.
     */
    fun terminalColumns(): Int = app.noir.core.platform.terminalColumns()

    /**
     * The dashboard: header, device, exposure, top apps and plan in one frame,
     * sized to the terminal width.
     */
    fun dashboard(
        device: Device,
        apps: List<AppEntry>,
        recommendations: List<Recommendation>,
        android: String = "?",
        host: String = "?",
        installed: Int = apps.size,
        ascii: Boolean = false,
        color: Boolean = false,
        lang: Lang = Lang.ZH,
    ): String {
        // ASCII mode turns colour off even if it was requested, so plain terminals get no escape
        // codes.
        val useColor = color && !ascii
        val s = Style(useColor)
        val out = StringBuilder()
        val zh = lang == Lang.ZH

        // For example, 80 columns gives totalW 78 and an inner width of 76, while a 30-column
        // terminal is still drawn 40 wide.
        val totalW = (terminalColumns() - 2).coerceIn(40, 100) // leave a margin
        val w = totalW - 2 // inner width between the two │

        // Border glyphs; ASCII mode uses plain characters.
        val tl = if (ascii) "+" else "╭"; val tr = if (ascii) "+" else "╮"
        val bl = if (ascii) "+" else "╰"; val br = if (ascii) "+" else "╯"
        val v = if (ascii) "|" else "│"
        val h = if (ascii) "-" else "─"
        val tlm = if (ascii) "+" else "├"; val trm = if (ascii) "+" else "┤"

        fun border(open: String, close: String) = out.append(open).append(h.repeat(w)).append(close).append('\n')
        fun row(content: String = "") {
            // An overlong row has its ANSI codes stripped before truncation, so it loses its
            // colour but keeps the frame intact.
            val c = if (visibleWidth(content) > w) truncate(visible(content), w, ascii) else content
            val pad = w - visibleWidth(c)
            out.append(v).append(c).apply { if (pad > 0) out.append(" ".repeat(pad)) }.append(v).append('\n')
        }
        fun sep(title: String) {
            val t = " $title "
            // One rule glyph, the padded title and the remaining rule add up to w, e.g. w 76 with
            // " DEVICE " (8 cells) leaves 67.
            val rest = w - 1 - visibleWidth(t)
            out.append(tlm).append(h).append(s.bold(t)).append(h.repeat(maxOf(0, rest))).append(trm).append('\n')
        }

        border(tl, tr)

        // ── header: a gradient logo, with status beside it once there's room ──
        if (!ascii && w >= 72) {
            val statusCol = listOf(
                s.bold("Android 資料外洩稽核"),
                s.dim("等寬字版本"),
                "",
                s.dim(host.take(w - 38)),
            )
            for ((i, line) in LOGO.withIndex()) {
                // The status column has four entries and the logo has six lines, so the last two
                // logo lines have nothing beside them.
                val right = statusCol.getOrElse(i) { "" }
                val left = "  " + s.gradient(line, CYAN, VIOLET) + "   " + right
                row(left)
            }
            row()
        } else {
            // Too narrow (or plain mode): the wordmark would not fit in the box.
            row("  " + s.bold("NOIR") + "  " + s.dim("Android 資料外洩稽核"))
            row("  " + s.dim("等寬字版本"))
            row()
        }

        // ── identity ──
        sep(localize(zh, "DEVICE", "裝置"))
        row("  " + s.dim(padRight(localize(zh, "model", "型號"), 9)) + " " + device.model.ifBlank { localize(zh, "unknown", "未知") })
        row(
            "  " + s.dim(padRight(localize(zh, "device", "裝置"), 9)) + " " + device.serial +
                "  " + s.dim("·") + "  " + (device.product.ifBlank { "—" }),
        )
        row(
            "  " + s.dim(padRight(localize(zh, "android", "系統"), 9)) + " " + android + "  " + s.dim("·") + "  " +
                "$installed ${localize(zh, "installed", "已安裝")}" + "  " + s.dim("·") + "  " +
                s.bold("${apps.size}") + " ${localize(zh, "flagged", "已標記")}",
        )
        row()

        // ── exposure ──
        sep(localize(zh, "EXPOSURE", "暴露"))
        // OTHER apps are excluded from the bars and shown as a separate dotted row, so they never
        // set the bar scale.
        val unclassified = apps.count { it.category == Category.OTHER }
        val byCat = apps.filter { it.category != Category.OTHER }
            .groupBy { it.category }.mapValues { it.value.size }
            .toList().sortedByDescending { it.second }.take(9)
        // Bars scale to the largest category, so the top category always fills barW; 1 only guards
        // the empty case.
        val maxCat = byCat.maxOfOrNull { it.second } ?: 1
        // With w 76 this is 40, which is clamped to 30; very narrow frames still get 6 cells.
        val barW = (w - 36).coerceIn(6, 30)
        for ((cat, n) in byCat) {
            // The percentage is taken over all flagged apps, unclassified ones included, using
            // integer division, e.g. 3 of 8 gives 37.
            val pct = if (apps.isEmpty()) 0 else n * 100 / apps.size
            row(
                "  " + padRight(cat.localized(lang), 12) + "  " +
                    bar(n, maxCat, barW, s, ascii) + "  " + padLeft("$n", 4) + "  " +
                    s.dim(padLeft("$pct%", 4)),
            )
        }
        if (unclassified > 0) {
            row(
                "  " + s.dim(padRight(if (lang == Lang.EN) "unclassified" else "未分類", 12)) +
                    "  " + s.dim("· ".repeat(13)) + "  " + s.dim(padLeft("$unclassified", 4)),
            )
        }
        row()

        // ── top ──
        sep(localize(zh, "TOP", "高分應用程式"))
        // The package column shrinks with the frame, from 44 cells down to 8, and longer package
        // names are cut with an ellipsis.
        val pkgW = (w - 32).coerceIn(8, 44)
        row(
            "  " + s.dim(padLeft("#", 2)) + " " + s.dim(padLeft(localize(zh, "SCORE", "分數"), 5)) + "  " +
                s.dim(padRight(localize(zh, "CATEGORY", "類別"), 10)) + "  " +
                s.dim(padRight(localize(zh, "PACKAGE", "套件名稱"), pkgW)) + "  " +
                s.dim(padLeft(localize(zh, "UP", "上報"), 2)) + " " + s.dim(padLeft(localize(zh, "CMD", "指令"), 3)),
        )
        // Apps are listed in the order the caller supplied, so the caller's order decides what
        // counts as top.
        for ((i, a) in apps.take(10).withIndex()) {
            val sc = s.risk(a.score, padLeft("${a.score}", 5))
            row(
                "  " + s.dim(padLeft("${i + 1}", 2)) + " " + sc + "  " +
                    padRight(a.category.localized(lang), 10) + "  " +
                    padRight(truncate(a.pkg, pkgW), pkgW) + "  " +
                    padLeft("${a.uploadEndpoints.size}", 2) + " " +
                    padLeft("${a.commandEndpoints.size}", 3),
            )
        }
        row()

        // ── plan ──
        sep(localize(zh, "PLAN", "計畫"))
        // Risks are matched as exact strings, so a recommendation with any other value appears in
        // none of the three counts.
        val hi = recommendations.count { it.risk == "HIGH" }
        val md = recommendations.count { it.risk == "MED" }
        val lo = recommendations.count { it.risk == "LOW" }
        row(
            "  " + s.dim(localize(zh, "risk", "風險")) + "      " +
                s.fg(248, 113, 113, "● HIGH $hi") + "   " +
                s.fg(251, 191, 36, "● MED $md") + "   " +
                s.fg(52, 211, 153, "● LOW $lo"),
        )
        // Actions are grouped by their localized name and counted; at most six are kept, three are
        // printed, and the rest are summarized as "+N more".
        val actions = recommendations.groupBy { it.action.localized(lang) }
            .mapValues { it.value.size }.toList().sortedByDescending { it.second }.take(6)
        if (actions.isNotEmpty()) {
            val first = actions.take(3).joinToString("   ") { (name, n) -> "$name $n" }
            val more = if (actions.size > 3) "   " + s.dim("+${actions.size - 3} more") else ""
            row("  " + s.dim(localize(zh, "actions", "動作")) + "   " + first + more)
        }
        val autoSafe = recommendations.count { it.autoSafe }
        row(
            "  " + s.dim(localize(zh, "auto-safe", "可自動")) + " " +
                s.fg(52, 211, 153, "$autoSafe") + " " +
                s.dim(localize(zh, "reversible appops; rollback commands saved beside the report", "可回滾 appops，回滾命令寫在報告旁")),
        )
        row()

        border(bl, br)
        return out.toString()
    }

    // ── styling ──

    /** ANSI truecolor styling; returns text unchanged when disabled. */
    private class Style(private val enabled: Boolean) {
        fun bold(s: String) = wrap("1", s)
        fun dim(s: String) = wrap("38;2;128;128;140", s)
        /**
         * Emits a 24-bit foreground escape and resets afterwards, so colour never bleeds into the
         * next segment.
         */
        fun fg(r: Int, g: Int, b: Int, s: String) = if (enabled) "\u001B[38;2;$r;$g;${b}m$s\u001B[0m" else s

        /**
         * Each character gets its own colour escape, interpolated by position, e.g. in a 30-char
         * line character 15 has t = 15/29, and red is 34 + 133·0.517 ≈ 102.
         */
        fun gradient(text: String, from: IntArray, to: IntArray): String {
            if (!enabled || text.isEmpty()) return text
            val n = text.length
            val sb = StringBuilder()
            text.forEachIndexed { i, ch ->
                val t = if (n <= 1) 0.0 else i.toDouble() / (n - 1)
                val r = lerp(from[0], to[0], t); val g = lerp(from[1], to[1], t); val b = lerp(from[2], to[2], t)
                sb.append("\u001B[38;2;$r;$g;${b}m").append(ch)
            }
            sb.append("\u001B[0m"); return sb.toString()
        }

        private fun wrap(code: String, s: String) = if (enabled) "\u001B[${code}m$s\u001B[0m" else s
        /**
         * Truncates toward zero and clamps to a valid colour channel.
         */
        private fun lerp(a: Int, b: Int, t: Double) = (a + (b - a) * t).toInt().coerceIn(0, 255)

        /** Color a value by risk: >=40 red, >=25 amber, else green. */
        fun risk(score: Int, s: String): String = when {
            // These thresholds match the ones in the class comment above.
            score >= 40 -> fg(248, 113, 113, s)
            score >= 25 -> fg(251, 191, 36, s)
            else -> fg(52, 211, 153, s)
        }
    }

    /**
     * A block bar: gradient filled part, dim unfilled part.
     * ASCII-only terminals get `#` / `.`.
     */
    private fun bar(value: Int, max: Int, width: Int, s: Style, ascii: Boolean): String {
        // The multiplication is done in Long so large counts cannot overflow, e.g. value 3, max 7,
        // width 30 gives 90/7 = 12 filled and 18 empty cells.
        val filled = if (max <= 0) 0 else (value.toLong() * width / max).toInt().coerceIn(0, width)
        val f = if (ascii) '#' else '█'
        val e = if (ascii) '.' else '░'
        val on = s.gradient(f.toString().repeat(filled), CYAN, VIOLET)
        // The empty part is always drawn, so every bar takes exactly width cells whatever its
        // value.
        val off = s.fg(60, 60, 72, e.toString().repeat(width - filled))
        return on + off
    }

    // ── text measurement ──

    private val LOGO = listOf(
        "███╗   ██╗ ██████╗ ██╗██████╗ ",
        "████╗  ██║██╔═══██╗██║██╔══██╗",
        "██╔██╗ ██║██║   ██║██║██████╔╝",
        "██║╚██╗██║██║   ██║██║██╔══██╗",
        "██║ ╚████║╚██████╔╝██║██║  ██║",
        "╚═╝  ╚═══╝ ╚═════╝ ╚═╝╚═╝  ╚═╝",
    )

    /** Rendered width: drop ANSI sequences, then count CJK as 2. */
    fun visibleWidth(text: String): Int = displayWidth(text)

    /** Truncate to a display width — '…' on Unicode, '...' in ASCII mode. */
    fun clip(text: String, columns: Int = terminalColumns(), ascii: Boolean = false): String {
        // Text that already fits is returned untouched; otherwise as many characters as fit in the
        // width minus the ellipsis are kept, e.g. clip("abcdefgh", 5) gives "abcd…".
        if (displayWidth(text) <= columns) return text
        val ell = if (ascii) "..." else "…"
        val budget = columns - displayWidth(ell)
        val sb = StringBuilder(); var w = 0
        for (ch in text) {
            val cw = charWidth(ch)
            // A wide character that would cross the budget stops the loop, so the result can be
            // one cell narrower than the limit.
            if (w + cw > budget) break
            sb.append(ch); w += cw
        }
        return sb.append(ell).toString()
    }

    /**
     * Only SGR sequences that end in 'm' are removed.
     */
    private fun visible(s: String): String = ANSI.replace(s, "")

    /**
     * Never shortens: text that is already wider than the width comes back as it is.
     */
    private fun padLeft(s: String, width: Int): String {
        val pad = width - displayWidth(s)
        return if (pad > 0) " ".repeat(pad) + s else s
    }

    fun padRight(s: String, width: Int): String {
        val pad = width - displayWidth(s)
        return if (pad > 0) s + " ".repeat(pad) else s
    }

    /**
     * Same algorithm as clip; when the width is smaller than the ellipsis the budget goes negative
     * and only the ellipsis is returned.
     */
    private fun truncate(s: String, width: Int, ascii: Boolean = false): String {
        if (displayWidth(s) <= width) return s
        val ell = if (ascii) "..." else "…"
        val budget = width - displayWidth(ell)
        val sb = StringBuilder(); var w = 0
        for (ch in s) {
            val cw = charWidth(ch)
            if (w + cw > budget) break
            sb.append(ch); w += cw
        }
        return sb.append(ell).toString()
    }

    /**
     * Escape codes are stripped before counting, so coloured and plain text of the same content
     * measure the same.
     */
    private fun displayWidth(s: String): Int = visible(s).sumOf { charWidth(it) }

    /** Wide (CJK/fullwidth) chars take two cells; control chars none; everything else one. */
    private fun charWidth(c: Char): Int {
        val cp = c.code
        return when {
            // This also gives ESC zero width.
            cp < 32 -> 0
            cp in 0x1100..0x115F -> 2   // Hangul Jamo
            cp in 0x2E80..0xA4CF -> 2   // CJK (incl. Yi)
            cp in 0xAC00..0xD7A3 -> 2   // Hangul syllables
            cp in 0xF900..0xFAFF -> 2   // CJK compat
            cp in 0xFE30..0xFE4F -> 2   // CJK compat forms
            cp in 0xFF00..0xFF60 -> 2   // fullwidth
            cp in 0xFFE0..0xFFE6 -> 2   // fullwidth
            cp in 0x20000..0x3FFFD -> 2 // CJK ext
            else -> 1
        }
    }

    /**
     * Matches CSI sequences made only of digits and semicolons, which covers every code Style
     * emits.
     */
    private val ANSI = Regex("\u001B\\[[0-9;]*m")

    /**
     * The zh flag selects the second argument, otherwise the first.
     */
    private fun localize(zh: Boolean, en: String, cn: String): String = if (zh) cn else en
}
