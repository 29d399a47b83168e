package app.noir.core.platform

/** Whether the Docker engine answers. */
public enum class DockerDaemon {
    /**
     * Reported only when the server call exits 0 and prints a version-shaped line.
     */
    RUNNING,
    /** The CLI is here but the engine is not running (Docker Desktop quit, dockerd stopped). */
    STOPPED,
    /** The engine appears to be running, but this account may not talk to it. */
    DENIED,
    /** The CLI answered in a shape this reading does not recognize; the raw line is kept for the detail. */
    UNKNOWN,
}
