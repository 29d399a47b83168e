/*
 * Lists container runtimes, each with a lowercase label; OTHER carries the generic label
 * "container".
 */
package app.noir.core.platform

enum class ContainerRuntime(val label: String) {
    DOCKER("docker"),
    PODMAN("podman"),
    KUBERNETES("kubernetes"),
    LXC("lxc"),
    OTHER("container")
}
