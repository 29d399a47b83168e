package app.noir.core.platform

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Locating and probing the Docker CLI. The daemon is asked by handing an argv
 * vector straight to the OS.
 */
public object Docker {

    /**
     * Resolve the `docker` CLI to a path. Searches `PATH` first, then the usual
     * install locations for the OS.
     */
    public fun find(): String? {
        // PATH wins; the fixed locations are tried in list order and the first usable one
        // returned, null if none is.
        Platform.which("docker")?.let { return it }
        val home = System.getProperty("user.home")
        val candidates = buildList {
            when {
                Platform.isWindows -> {
                    // Falls back to the default folder when the variable is unset.
                    val pf = System.getenv("ProgramFiles") ?: "C:\\Program Files"
                    add("$pf\\Docker\\Docker\\resources\\bin\\docker.exe")
                }
                Platform.isMac -> {
                    add("/usr/local/bin/docker")
                    add("/opt/homebrew/bin/docker")
                    add("$home/.docker/bin/docker")
                    add("/Applications/Docker.app/Contents/Resources/bin/docker")
                    add("$home/.orbstack/bin/docker")
                    add("$home/.rd/bin/docker")
                }
                else -> {
                    add("/usr/bin/docker")
                    add("/usr/local/bin/docker")
                    add("/snap/bin/docker")
                    add("$home/bin/docker")
                    add("$home/.rd/bin/docker")
                }
            }
        }
        return candidates.firstOrNull { Platform.usable(it) }
    }

    /**
     * Probe a known CLI: its version plus the daemon's actual condition. A missing
     * CLI returns an empty status.
     */
    public fun probe(cli: String? = find(), timeoutSec: Long = 10): DockerStatus {
        // With no CLI nothing is run and every other field stays empty.
        if (cli == null) return DockerStatus(null)
        val silent = "${timeoutSec} 秒內無回應"

        val client = try {
            run(cli, listOf("--version"), timeoutSec)
        } catch (e: Exception) {
            // A launch failure reports the exception message, or its class name when there is
            // none.
            return DockerStatus(cli, detail = e.message ?: e::class.simpleName)
        }
        // A hung client means the daemon is never asked.
        if (client.timedOut) return DockerStatus(cli, detail = silent)
        val clientVersion = parseClientVersion(client.text)

        // This is the call that actually needs the daemon, and the one that hangs
        // when it is gone -- bound it.
        val ver = try {
            run(cli, listOf("version", "--format", "{{.Server.Version}}"), timeoutSec)
        } catch (e: Exception) {
            return DockerStatus(cli, clientVersion, detail = e.message ?: e::class.simpleName)
        }
        if (ver.timedOut) return DockerStatus(cli, clientVersion, detail = silent)

        val daemon = parseDaemon(ver.code, ver.text)
        return DockerStatus(cli, clientVersion, daemon.state, daemon.version, daemon.detail)
    }

    /** The dotted version out of `Docker version 26.1.4, build a5ee5b1`. */
    internal fun parseClientVersion(output: String): String? =
        CLIENT_VERSION.find(output)?.groupValues?.get(1)

    /** `{{.Server.Version}}` prints a version number and nothing else when it works; when it does not, it says why, on a line of its own. */
    internal fun parseDaemon(code: Int, output: String): DaemonAnswer {
        val lines = output.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        if (code == 0) {
            // The last version-shaped line wins, so warnings printed before it do not matter;
            // "v26.1.4" yields "26.1.4".
            lines.lastOrNull { VERSION_LINE.matches(it) }?.let {
                return DaemonAnswer(DockerDaemon.RUNNING, it.removePrefix("v"))
            }
        }
        // Warning lines never decide the state; if every line is a warning, the UNKNOWN detail
        // falls back to the first line overall.
        val actionable = lines.filterNot { it.startsWith("warning", ignoreCase = true) }
        return when {
            // Refusal is tested before unreachability, so a line matching both phrase sets reads
            // as DENIED.
            actionable.any(::refused) ->
                DaemonAnswer(DockerDaemon.DENIED, detail = actionable.first(::refused).take(300))
            actionable.any(::unreachable) ->
                DaemonAnswer(DockerDaemon.STOPPED, detail = actionable.first(::unreachable).take(300))
            else ->
                DaemonAnswer(DockerDaemon.UNKNOWN, detail = (actionable.firstOrNull() ?: lines.firstOrNull())?.take(300))
        }
    }

    /** Phrases that mean the engine is not running. Matched against lowercased text, so written in lower case. */
    private val STOPPED_PHRASES = listOf(
        "無法連線到 docker 常駐程式", // zh-TW
        "無法連線到 docker api",
        "docker 常駐程式未執行",
    )

    /** Phrases that mean the engine refused this account. */
    private val DENIED_PHRASES = listOf("連線時權限不足")

    /** Socket and named-pipe markers in the CLI's connection errors. */
    private val ENDPOINT = listOf("dial unix", "open //./pipe/")

    private val OS_MISSING = listOf(
        "找不到檔案或目錄",
        "連線被拒絕",
        "找不到指定的檔案",
        "系統找不到指定的檔案",
    )

