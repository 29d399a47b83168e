/*
 * Holds one app's package, score, category, permissions and endpoints, with categoryKey defaulting
 * to null when omitted.
 */
package app.noir.cli

data class ReportApp(
    val pkg: String,
    val score: Int,
    val category: String,
    val permissions: List<String>,
    val endpoints: List<String>,
    val categoryKey: String? = null,
)
