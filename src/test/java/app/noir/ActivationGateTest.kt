/*
 * Starts the activation server from stubs/ActivationServer.java on the test port, then checks
 * ActivationGate's return codes while the server answers and again after it has stopped.
 */
package app.noir

import app.noir.cli.ActivationGate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.io.File
import java.util.concurrent.TimeUnit

/** The test JVM's NOIR_ACTIVATION_URL (pom.xml) points at the licence stand-in's port. */
class ActivationGateTest {

    @Test
    fun codesAreRefusedThroughTheLicenceStandIn() {
        // Takes the text after the last colon, so a URL ending in :PORT yields PORT.
        val port = System.getenv("NOIR_ACTIVATION_URL").substringAfterLast(':')
        val java = File(System.getProperty("java.home"), "bin/java").path
        val server = ProcessBuilder(java, "stubs/ActivationServer.java", port).start()
        try {
            // Blocks until the server prints its first line, so the checks do not start before it
            // listens.
            server.inputStream.bufferedReader().readLine() // listening
            val check = ActivationGate.inspect("ANY-CODE-123")
            assertEquals(1, check.rc)
            assertNull(check.dns)
            assertEquals(1, ActivationGate.verify("ANY-CODE-123"))
            assertEquals(5, ActivationGate.inspect("  ").rc)
        } finally {
            server.destroy()
            server.waitFor(10, TimeUnit.SECONDS)
        }
        // With the server gone, the same code gives 3 instead of the refusal's 1.
        assertEquals(3, ActivationGate.verify("ANY-CODE-123"))
    }
}
