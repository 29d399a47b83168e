package app.noir.core

/** Metadata of a report. */
data class ReportMeta(
    val tool: String = "",
    val host: String = "",
    val android: String = "",
    val sdk: String = "",
    val build: String = "",
    val fingerprint: String = "",
    val user: String = "",
    val generatedAt: String = "",
    val minScore: Int? = null,
    val limit: Int? = null,
)
