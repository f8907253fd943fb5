package app.tracking

import android.content.Context
import app.setup.DeviceHelper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.velneno.hwgps.service.MainService
import server.OsrmHandler
import server.StandInServer

/** Map matching against the OSRM stand-in, set up as HW Fusion's local OSRM (local mode). */
@RunWith(RobolectricTestRunner::class)
class RouteTrackerTest {
    // An east-west road of about 630 m.
    private val osrm = OsrmHandler(listOf(55.75 to 37.60, 55.75 to 37.61), "Test road")
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer().register(osrm::serve).startServer()
        val ctx: Context = RuntimeEnvironment.getApplication()
        DeviceHelper.putPrefString(ctx, OsrmSettings.PREF_MODE, OsrmSettings.MODE_LOCAL)
        DeviceHelper.putPrefString(ctx, OsrmSettings.PREF_LOCAL_URL, "http://127.0.0.1:${server.port}")
        MainService.appContext = ctx
        FusionGate.reset(isLocalHu = false)
        RouteTracker.reset()
    }

    @After
    fun tearDown() {
        server.stop()
        MainService.appContext = null
    }

    private fun fix(lat: Double, lon: Double): MatchedFix? = runBlocking {
        RouteTracker.processFix(lat, lon, 90f, 0f, System.currentTimeMillis(), 8f, minWindow = 2)
    }

    @Test
    fun driftingTrackIsSnappedToTheRoad() {
        // Eastbound, drifting 6..10 m north of the road (1e-5 degrees of latitude is about 1.1 m).
        assertNull(fix(55.750054, 37.6010))
        val snapped = fix(55.750072, 37.6012)
        assertNotNull(snapped)
        assertEquals(55.75, snapped!!.latitude, 1e-6)
        assertEquals(37.6012, snapped.longitude, 1e-6)
        assertEquals(90f, snapped.bearing, 0.5f)
        assertEquals(8.0f, snapped.distance, 0.3f)
        assertEquals(snapped, RouteTracker.lastFix)
        assertEquals("Test road", RouteTracker.roadName)
        // Kept-last mode: the next sample pairs with the last one and is snapped too.
        assertEquals(55.75, fix(55.750090, 37.6014)!!.latitude, 1e-6)
    }

    @Test
    fun failingServerBacksOffAndTheTrackerGoesOnUnsnapped() {
        osrm.failCode = "NoMatch"
        assertNull(fix(55.75005, 37.6010))
        // First failed match (and its /nearest fallback): backoff level 1.
        assertNull(fix(55.75005, 37.6011))
        assertEquals(1, RouteTracker.backoffLevel)
        val asked = osrm.requests
        // Within 2 s of that request the next window is skipped without asking the server.
        assertNull(fix(55.75005, 37.6012))
        assertEquals(asked, osrm.requests)
        assertEquals(0, RouteTracker.backoffLevel)
        // The second failure in a row raises the level to 2, and two windows are skipped.
        assertNull(fix(55.75005, 37.6013))
        assertEquals(2, RouteTracker.backoffLevel)
        osrm.failCode = null
        assertNull(fix(55.75005, 37.6014))
        assertNull(fix(55.75005, 37.6015))
        // Back at level 0 the server is asked again; a match clears the failure count.
        assertNotNull(fix(55.75005, 37.6016))
        assertEquals(0, RouteTracker.consecutiveFailures)
    }
}
