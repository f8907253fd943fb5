/*
 * Exercises the byte-frame parser and the toolkit service connection that feed CarSensorHub from
 * the head unit. The parser test builds checked frames with frame(), then feeds them split across
 * calls and mixed with noise. It compares FytHiworldConnection's process-wide counters against
 * their values at the start of the test. The connection test binds FytToolkitStandIn through
 * Robolectric and pushes frames and single fields through its modules.
 */
package app.buffer

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import headunit.FytToolkitStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HiWorldFrameTest {
    private val app = RuntimeEnvironment.getApplication()

    /** 5A A5, length L, type, payload at the given indexes, check byte = (sum of bytes 2..L+3) - 1. */
    private fun frame(len: Int, type: Int, vararg payload: Pair<Int, Int>): IntArray {
        val f = IntArray(len + 5)
        f[0] = 0x5A; f[1] = 0xA5; f[2] = len; f[3] = type
        payload.forEach { (i, v) -> f[i] = v }
        // Example: frame(14, 0x32, 9 to 72) is 19 bytes; indexes 2..17 sum to 14 + 0x32 + 72 =
        // 136, so the check byte at index 18 is 135.
        f[len + 4] = ((2 until len + 4).sumOf { f[it] } - 1) and 0xFF
        return f
    }

    @After
    fun tearDown() = FytHiworldConnection.disconnect()

    @Test
    fun parserSkipsNoiseAndBadFramesAndPublishesBothSpeedFrames() {
        val parser = BufferHolder(FrameSink())
        // These counters are shared by the whole process, so the assertions compare changes
        // against these starting values.
        val frames = FytHiworldConnection.framesCount
        val bad = FytHiworldConnection.badFrameCount
        val whole = frame(14, 0x32, 9 to 72)
        val broken = frame(14, 0x32, 9 to 50).also { it[18] = it[18] xor 1 }
        // Noise bytes, a frame with a flipped check byte, and the first 7 bytes of a good frame:
        // no frame completes yet, so the frame count stays the same.
        parser.feedBytes(intArrayOf(0x00, 0x5A, 0x11) + broken + whole.copyOf(7))
        assertEquals(frames, FytHiworldConnection.framesCount)
        // The rest of the frame arrives in the next callback.
        parser.feedBytes(whole.copyOfRange(7, whole.size))
        // The completed frame's byte 72 becomes 72 / 3.6 = 20 m/s, while the display keeps 72;
        // across both feeds, exactly one bad frame is counted.
        assertEquals(20f, CarSensorHub.speed, 1e-4f)
        assertEquals("72", CarSensorHub.displaySpeed)
        assertEquals(frames + 1, FytHiworldConnection.framesCount)
        assertEquals(bad + 1, FytHiworldConnection.badFrameCount)
        // Type 0x1A carries tenths of km/h big-endian: 0x01 0x2C = 30.0 km/h.
        parser.feedBytes(frame(12, 0x1A, 7 to 0x01, 8 to 0x2C))
        assertEquals(30f / 3.6f, CarSensorHub.speed, 1e-4f)
        // lastCommand holds the type byte of the frame parsed last.
        assertEquals(0x1A, FytHiworldConnection.lastCommand)
    }

    @Test
    fun toolkitConnectionRegistersFieldsAndFeedsFramesReverseAndTemperature() {
        val toolkit = FytToolkitStandIn()
        val component = ComponentName("com.syu.ms", "app.ToolkitService")
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.syu.ms.toolkit").setComponent(component), component, toolkit,
        )
        assertTrue(FytHiworldConnection.connect(app))
        // Robolectric delivers the bound service through the main looper, so the connection state
        // reads 1 only after the looper has idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, FytHiworldConnection.connectionState)

        // Module 7, field 1019 takes whole frames: byte 36 gives 36 / 3.6 = 10 m/s.
        toolkit.module(7).update(1019, frame(14, 0x32, 9 to 36))
        assertEquals(10f, CarSensorHub.speed, 1e-4f)
        toolkit.module(0).update(12, intArrayOf(1))
        assertEquals(CarSourceKind.REVERSE, CarSensorHub.lastStatus)
        toolkit.module(0).update(12, intArrayOf(0))
        assertEquals(CarSourceKind.NON_REVERSE, CarSensorHub.lastStatus)
        // Raw 1234 is 23.4 °C; values outside 400..1800 are not published.
        toolkit.module(0).update(40, intArrayOf(1234))
        toolkit.module(0).update(40, intArrayOf(2500))
        assertEquals(23.4f, CarSensorHub.externalTemp!!, 1e-4f)
    }
}
