/*
 * Holds a finished command's exit code, output and timeout flag.
 */
package app.noir.core.adb

data class ExecResult(val code: Int, val output: String, val timedOut: Boolean = false) {
    /**
     * A timed-out run is never ok, even with exit code zero.
     */
    val ok get() = code == 0 && !timedOut
}
