package app.sources

import app.gnss.ActiveState
import app.gnss.FixMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LocationTrustMonitorTest {

    private val lat0 = 55.75
    private val lon0 = 37.62

    /** A 3-D fix standing still with fresh CAN speed 0. */
    private fun fix(t: Long, lat: Double = lat0, lon: Double = lon0, spoof: ActiveState = ActiveState.ACTIVE) = TrustInput(
        timeMs = t, fix = true, fixType = FixMode.D3, spoofingFlag = spoof,
        lat = lat, lon = lon, accuracyM = 5f, speedMs = 0f, bearingDeg = 0f, pDop = 1f, altitudeM = 150,
        inCar = true, canSpeedMs = 0f, canSpeedAgeMs = 100L, yawCumDeg = 0.0, extImu = false,
        shadowInnovationM = null, shadowBearingDeltaDeg = null, shadowAgeMs = null,
        drLat = null, drLon = null, drErrorM = null, drBearing = null,
        phoneLat = null, phoneLon = null, phoneRadiusM = null, phoneAgeMs = null, sessionOdometerM = null,
    )

    private fun trusted(): LocationTrustMonitor {
        val m = LocationTrustMonitor()
        for (t in 0L..2000L step 1000L) m.onFix(fix(t))
        return m
    }

    @Test
    fun initNeedsThreeCleanFixesOverTwoSeconds() {
        val m = LocationTrustMonitor()
        m.onFix(fix(0))
        m.onFix(fix(1000))
        assertEquals(TrustState.INIT, m.state)
        val d = m.onFix(fix(2000))
        assertEquals(TrustState.TRUSTED, d.state)
        assertTrue(d.useGps)
    }

    @Test
    fun jumpDistrustsAndStillWindowRecoversAfterMotionWait() {
        val m = trusted()
        // 2 km in one second is far above the 90 m/s jump limit.
        val jump = m.onFix(fix(3000, lat = lat0 + 0.018))
        assertEquals(TrustState.UNTRUSTED, jump.state)
        assertFalse(jump.useGps)
        assertEquals(1.2, jump.suspicion, 1e-9)
        // Back at the anchor: that return is a jump too.
        assertEquals(TrustState.UNTRUSTED, m.onFix(fix(4000)).state)
        // The first clean fix starts recovery.
        assertEquals(TrustState.RECOVERING, m.onFix(fix(5000)).state)
        // A still window passes after 8 s but motion within the last 45 s holds the recovery.
        for (t in 6000L..48000L step 1000L) {
            assertEquals("at $t", TrustState.RECOVERING, m.onFix(fix(t)).state)
        }
        // 45 s after the last jump.
        val back = m.onFix(fix(49000))
        assertEquals(TrustState.TRUSTED, back.state)
        assertEquals(0.55, back.suspicion, 1e-9)
    }

    @Test
    fun spoofingFlagIsHardAtOnce() {
        val m = trusted()
        val d = m.onFix(fix(3000, spoof = ActiveState.SPOOFING))
        assertEquals(TrustState.UNTRUSTED, d.state)
    }

    @Test
    fun fixWithoutPositionKeepsLastDecision() {
        val m = trusted()
        val last = m.lastResult
        val d = m.onFix(fix(3000).copy(fix = false))
        assertTrue(d === last)
        assertEquals(TrustState.TRUSTED, m.state)
    }
}
