package app.sync

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.DeviceHandler
import server.StandInServer
import java.time.Duration
import java.time.Instant
import java.time.LocalDate

/** The fallback assist download: which manifest files are taken, and the integrity check. */
@RunWith(RobolectricTestRunner::class)
class AssistPlanTest {
    private val now = Instant.parse("2026-03-01T12:00:00Z")
    private val today = LocalDate.of(2026, 3, 1)

    /**
     * Builds a manifest entry with a chosen fetch time and an optional anoTo end. The other fields
     * are fixed.
     */
    private fun file(name: String, fetched: Instant = now, anoTo: String? = null) =
        DiskAssistFile(name, "00", 1, fetched.toString(), null, anoTo)

    private fun manifest(vararg files: Pair<String, DiskAssistFile>) = DiskAssistManifest(1, now.toString(), mapOf(*files))

    @Test
    fun planRules() {
        // A 3 h old ephemeris, offline data reaching past the module's own, and an almanac: with a
        // subscription, all three are taken.
        val all = manifest("online" to file("eph.ubx", now.minus(Duration.ofHours(3))), "offline" to file("off.ubx", anoTo = "2026-03-20"), "almanac" to file("alm.ubx"))
        val taken = PlanUtils.buildPlan(all, true, "02.03.2026", now, today)
        assertEquals(listOf("eph.ubx", "off.ubx", "alm.ubx"), listOf(taken.online?.name, taken.offline?.name, taken.almanac?.name))

        // The ephemeris is not wanted without a subscription, and stale after 4 h.
        assertNull(PlanUtils.buildPlan(all, false, null, now, today).online)
        val stale = manifest("online" to file("eph.ubx", now.minus(Duration.ofHours(5))))
        // A 5 h old ephemeris is skipped as "eph_stale", and the absent offline entry is reported
        // as "off_missing".
        assertEquals(listOf("eph_stale", "off_missing"), PlanUtils.buildPlan(stale, true, null, now, today).skipped)

        // Offline data is skipped while the module's own lasts 3 to 7 more days, and when it
        // reaches no further than the module's; the almanac never goes without it.
        val held = PlanUtils.buildPlan(all, true, "06.03.2026", now, today)
        assertTrue("off_not_needed" in held.skipped)
        assertNull(held.almanac)
        // When the module's own data reaches past the offline file's end, the offline file is
        // skipped as "off_not_newer", and again no almanac is taken.
        val older = PlanUtils.buildPlan(all, true, "25.03.2026", now, today)
        assertTrue("off_not_newer" in older.skipped)
        assertNull(older.almanac)
    }

    @Test
    fun fileWhoseSha256DoesNotMatchIsRefused() {
        val device = DeviceHandler()
        val server = StandInServer().register(device::serve).startServer()
        try {
            device.putFallbackFile("online", "eph.ubx", byteArrayOf(1, 2, 3))
            val source = BaseUrlSource("yos", server.baseUrl + "assist")
            val log = ArrayList<AssistLogEntry>()
            // Each call runs one full sync with the single source and appends every log entry.
            fun sync() = runBlocking { SyncEngine.runSync(listOf(source), true, null, Instant.now(), LocalDate.now(), { 0L }, { log += it }) }

            // The first run returns the served bytes unchanged as the ephemeris.
            assertArrayEquals(byteArrayOf(1, 2, 3), sync().assist!!.ephemeris)

            // After the served bytes change, the sync returns no assist, sets the report flag and
            // logs "integrity" last.
            device.tamper("eph.ubx", byteArrayOf(1, 2, 4))
            val refused = sync()
            assertNull(refused.assist)
            assertTrue(refused.report)
            assertEquals("integrity", log.last().outcome)
        } finally {
            server.stop()
        }
    }
}