    private val OS_DENIED = listOf(
        "權限不足",       // zh-TW
        "拒絕存取",       // zh-TW
        "拒绝访问",       // zh-CN
    )

    /** Whether a line says the engine denied access. */
    private fun refused(s: String): Boolean {
        val l = s.lowercase()
        // OS-level denial text counts only on a line that also names the socket or pipe, so
        // unrelated lines using the same words are not read as a refusal.
        return DENIED_PHRASES.any { it in l } || (ENDPOINT.any { it in l } && OS_DENIED.any { it in l })
    }

    /** Whether a line says the engine could not be reached. */
    private fun unreachable(s: String): Boolean {
        val l = s.lowercase()
        return STOPPED_PHRASES.any { it in l } || (ENDPOINT.any { it in l } && OS_MISSING.any { it in l })
    }

    /**
     * Whether NOIR itself is running inside a container, and of what kind. `null`
     * off Linux.
     */
    public fun container(): ContainerRuntime? {
        if (!Platform.isLinux) return null
        val exists = { path: String -> File(path).exists() }
        // PID 1's cgroup is world-readable.
        val cgroup = try {
            // An unreadable file yields null, leaving detection to the environment and marker
            // files.
            File("/proc/1/cgroup").readText()
        } catch (_: Exception) { null }
        return detectContainer(System.getenv(), exists, cgroup)
    }

    /**
     * Which container runtime this NOIR is running inside, given what Linux leaves
     * behind -- pulled apart from [container] so the reading can be checked without
     * one. The environment, which names the runtime outright, is believed before
     * the cgroup is read at all.
     */
    internal fun detectContainer(
        env: Map<String, String>,
        exists: (String) -> Boolean,
        cgroup: String?,
    ): ContainerRuntime? {
        // The service environment is injected into every pod -- it places the
        // process regardless of what the cgroup reads.
        if (!env["KUBERNETES_SERVICE_HOST"].isNullOrBlank()) return ContainerRuntime.KUBERNETES
        if (exists("/.dockerenv")) return ContainerRuntime.DOCKER
        if (exists("/run/.containerenv")) return ContainerRuntime.PODMAN
        // A blank value is ignored; any other unrecognized value reports OTHER rather than null.
        env["container"]?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }?.let {
            return when {
                "docker" in it -> ContainerRuntime.DOCKER
                "podman" in it -> ContainerRuntime.PODMAN
                "lxc" in it -> ContainerRuntime.LXC
                else -> ContainerRuntime.OTHER
            }
        }
        // Only now, with nothing else to go on, is the cgroup read. A host whose
        // cgroup paths carry none of these names is not a container.
        cgroup?.lowercase()?.let { lines ->
            return when {
                "kubepods" in lines -> ContainerRuntime.KUBERNETES
                "docker" in lines -> ContainerRuntime.DOCKER
                "libpod" in lines -> ContainerRuntime.PODMAN
                "/lxc" in lines -> ContainerRuntime.LXC
                else -> null
            }
        }
        // Reached only when the cgroup could not be read; a readable cgroup always returns above.
        return null
    }

    private class Output(val code: Int, val text: String, val timedOut: Boolean)

    /** Run `exe` with `args`, streaming its output into one buffer. */
    private fun run(exe: String, args: List<String>, timeoutSec: Long): Output {
        /**
         * Stderr is merged so the daemon's error text reaches parseDaemon in the same buffer.
         */
        val p = ProcessBuilder(Exec.argv(exe, args)).redirectErrorStream(true).start()

        val sb = StringBuilder()
        // Reading concurrently is what keeps the timeout honest: a process that
        // writes more than the pipe buffer holds blocks, and nothing ever returns.
        val reader = Thread {
            try {
                p.inputStream.bufferedReader().forEachLine {
                    // The caller reads the buffer after a bounded join that can return while this
                    // thread still appends, hence the lock.
                    synchronized(sb) { sb.appendLine(it) }
                }
            } catch (_: Exception) {
                // The process was killed out from under us. Whatever arrived is enough.
            }
        }.apply { isDaemon = true; start() }

        /**
         * On timeout the code is -1, and callers check timedOut before reading it.
         */
        if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) {
            p.destroyForcibly()
            reader.join(2_000)
            return Output(-1, synchronized(sb) { sb.toString() }, timedOut = true)
        }
        /**
         * The process has exited, but the reader may still be draining the pipe; waiting up to 2 s
         * keeps trailing output.
         */
        reader.join(2_000)
        return Output(p.exitValue(), synchronized(sb) { sb.toString() }, timedOut = false)
    }

    /** e.g. `Docker version 26.1.4, build a5ee5b1` */
    private val CLIENT_VERSION = Regex("""\bversion\s+v?([0-9][^\s,]*)""", RegexOption.IGNORE_CASE)

    /**
     * Needs a dot after the leading digits: "26.1.4" and "v26.1.4" match, a bare "26" or a line
     * with spaces does not.
     */
    private val VERSION_LINE = Regex("""^v?[0-9]+\.[0-9]\S*$""")
}
