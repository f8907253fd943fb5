/*
 * Plain JUnit checks of SignalStatusMapper, which turns module readings into verdicts that carry a
 * tone, a text or a state. Each test feeds hand-picked inputs at or near a threshold and compares
 * the outcome. No Android runtime or shared state is involved.
 */
package app.settings

import app.tracking.Tone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The GNSS page's verdicts: antenna state, config apply, signal level, interference and SNR summary. */
class SignalRulesTest {

    @Test
    fun applyResultReadsTheModulesApplyString() {
        // "AAAA" and "AAAN" both read as good.
        assertEquals(Tone.GOOD, SignalStatusMapper.applyResult("AAAA").tone)
        assertEquals(Tone.GOOD, SignalStatusMapper.applyResult("AAAN").tone)
        // Three letters before the N are needed; "AAN" is a partial rejection.
        assertEquals(Tone.BAD, SignalStatusMapper.applyResult("AAN").tone)
        assertEquals(Tone.BAD, SignalStatusMapper.applyResult("APT").tone)
        assertEquals(Tone.NEUTRAL, SignalStatusMapper.applyResult("AP-").tone)
        // A null apply string is neutral, not bad.
        assertEquals(Tone.NEUTRAL, SignalStatusMapper.applyResult(null).tone)
    }

    @Test
    fun antennaStateTakesTheCodeUnlessTheApplyStringEndsInN() {
        // With the apply string "AAAA", antenna code 3 gives SHORT. The same code with "AAAN"
        // resolves to OK_BY_SATS instead.
        assertEquals(DataState.SHORT, SignalStatusMapper.resolveState(3, true, "AAAA", true, true, DerivedState.BY_SATELLITES))
        assertEquals(DataState.OK_BY_SATS, SignalStatusMapper.resolveState(3, true, "AAAN", true, true, DerivedState.BY_SATELLITES))
        assertEquals(DataState.NO_DATA, SignalStatusMapper.resolveState(2, true, null, false, true, DerivedState.BY_SATELLITES))
        assertEquals(DataState.NO_SIGNAL, SignalStatusMapper.resolveState(0, false, null, true, true, DerivedState.NO_SATELLITES))
        assertEquals(Tone.BAD, SignalStatusMapper.longLabel(DataState.SHORT).tone)
    }

    @Test
    fun levelAndInterferenceVerdicts() {
        // A level of 30 is labelled "норма", while 17.9 is bad.
        assertEquals("норма", SignalStatusMapper.levelLabel(30f).text)
        assertEquals(Tone.BAD, SignalStatusMapper.levelLabel(17.9f).tone)
        // At 1575 with the other values fixed, a peak value of 19 is good, 25 warns and 60 is bad.
        assertEquals(Tone.GOOD, SignalStatusMapper.describeSignal(SampleConfig(20, 5, 19, 3), 1575f, 1f).tone)
        // A strong peak away from the GNSS bands only warns.
        assertEquals(Tone.WARN, SignalStatusMapper.describeSignal(SampleConfig(20, 5, 60, 3), 1590f, 1f).tone)
        assertEquals(Tone.BAD, SignalStatusMapper.describeSignal(SampleConfig(20, 5, 60, 3), 1575f, 1f).tone)
        assertEquals(Tone.WARN, SignalStatusMapper.describeSignal(SampleConfig(20, 5, 25, 3), 1575f, 1f).tone)
    }

    @Test
    fun snrSummaryAveragesTheFourBestUsedSatellites() {
        // The used rows hold 45, 30, 41, 20, 10 and 0. The four best average (45+41+30+20)/4 = 34.
        // E1 at 50 is unused and does not raise the maximum above 45. Six of the seven rows are
        // used, and two count as strong.
        val rows = listOf(SatSample("G1", 45, true), SatSample("G2", 30, true), SatSample("G3", 41, true),
            SatSample("G4", 20, true), SatSample("G5", 10, true), SatSample("R1", 0, true), SatSample("E1", 50, false))
        val s = SignalStatusMapper.summarize(rows)
        assertEquals(34.0f, s.top4AvgDbHz!!, 0.001f)
        assertEquals(45, s.maxDbHz)
        assertEquals(6, s.usedCount)
        assertEquals(7, s.totalCount)
        assertEquals(2, s.strongCount)
        // An empty list yields a null average rather than zero.
        assertNull(SignalStatusMapper.summarize(emptyList()).top4AvgDbHz)
        // Grouped by first character, the five G rows give SignalCount(5, 5).
        assertEquals(SignalCount(5, 5), SignalStatusMapper.groupByFirstChar(rows)['G'])
    }
}
