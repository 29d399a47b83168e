package app.noir.core

import java.io.File

/**
 * TSV cache of endpoints per (scope, package, path). The file name carries the cache version,
 * so files of other versions are never read.
 */
object Cache {
    private const val CACHE_VERSION = "v3"
    private val dir = File(System.getProperty("user.home"), ".noir").apply { mkdirs() }
    private val file = File(dir, "endpoints-$CACHE_VERSION.tsv")
    private val map = hashMapOf<String, String>()

    init {
        if (file.exists()) runCatching { file.forEachLine { loadLine(it) } }
    }

    /** key = "$scope|$pkg|$path" */
    fun get(pkg: String, path: String, scope: String = "default"): List<String>? {
        val k = "$scope|$pkg|$path"
        // An empty list means the key was cached with no URLs; null means it was never stored.
        return if (map.containsKey(k)) (map[k] ?: "").split(' ').filter { it.isNotBlank() } else null
    }

    fun put(pkg: String, path: String, urls: List<String>, scope: String = "default") {
        map["$scope|$pkg|$path"] = urls.joinToString(" ")
    }

    /**
     * Rewrites the whole file from the map, and any write failure is silently dropped.
     */
    fun flush() { runCatching { file.writeText(map.entries.joinToString("\n") { "${it.key}\t${it.value}" }) } }

    private fun loadLine(line: String) {
        // Lines with no tab, or with an empty key, are skipped.
        val i = line.indexOf('\t'); if (i > 0) map[line.substring(0, i)] = line.substring(i + 1)
    }
}
