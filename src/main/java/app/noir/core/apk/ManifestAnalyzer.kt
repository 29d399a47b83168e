/*
 * Pulls security settings out of an APK's binary manifest. The zip entry is read and parsed by
 * Axml.parse into a flat list of depth-tagged nodes, and that list is scanned for the application,
 * uses-sdk and component nodes that fill ManifestFacts. A component's children are the nodes after
 * it that stay deeper than it. A missing, oversized, empty or unparseable manifest gives null.
 */
package app.noir.core.apk

import java.io.File
import java.util.zip.ZipFile

/** Reads security-relevant facts from the binary AndroidManifest.xml inside an APK. */
object ManifestAnalyzer {
    fun analyze(apk: File): ManifestFacts? = try {
        val bytes = ZipFile(apk).use { zip ->
            val e = zip.getEntry("AndroidManifest.xml") ?: return null
            // Manifests larger than 8 MiB (8 shl 20 = 8,388,608 bytes) are rejected before any
            // bytes are read.
            if (e.size > 8L shl 20) return null
            zip.getInputStream(e).use { it.readBytes() }
        }
        val nodes = Axml.parse(bytes)
        if (nodes.isEmpty()) return null
        val app = nodes.find { it.depth == 1 && it.name == "application" }
        val sdk = nodes.find { it.name == "uses-sdk" }
        val appPerm = app?.attrs?.get("permission")?.takeIf(String::isNotBlank)
        val comps = buildList {
            nodes.forEachIndexed { i, n ->
                if (n.depth != 2 || n.name !in COMP) return@forEachIndexed
                var hasFilter = false
                var j = i + 1
                // children are deeper; stop at any node back at our depth or shallower
                while (j < nodes.size && nodes[j].depth > n.depth) {
                    if (nodes[j].name == "intent-filter") { hasFilter = true; break }
                    j++
                }
                // An explicit exported value wins; otherwise any intent-filter child makes the
                // component count as exported, so an unmarked receiver with a filter gives true.
                val exported = when (n.attrs["exported"]) { "true" -> true; "false" -> false; else -> hasFilter }
                // The permission is the first non-blank of permission, readPermission and
                // writePermission, falling back to the application's permission; enabled is false
                // only for the literal "false".
                add(ComponentFact(
                    n.name,
                    n.attrs["name"] ?: "",
                    exported,
                    listOf("permission", "readPermission", "writePermission")
                        .firstNotNullOfOrNull { k -> n.attrs[k]?.takeIf(String::isNotBlank) } ?: appPerm,
                    n.attrs["authorities"]?.takeIf(String::isNotBlank),
                    n.attrs["enabled"] != "false",
                ))
            }
        }
        // An unstated cleartext value falls back to targetSdk below 28, so 27 gives true and 28
        // gives false; allowBackup defaults to true whenever an application node exists.
        ManifestFacts(
            components = comps,
            allowBackup = app?.let { it.attrs["allowBackup"]?.parseBool() ?: true },
            cleartext = app?.attrs?.get("usesCleartextTraffic")?.parseBool()
                ?: sdk?.attrs?.get("targetSdkVersion")?.toIntOrNull()?.let { v -> v < 28 },
            debuggable = app?.attrs?.get("debuggable")?.parseBool(),
            targetSdk = sdk?.attrs?.get("targetSdkVersion"),
            networkSecurityConfig = app?.attrs?.get("networkSecurityConfig")?.isNotBlank() == true,
        )
    } catch (e: Exception) {
        null
    }

    private fun String.parseBool(): Boolean? = when (this) {
        "true" -> true; "false" -> false; else -> null
    }

    private val COMP = setOf("activity", "activity-alias", "service", "receiver", "provider")
}
