/*
 * Starts the CLI main class in a fresh JVM with the test classpath, a throwaway user.home and a
 * fixed environment. It then collects the exit code and both output streams into Out.
 */
package app.noir

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** Runs the CLI as its own process, the way a user or the shell starts it, against the stand-ins. */
object Cli {
    /**
     * The working directory of the test run, against which the stubs paths resolve.
     */
    val root: File = File(".").absoluteFile.normalize()
    val adb: String = File(root, "stubs/adb").path

    data class Out(val code: Int, val out: String, val err: String)

    fun temp(prefix: String = "noir-test"): File = Files.createTempDirectory(prefix).toFile()

    /** [env] entries with a null value are removed from the child's environment. */
    fun run(
        vararg args: String,
        env: Map<String, String?> = emptyMap(),
        dir: File = root,
        home: File = temp("noir-home"),
        stdin: String? = null,
        main: String = "app.noir.cli.MainKt",
        jvm: List<String> = emptyList(),
    ): Out {
        val java = File(System.getProperty("java.home"), "bin/java").path
        /**
         * Extra jvm options go before -cp so the JVM takes them, rather than passing them to main.
         */
        val cmd = listOf(java, "-Duser.home=${home.path}") + jvm + listOf("-cp", System.getProperty("java.class.path"), main) + args
        val pb = ProcessBuilder(cmd).directory(dir)
        pb.environment().apply {
            put("ADB", adb)
            put("NOIR_LANG", "en")
            put("NOIR_STUB_STATE", File(home, "stub-state").path)
            // Caller entries are applied last, so they override or remove the three defaults
            // above.
            env.forEach { (k, v) -> if (v == null) remove(k) else put(k, v) }
        }
        /**
         * Stderr goes to a file, so reading stdout alone cannot block on a full stderr pipe.
         */
        val errFile = File.createTempFile("noir-err", ".txt")
        pb.redirectError(errFile)
        val p = pb.start()
        /**
         * Stdin is closed even when no input is given, so any prompt reads end of input.
         */
        p.outputStream.use { if (stdin != null) it.write(stdin.toByteArray()) }
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor(300, TimeUnit.SECONDS)) { "timed out: $args" }
        return Out(p.exitValue(), out, errFile.readText().also { errFile.delete() })
    }
}
