package app.noir.core

/**
 * 網域匯出的三組清單：
 * - [trackers]  → 追蹤網域。
 * - [review]    → 待復核網域。
 * - [functional]→ 功能性網域。
 */
data class DomainExport(
    val trackers: List<String>,
    val review: List<String>,
    val functional: List<String>,
)
