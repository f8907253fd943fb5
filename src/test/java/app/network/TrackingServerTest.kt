/*
 * Drives device registration against a TraccarHandler served locally. RegistrationCheck and
 * RegisterDeviceCoroutine are invoked as callables with the test's coroutine scope, and their
 * results are checked by type or identity. In the first test the order matters: the second check
 * and the second registration see the device that the first registration created. The second test
 * uses a port with nothing listening. It also feeds raw bodies to
 * ControlFlags.extractErrorMessage.
 */
package app.network

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import registration.NotRegistered
import registration.Registered
import registration.RegistrationFailed
import server.StandInServer
import server.TraccarHandler

/** Registering the module serial on the tracking server, and what its refusals become. */
@RunWith(RobolectricTestRunner::class)
class TrackingServerTest {
    @Test
    fun newSerialIsRegisteredOnce() = runBlocking {
        val server = StandInServer().register(TraccarHandler()::serve).startServer()
        try {
            val url = server.baseUrl
            assertSame(NotRegistered, RegistrationCheck("HW777", url, null)(this))
            // A first registration of a new serial yields a FlaggedMessageState with needsVerify
            // set. Repeating it for the same serial yields an AdditionalMessageState instead.
            assertTrue((RegisterDeviceCoroutine("HW777", url, false, null)(this) as FlaggedMessageState).needsVerify)
            assertSame(Registered, RegistrationCheck("HW777", url, null)(this))
            assertTrue(RegisterDeviceCoroutine("HW777", url, false, null)(this) is AdditionalMessageState)
        } finally {
            server.stop()
        }
    }

    @Test
    fun refusalsAndFailuresMapToTheirStates() = runBlocking {
        // Nothing is expected to listen on loopback port 9, so every call below fails when it
        // tries to connect.
        val nowhere = "http://127.0.0.1:9/"
        // No name: nothing is sent; no server: the failure comes back with code 0.
        assertEquals(0, (registerDevice(" ", nowhere, false) as CodeMessageState).code)
        assertEquals(0, (registerDevice("HW1", nowhere, false) as CodeMessageState).code)
        assertTrue(RegistrationCheck("HW1", nowhere, null)(this) is RegistrationFailed)
        // The JSON error text comes back trimmed: " device exists " becomes "device exists". A
        // body that is not JSON yields null.
        assertEquals("device exists", ControlFlags.extractErrorMessage("{\"success\":false,\"error\":\" device exists \"}"))
        assertNull(ControlFlags.extractErrorMessage("<html>Bad gateway</html>"))
    }
}
