package app.noir.core.adb

/**
 * @param sharedUser the shared user this package belongs to; null for
 * ordinary apps.
 */
data class PkgMeta(
    val flags: String,
    val appId: String,
    val installer: String?,
    val perms: Set<String>,
    val sharedUser: String? = null,
) {
    /**
     * Substring test on raw flags text, so "flags=[ SYSTEM ]" and "SYSTEM" both match.
     */
    val isSystem get() = flags.contains("SYSTEM")

    val debuggable get() = flags.contains("DEBUGGABLE")
}
