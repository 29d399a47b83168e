/*
 * Compares the same app across two report entries. The score change and the permission and
 * endpoint differences are worked out again on every access. These results feed a single changed
 * test.
 */
package app.noir.cli

data class AppChange(
    val old: ReportApp,
    val new: ReportApp,
) {
    val pkg: String get() = new.pkg
    val scoreDelta: Int get() = new.score - old.score
    /**
     * Subtracting a set keeps the new list's order and drops every copy of a shared entry, so new
     * [A, B, B] minus old [B] gives [A].
     */
    val addedPermissions: List<String> get() = new.permissions - old.permissions.toSet()
    val removedPermissions: List<String> get() = old.permissions - new.permissions.toSet()
    val addedEndpoints: List<String> get() = new.endpoints - old.endpoints.toSet()
    val removedEndpoints: List<String> get() = old.endpoints - new.endpoints.toSet()
    /**
     * Any score change, category change or one-sided permission or endpoint counts as a change.
     */
    val changed: Boolean
        get() = scoreDelta != 0 ||
            !sameCategory ||
            addedPermissions.isNotEmpty() ||
            removedPermissions.isNotEmpty() ||
            addedEndpoints.isNotEmpty() ||
            removedEndpoints.isNotEmpty()

    /** 兩邊都有穩定分類鍵時比較鍵，否則比較原始分類。 */
    private val sameCategory: Boolean
        get() {
            val oldKey = stableCategory(old)
            val newKey = stableCategory(new)
            // If either side has no stable key, the raw categories are compared instead.
            return if (oldKey != null && newKey != null) oldKey == newKey else old.category == new.category
        }
}
