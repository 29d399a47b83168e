package app.noir.core

/**
 * Permission to data-type inference, cross-referenced against an app's upload endpoints.
 */
object Exposure {

    /**
     * Keys are compared as exact strings, so a permission maps only when spelled exactly like one
     * of these names. Any other permission adds no data type.
     */
    private val DATA_TYPES_BY_PERMISSION = mapOf(
        "ACCESS_FINE_LOCATION" to setOf(DataType.LOCATION),
        "ACCESS_COARSE_LOCATION" to setOf(DataType.LOCATION),
        "ACCESS_BACKGROUND_LOCATION" to setOf(DataType.LOCATION),
        "READ_CONTACTS" to setOf(DataType.CONTACTS),
        "READ_SMS" to setOf(DataType.SMS),
        "RECEIVE_SMS" to setOf(DataType.SMS),
        "READ_CALL_LOG" to setOf(DataType.CALLS),
        "READ_PHONE_STATE" to setOf(DataType.IDENTITY),
        "READ_PHONE_NUMBERS" to setOf(DataType.IDENTITY),
        "READ_PRIVILEGED_PHONE_STATE" to setOf(DataType.IDENTITY),
        "RECORD_AUDIO" to setOf(DataType.MIC),
        "CAPTURE_AUDIO_OUTPUT" to setOf(DataType.MIC),
        "CAPTURE_VOICE_COMMUNICATION_OUTPUT" to setOf(DataType.MIC),
        "CAMERA" to setOf(DataType.CAMERA),
        "FOREGROUND_SERVICE_MEDIA_PROJECTION" to setOf(DataType.SCREEN),
        "QUERY_ALL_PACKAGES" to setOf(DataType.APPS),
        "PACKAGE_USAGE_STATS" to setOf(DataType.APPS),
        "MANAGE_EXTERNAL_STORAGE" to setOf(DataType.FILES),
        "READ_MEDIA_IMAGES" to setOf(DataType.FILES),
        "READ_MEDIA_VIDEO" to setOf(DataType.FILES),
        "READ_MEDIA_AUDIO" to setOf(DataType.FILES),
        "READ_EXTERNAL_STORAGE" to setOf(DataType.FILES),
        "READ_CALENDAR" to setOf(DataType.CALENDAR),
        "GET_ACCOUNTS" to setOf(DataType.ACCOUNTS),
    )

    /** Distinct data types implied by a set of permissions, sorted by ordinal. Permissions with no mapped data type are ignored. */
    fun dataTypes(permissions: List<String>): Set<DataType> =
        permissions.flatMap { DATA_TYPES_BY_PERMISSION[it] ?: emptySet() }.toSortedSet(compareBy { it.ordinal })

    /** Lowercased host of a URL, or null when there is no scheme, the host is blank, or it contains no dot. */
    fun hostOf(url: String): String? {
        // With no "://" this yields "", which the blank check below turns into null.
        val noScheme = url.substringAfter("://", "")
        val authority = noScheme.substringBefore('/').substringBefore('?').substringBefore('#')
        val withoutUser = authority.substringAfterLast('@')
        if (withoutUser.isBlank()) return null
        val host = when {
            // For a bracketed IPv6 literal the port follows ']', so splitting on ':' would cut the
            // address itself.
            withoutUser.startsWith("[") -> withoutUser.substringBefore(']').removePrefix("[")
            else -> withoutUser.substringBefore(':')
        }.lowercase()
        // Requiring a dot rejects single-label hosts such as "localhost", and IPv6 literals too.
        return host.takeIf { it.isNotBlank() && it.contains('.') }
    }

    fun uploadHosts(app: AppEntry): List<String> =
        app.uploadEndpoints.mapNotNull { hostOf(it) }.distinct().sorted()

    /**
     * Maps each data type implied by [app]'s permissions to the app's upload hosts.
     * Returns an empty map when no upload host is known.
     */
    fun leaks(app: AppEntry): Map<DataType, List<String>> {
        val hosts = uploadHosts(app)
        // An app with permissions but no parseable upload host reports nothing.
        if (hosts.isEmpty()) return emptyMap()
        // Every data type gets the same full host list, so nothing ties a type to one particular
        // host.
        return dataTypes(app.permissions).associateWith { hosts }
    }
}
