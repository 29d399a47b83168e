package app.noir.core.apk

/**
 * Security-relevant manifest facts; [ManifestAnalyzer] does the parsing.
 */
data class ManifestFacts(
    val components: List<ComponentFact>,
    val allowBackup: Boolean?, // null = no <application> element
    val cleartext: Boolean?, // null = not stated and targetSdk unknown
    val debuggable: Boolean?, // null = not stated
    val targetSdk: String?,
    val networkSecurityConfig: Boolean,
) {
    /**
     * Components that are exported, enabled and guarded by no permission.
     */
    val exportedWithoutPermission: List<ComponentFact>
        get() = components.filter { it.exported && it.enabled && it.permission == null }
    /**
     * Activities and activity-aliases are left out of this count.
     */
    val riskyCount: Int
        get() = exportedWithoutPermission.count { it.kind in setOf("service", "receiver", "provider") }
}
