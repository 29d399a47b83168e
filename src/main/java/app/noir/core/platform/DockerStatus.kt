/*
 * Records Docker availability; installed depends only on cli being non-null, and running only on
 * daemon being RUNNING.
 */
package app.noir.core.platform

data class DockerStatus(
    val cli: String?,
    val clientVersion: String? = null,
    val daemon: DockerDaemon = DockerDaemon.UNKNOWN,
    val serverVersion: String? = null,
    val detail: String? = null,
) {
    /**
     * With defaults the daemon stays UNKNOWN, so running is false even when installed.
     */
    val installed get() = cli != null
    val running get() = daemon == DockerDaemon.RUNNING
}
