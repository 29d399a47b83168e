/*
 * Carries one scan's results and context as a single immutable value; ignore rules default to
 * IgnoreRules.EMPTY when no rules are given.
 */
package app.noir.cli

import app.noir.core.AppEntry
import app.noir.core.Device
import app.noir.core.IgnoreRules
import app.noir.core.ReportMeta
import app.noir.core.adb.Adb
import java.io.File

data class ScanResult(
    val device: Device, val apps: List<AppEntry>, val outDir: File, val android: String,
    val installed: Int, val paths: Map<String, String>, val meta: ReportMeta, val adb: Adb,
    val ignore: IgnoreRules = IgnoreRules.EMPTY,
)
