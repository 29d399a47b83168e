/*
 * Holds one loaded report's identifying fields, its apps by string key, and optional filter
 * settings.
 */
package app.noir.cli

data class ReportSnapshot(
    val path: String,
    val device: String,
    val tool: String,
    val generated: String,
    val apps: Map<String, ReportApp>,
    val minScore: Int? = null,
    val limit: Int? = null,
)
