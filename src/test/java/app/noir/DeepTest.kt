/*
 * Runs the deep command with JADX pointing at stubs/jadx and checks what it prints for two
 * packages. It also checks the sources folder it leaves behind. Separate runs check that a missing
 * jadx or a package the phone lacks ends with exit code 1.
 */
package app.noir

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class DeepTest {
    private val jadx = File(Cli.root, "stubs/jadx").path
    /**
     * Unsets JADX and narrows PATH to system folders, so no jadx can be found.
     */
    private val noTools = mapOf("JADX" to null, "PATH" to "/usr/bin:/bin")

    @Test
    fun deepReportsWhatTheDecompiledCodeAndManifestShow() {
        val dir = Cli.temp()
        val run = Cli.run("deep", "com.example.flashlight", dir = dir, env = mapOf("JADX" to jadx))
        assertEquals(0, run.code, run.err)
        val out = run.out
        assertTrue(out.contains("score 9 · code risk 12"), out)
        // The \s+ lets any run of padding sit between a finding and its count.
        assertTrue(Regex("""reading SMS\s+1""").containsMatchIn(out) && out.contains("Main.java:"), out)
        assertTrue(Regex("""JavaScript bridges\s+1""").containsMatchIn(out) && Regex("""location\s+0""").containsMatchIn(out), out)
        assertTrue(out.contains("exported without permission: 3") && out.contains("receiver .BootReceiver"), out)
        assertTrue(out.contains("allowBackup true · cleartext true · debuggable true · targetSdk 26"), out)
        // Output sources are kept under noir-out/deep/<package>/sources in the working directory.
        assertTrue(File(dir, "noir-out/deep/com.example.flashlight/sources").isDirectory)
        val telemetry = Cli.run("deep", "com.example.telemetry", dir = dir, env = mapOf("JADX" to jadx))
        assertTrue(telemetry.out.contains("trackers: Umeng"), telemetry.out)
    }

    @Test
    fun deepNeedsJadxAndAPackageThePhoneHas() {
        val missing = Cli.run("deep", "com.example.flashlight", dir = Cli.temp(), env = noTools)
        assertEquals(1, missing.code)
        // The error names the missing tool and points to noir setup.
        assertTrue(missing.err.contains("jadx was not found") && missing.err.contains("noir setup"), missing.err)
        val unknown = Cli.run("deep", "com.example.absent", dir = Cli.temp(), env = mapOf("JADX" to jadx))
        assertEquals(1, unknown.code)
        assertTrue(unknown.err.contains("no package com.example.absent"), unknown.err)
    }
}
