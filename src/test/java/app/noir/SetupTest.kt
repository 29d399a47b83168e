/*
 * Runs setup against a local download server started from stubs/DownloadHost.java, which serves
 * from a work folder also holding its hosts file and truststore. The CLI's JVM is pointed at both,
 * so it resolves download hosts and trusts HTTPS through that server. The test checks the first
 * install, doctor's view, a repeat run, and an offline run. A separate test checks that Setup
 * refuses plain HTTP and zip entries that leave the target folder.
 */
package app.noir

import app.noir.core.platform.Setup
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class SetupTest {

    @Test
    fun setupInstallsAdbAndJadxFromTheDownloadHost() {
        val work = Cli.temp("noir-dl")
        val java = File(System.getProperty("java.home"), "bin/java").path
        // jdk.net.hosts.file makes the JVM resolve names from that file, and the truststore lets
        // HTTPS to the local server succeed.
        val jvm = listOf("-Djdk.net.hosts.file=${File(work, "hosts")}", "-Djavax.net.ssl.trustStore=${File(work, "truststore.jks")}")
        // Unsets ADB and JADX and narrows PATH so setup finds no existing tools.
        val env = mapOf("ADB" to null, "JADX" to null, "PATH" to "/usr/bin:/bin")
        val host = ProcessBuilder(java, "stubs/DownloadHost.java", work.path).redirectErrorStream(true).start()
        try {
            assertTrue(host.inputStream.bufferedReader().readLine().contains("download stand-in"))
            val home = Cli.temp()
            val first = Cli.run("setup", home = home, jvm = jvm, env = env)
            assertEquals(0, first.code, first.err)
            // Tools are installed under .noir/tools in the throwaway home.
            val tools = File(home, ".noir/tools")
            assertTrue(first.out.contains("adb installed: ${File(tools, "platform-tools/adb")}"), first.out)
            assertTrue(first.out.contains("jadx installed: ${File(tools, "jadx/bin/jadx")}"), first.out)
            val doctor = Cli.run("doctor", home = home, env = env).out
            assertTrue(doctor.contains(File(tools, "jadx/bin/jadx").path) && doctor.contains("NOIRSTUB01 device"), doctor)
            // A second run on the same home finds both tools and reports them as present.
            val again = Cli.run("setup", home = home, jvm = jvm, env = env).out
            assertTrue(again.contains("adb is present") && again.contains("jadx is present"), again)
        } finally {
            host.destroy()
            host.waitFor(10, TimeUnit.SECONDS)
        }
        // With the server stopped, a fresh home fails both installs and exits 1, and neither
        // stream shows "Exception".
        val offline = Cli.run("setup", home = Cli.temp(), jvm = jvm, env = env)
        assertEquals(1, offline.code)
        assertTrue(offline.err.contains("adb could not be installed") && offline.err.contains("jadx could not be installed") && "Exception" !in offline.err + offline.out, offline.err)
    }

    @Test
    fun setupRefusesPlainHttpAndZipEntriesOutsideItsFolder() {
        val dir = Cli.temp()
        // A plain http URL is refused, and download returns false.
        assertFalse(Setup.download("http://127.0.0.1:9/tool.zip", File(dir, "tool.zip")))
        val zip = File(dir, "evil.zip")
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("../escaped.txt"))
            it.write(1)
            it.closeEntry()
        }
        // An entry named "../escaped.txt" throws IllegalArgumentException, and nothing is written
        // beside the target folder.
        assertThrows(IllegalArgumentException::class.java) { Setup.unzip(zip, File(dir, "out")) }
        assertFalse(File(dir, "escaped.txt").exists())
    }
}
