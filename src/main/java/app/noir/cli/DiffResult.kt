/*
 * Holds the added, removed and changed apps between two report snapshots.
 */
package app.noir.cli

data class DiffResult(
    val old: ReportSnapshot,
    val new: ReportSnapshot,
    val added: List<ReportApp>,
    val removed: List<ReportApp>,
    val changed: List<AppChange>,
    val unchanged: Int,
) {
    /**
     * Only increases count here. Removed apps, lower scores and dropped permissions never count as
     * regressions.
     */
    val regressions: Boolean
        get() = added.isNotEmpty() || changed.any {
            it.scoreDelta > 0 || it.addedPermissions.isNotEmpty() || it.addedEndpoints.isNotEmpty()
        }
    /**
     * Is true when the snapshots used different score thresholds or limits.
     */
    val filterMismatch: Boolean
        get() = old.minScore != new.minScore || old.limit != new.limit
}
