package app.noir.core

/**
 * Shared heuristics on the JVM (no android deps).
 *
 * The `UPLOAD` and `COMMAND` sets match on the URL path only.
 */
object Rules {

    /** Sensitive permissions. */
    val SENSITIVE: List<String> = listOf(
        "ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION", "ACCESS_BACKGROUND_LOCATION",
        "READ_CONTACTS", "READ_SMS", "RECEIVE_SMS", "READ_CALL_LOG",
        "READ_PHONE_STATE", "READ_PHONE_NUMBERS", "READ_PRIVILEGED_PHONE_STATE",
        "RECORD_AUDIO", "CAMERA", "BODY_SENSORS",
        "PACKAGE_USAGE_STATS", "QUERY_ALL_PACKAGES", "GET_ACCOUNTS", "READ_CALENDAR",
        "MANAGE_EXTERNAL_STORAGE", "READ_EXTERNAL_STORAGE", "READ_MEDIA_IMAGES",
        "READ_MEDIA_VIDEO", "READ_MEDIA_AUDIO",
        "SYSTEM_ALERT_WINDOW", "REQUEST_INSTALL_PACKAGES",
        "FOREGROUND_SERVICE_MEDIA_PROJECTION", "CAPTURE_AUDIO_OUTPUT",
        "CAPTURE_VOICE_COMMUNICATION_OUTPUT", "WRITE_SECURE_SETTINGS",
    )

    /** Path segments implying an upload/telemetry endpoint. */
    private val UPLOAD = Regex(
        "/(report|reports|upload|uploads|collect|collection|track|tracking|tracker|" +
            "stat|stats|statistic|statistics|beacon|log|logs|logging|analytics|metrics|" +
            "crash|crashes)([/?]|\$)",
        RegexOption.IGNORE_CASE,
    )

    /** Path segments implying a command endpoint. */
    private val COMMAND = Regex(
        "/(command|commands|cmd|dispatch|execute|script)([/?]|\$)",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Query and fragment are cut first, so a word such as "log" appearing only in "?log=1" or
     * "#stats" never counts as an upload or command path.
     */
    private fun pathOf(url: String): String =
        url.substringBefore('?').substringBefore('#')

    fun isUpload(url: String): Boolean = UPLOAD.containsMatchIn(pathOf(url))
    fun isCommand(url: String): Boolean = COMMAND.containsMatchIn(pathOf(url))

    /**
     * Heuristic exploitability score.
     * Grows with the permission count, a few specific permissions,
     * system and debuggable flags, and command or upload endpoints.
     */
    fun score(
        permissions: List<String>,
        endpoints: List<String>,
        isSystem: Boolean,
        debuggable: Boolean,
    ): Int {
        // Empty lists with both flags false give 0. Example: ["CAMERA", "QUERY_ALL_PACKAGES"],
        // system, endpoint ".../upload?id=1" gives 2 + 2 + 2 + 3 = 9.
        var s = 0
        // Every entry counts, so duplicate permission names raise the score.
        s += permissions.size                                          // weight of the permission set
        if ("QUERY_ALL_PACKAGES" in permissions) s += 2               // wide package-list visibility
        if ("READ_PRIVILEGED_PHONE_STATE" in permissions) s += 3      // near-privileged telephony state
        if ("FOREGROUND_SERVICE_MEDIA_PROJECTION" in permissions) s += 4 // screen/audio capture potential
        if (isSystem) s += 2                                          // privileged platform context
        if (debuggable) s += 2                                        // debuggable build
        // Each endpoint bonus is added at most once, however many endpoints match.
        if (endpoints.any { isCommand(it) }) s += 2
        if (endpoints.any { isUpload(it) }) s += 3
        return s
    }
}
