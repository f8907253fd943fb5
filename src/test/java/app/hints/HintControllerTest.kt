/*
 * Exercises HintController, which keeps its state in a shared object. setConfig, showHint and
 * signal take effect through work queued on the main looper, so each step idles the Robolectric
 * looper before it reads configFlow. findHint returns the message of the highest breakpoint at or
 * below the given percent. It returns null when the percent is below every threshold or above 100.
 */
package app.hints

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HintControllerTest {

    /**
     * Three thresholds. A progress of 65 passes 0 and 50 but not 80, so "half" is expected.
     */
    private val config = Config(
        "Обновление",
        listOf(Phase(breakpoints = listOf(Breakpoint(0, "start"), Breakpoint(50, "half"), Breakpoint(80, "almost")))),
    )

    /**
     * Runs every task queued on the main looper. The assertions after each controller call rely on
     * that queued work having run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun progressShowsHighestPassedBreakpointAndSignalHides() {
        HintController.setConfig(config)
        idle()
        val shown = HintController.configFlow.value!!
        assertTrue(shown.visible)
        assertEquals("start", shown.message)

        HintController.showHint(65)
        idle()
        assertEquals(65, HintController.configFlow.value!!.percent)
        assertEquals("half", HintController.configFlow.value!!.message)

        // Out-of-range progress is clamped.
        HintController.showHint(130)
        idle()
        // 130 is reported as 100, which passes the 80 threshold, so "almost" is shown.
        assertEquals(100, HintController.configFlow.value!!.percent)
        assertEquals("almost", HintController.configFlow.value!!.message)

        HintController.signal(150L)
        // Advances the looper clock by 200 ms, past the 150 ms given to signal. By then the
        // delayed hide has run, and the controller's config has also been cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertFalse(HintController.configFlow.value!!.visible)
        assertNull(HintController.config)
    }

    @Test
    fun findHintIsNullBelowEveryThresholdAndOutsideRange() {
        val c = Config("t", listOf(Phase(breakpoints = listOf(Breakpoint(30, "a")))))
        assertNull(HintController.findHint(c, 10))
        // 101 is refused as out of range even though it passes 30. The exact value 30 matches, so
        // the threshold is inclusive.
        assertNull(HintController.findHint(c, 101))
        assertEquals("a", HintController.findHint(c, 30))
    }
}
