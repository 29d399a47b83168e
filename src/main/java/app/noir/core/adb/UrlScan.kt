package app.noir.core.adb

/**
 * Result of one scan over a batch of packages: [urls] maps each package to
 * the URLs found in it; [failed] holds packages that could not be scanned.
 */
data class UrlScan(
    val urls: Map<String, List<String>>,
    val failed: Set<String> = emptySet(),
)
