package app.compass

import app.turn.model.CalibStep
import app.turn.model.Entry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Yaw-scale steps of the calibration estimator (YawCalibrator's TurnEstimator). */
class MotionTrackerTest {

    private fun window(rightScale: Double, leftScale: Double, perSide: Int = 25): MotionTracker {
        val m = MotionTracker(3)
        val entries = (0 until perSide).flatMap { i ->
            listOf(Entry(i * 2.0, rightScale, true), Entry(i * 2.0 + 1, leftScale, false))
        }
        m.load(entries.reversed())
        return m
    }

    @Test
    fun fewerThanFiftyTurnsIsNotReady() {
        val d = window(1.0, 1.0, perSide = 24).evaluate(1.0, 1.0)
        assertEquals(CalibStep.NOT_READY, d.kind)
        assertEquals(48, d.n)
    }

    @Test
    fun stepIsCappedAtTwoPercent() {
        // Sides average to 1.05, 5 % above the current scale: the step stops at 1.02.
        val d = window(1.04, 1.06).evaluate(1.0, 1.0)
        assertEquals(CalibStep.STEP, d.kind)
        assertEquals(1.05, d.target!!, 1e-9)
        assertEquals(1.02, d.newScale!!, 1e-9)
    }

    @Test
    fun smallDifferenceHoldsAndFarEstimateIsRejected() {
        val hold = window(1.005, 1.005).evaluate(1.0, 1.0)
        assertEquals(CalibStep.HOLD, hold.kind)
        assertNull(hold.newScale)
        // 1.3 is outside 0.8..1.25 of the profile scale.
        assertEquals(CalibStep.REJECTED, window(1.3, 1.3).evaluate(1.0, 1.0).kind)
    }

    @Test
    fun pruneDropsEntriesOlderThanFourteenDays() {
        val m = window(1.0, 1.0)
        m.prune(1.2096E9 + 10.0)
        // Entries at 0..9 ms are older than the window.
        assertEquals(40, m.queue.size)
    }
}
