package app.noir.core.apk

/** A manifest `<application>` component plus its export/permission posture. */
data class ComponentFact(
    val kind: String,
    val name: String,
    val exported: Boolean,
    val permission: String?,
    val authorities: String?,
    val enabled: Boolean = true,
)
