package app.noir.cli

import app.noir.core.apk.ManifestFacts
import java.io.File

/** 深度分析一個 APK 的結果。 */
data class DeepFinding(
    val pkg: String,
    val score: Int,
    val codeRisk: Int,
    val signals: Map<String, Int>,
    val trackers: Set<String>,
    val manifest: ManifestFacts?,
    val src: File?,
    val error: String?,
)
