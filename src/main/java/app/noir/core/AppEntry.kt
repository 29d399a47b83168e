/*
 * Holds one scanned app's identity, permissions, endpoints and classification. Its derived
 * properties are recomputed on every access, by filtering endpoints through Rules or by passing
 * the permissions or the whole entry to Exposure.
 */
package app.noir.core

data class AppEntry(
    val pkg: String,
    val uid: String,
    val isSystem: Boolean,
    val debuggable: Boolean,
    val installer: String?,
    val permissions: List<String>,
    val endpoints: List<String>,
    val score: Int,
    val category: Category = Category.OTHER,
    val vendor: String? = null,
    val sharedUid: String? = null,
) {
    val uploadEndpoints: List<String> get() = endpoints.filter { Rules.isUpload(it) }
    val commandEndpoints: List<String> get() = endpoints.filter { Rules.isCommand(it) }
    val dataTypes: Set<DataType> get() = Exposure.dataTypes(permissions)
    val leaks: Map<DataType, List<String>> get() = Exposure.leaks(this)
}
