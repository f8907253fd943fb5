/*
 * Robolectric tests of how AssistFeeder orders and defers assist parts. Before each test, the
 * shared FixStatus and CarSensorHub fields are reset to a no-fix state. feed is called with
 * callbacks that record each command's begin type, and with a background scope used for parts that
 * are held back. The scope is cancelled after each test, so deferred work cannot reach the next
 * one.
 */
package app.sync

import android.os.SystemClock
import app.buffer.CarSensorHub
import app.device.AssistData
import app.device.model.BluetoothCommand
import app.device.model.CommandType2
import app.gnss.FixMode
import app.usb.AssistTrace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/** The order assist parts go to the module in, and their deferral while a fresh fix is held. */
@RunWith(RobolectricTestRunner::class)
class AssistFeederTest {
    /**
     * A CopyOnWriteArrayList is used because held parts are sent from the IO scope while the test
     * thread reads the list.
     */
    private val sent = CopyOnWriteArrayList<CommandType2>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val assist = AssistData(byteArrayOf(1), byteArrayOf(2), byteArrayOf(3))

    @Before
    fun noFix() {
        FixStatus.mock = false
        FixStatus.source = FixMode.NO
        FixStatus.updatedAt = 0L
        CarSensorHub.lastUpdateMillis = 0L
    }

    @After
    fun tearDown() = scope.cancel()

    /**
     * Runs feed on the test thread until it returns. Every predicate passed reports true, and each
     * sent command's begin type is recorded.
     */
    private fun feed(fed: ArrayList<String> = ArrayList()) = runBlocking {
        AssistFeeder.feed(assist, "test", AssistTrace("test", "test"), fed, { true },
            { cmd: BluetoothCommand -> sent += cmd.begin }, scope, { true }, {})
    }

    @Test
    fun withoutAFreshFixEveryPartGoesOutInOrder() {
        val fed = ArrayList<String>()
        feed(fed)
        // Without a fresh fix, ephemeris, offline and almanac go out in that order and are noted
        // as "eph", "off" and "alm".
        assertEquals(listOf(CommandType2.MGA_ONLINE_REQUEST, CommandType2.MGA_OFFLINE_REQUEST, CommandType2.ALMANAC_REQUEST), sent)
        assertEquals(listOf("eph", "off", "alm"), fed)
    }

    @Test
    fun aFreshFixDropsTheEphemerisAndHoldsTheRestUntilTheCarStandsStill() {
        // A fresh mock 3-D fix, accurate to 4 m and moving at 8 m/s.
        FixStatus.mock = true
        FixStatus.source = FixMode.D3
        FixStatus.accuracy = 4f
        FixStatus.speed = 8f
        FixStatus.updatedAt = SystemClock.elapsedRealtime()
        feed()
        // After 300 ms nothing has been sent: the ephemeris is dropped and the other parts are
        // held while the car moves.
        Thread.sleep(300)
        assertTrue(sent.isEmpty())

        // Standing: a fix no older than 3 s with a speed under 0.3 releases them.
        FixStatus.speed = 0.1f
        // Polls for up to 5 s for the two held parts once the speed drops. The ephemeris never
        // appears.
        val end = System.currentTimeMillis() + 5000
        while (sent.size < 2 && System.currentTimeMillis() < end) Thread.sleep(50)
        assertEquals(listOf(CommandType2.MGA_OFFLINE_REQUEST, CommandType2.ALMANAC_REQUEST), sent)
    }
}
