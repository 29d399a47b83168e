package app.noir.core.adb

/**
 * Parses `dumpsys package` output into per-package flags (SYSTEM/DEBUGGABLE),
 * appId, installer, shared user and every granted permission.
 */
object Dumpsys {

    private class Mutable {
        var flags = ""
        var appId = ""
        var installer: String? = null
        var sharedUser: String? = null
        val perms = HashSet<String>()
    }

    private val PKG = Regex("""^\s*Package\s*\[([^\]]+)]""")

    /** Captures the shared user name from `sharedUser=SharedUserSetting{<hex> <name>/...}`. */
    private val SHARED_USER = Regex("""^sharedUser=SharedUserSetting\{[^\s]+ ([^/]+)/""")

    private val SHARED = Regex("""^\s*SharedUser\s*\[([^\]]+)]""")

    /** Member line inside a shared user section: `PackageSetting{<hex> <pkg>/...}`. */
    private val PKG_SETTING = Regex("""^PackageSetting\{[^\s]+ ([^/]+)/""")

    /**
     * Only android.permission grants with granted=true count, stored without the prefix:
     * "android.permission.CAMERA: granted=true, flags=[...]" yields "CAMERA".
     */
    private val GRANTED = Regex("""^android\.permission\.([A-Z0-9_]+): granted=true(?:[,;].*)?$""")

    fun parse(text: String): Map<String, PkgMeta> {
        val acc = LinkedHashMap<String, Mutable>()
        val sharedPackages = HashMap<String, MutableList<String>>()
        val sharedPerms = HashMap<String, MutableSet<String>>()
        val sharedAppId = HashMap<String, String>()
        var current: Mutable? = null
        var currentShared: String? = null

        text.lineSequence().forEach { line ->
            val pkgMatch = PKG.find(line)
            if (pkgMatch != null) {
                // A package header seen again merges into the same entry, and the map keeps
                // first-seen order.
                current = acc.getOrPut(pkgMatch.groupValues[1]) { Mutable() }
                currentShared = null
                return@forEach
            }
            val sharedMatch = SHARED.find(line)
            if (sharedMatch != null) {
                currentShared = sharedMatch.groupValues[1]
                current = null
                // Creating both entries here lets the getValue calls below rely on the keys
                // existing.
                sharedPackages.getOrPut(currentShared) { ArrayList() }
                sharedPerms.getOrPut(currentShared) { LinkedHashSet() }
                return@forEach
            }
            // A section header the parser doesn't model (Packages:, Feature[..],
            // Registered ContentProviders...) — always flush-left at top level.
            // Stop attributing lines to the package we were in; otherwise its
            // grant set grows with noise from every section below it.
            if (line.isNotEmpty() && !line[0].isWhitespace() && line.trimEnd().endsWith(":")) {
                current = null
                currentShared = null
                return@forEach
            }
            // The header checks above use the untrimmed line, so leading whitespace decides the
            // flush-left test.
            val s = line.trim()
            if (s.isEmpty()) return@forEach

            currentShared?.let { name ->
                when {
                    s.startsWith("appId=") -> sharedAppId[name] = s.removePrefix("appId=")
                    else -> {
                        PKG_SETTING.find(s)?.let { sharedPackages.getValue(name).add(it.groupValues[1]) }
                        GRANTED.find(s)?.let { sharedPerms.getValue(name).add(it.groupValues[1]) }
                    }
                }
                return@forEach
            }
            // Lines before any package or shared user header are ignored.
            val c = current ?: return@forEach

            // Each field keeps its first value, and later repeats in the section are ignored.
            // appId and userId fill the same field.
            when {
                (s.startsWith("appId=") || s.startsWith("userId=")) && c.appId.isEmpty() ->
                    c.appId = s.substringAfter('=')
                s.startsWith("flags=[") && c.flags.isEmpty() -> c.flags = s
                s.startsWith("installerPackageName=") && c.installer == null ->
                    s.removePrefix("installerPackageName=").let {
                        // The literal text "null" means no installer.
                        c.installer = if (it == "null") null else it
                    }
                s.startsWith("sharedUser=") && c.sharedUser == null ->
                    c.sharedUser = SHARED_USER.find(s)?.groupValues?.get(1)
                else -> GRANTED.find(s)?.let { c.perms.add(it.groupValues[1]) }
            }
        }

        // Resolve shared-UID membership: members inherit the shared user's
        // grants, and its appId when they have none of their own.
        sharedPackages.forEach { (shared, packages) ->
            val perms = sharedPerms[shared].orEmpty()
            val appId = sharedAppId[shared]
            packages.forEach { pkg ->
                val m = acc.getOrPut(pkg) { Mutable() }
                // Inherited grants are added to the package's own and never replace them.
                m.perms.addAll(perms)
                if (m.appId.isEmpty() && appId != null) m.appId = appId
                // A shared user with appId 1000 implies SYSTEM even when
                // dumpsys omitted the package flags.
                if (m.flags.isEmpty() && appId == "1000") m.flags = "SYSTEM"
                // A sharedUser line read from the package's own section takes precedence.
                if (m.sharedUser == null) m.sharedUser = shared
            }
        }

        // Packages named only inside a shared user section still appear, with empty flags unless
        // the appId rule above set them.
        return acc.mapValues { (_, m) -> PkgMeta(m.flags, m.appId, m.installer, m.perms, m.sharedUser) }
    }
}
