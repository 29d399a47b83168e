/*
 * Pairs a DockerDaemon state with optional version and detail strings, which are null when
 * omitted.
 */
package app.noir.core.platform

data class DaemonAnswer(
    val state: DockerDaemon,
    val version: String? = null,
    val detail: String? = null
)
