/*
 * Hosts each pager page in a fresh AppCompatActivity and drives it through GnssViewModel. host
 * commits the fragment, idles the looper, and returns the view model from the activity's
 * ViewModelProvider. Inputs go in through onLocationEvent, satelliteFlow, sourceFlow, the
 * SensorTracker callback or button clicks. After each input the main looper is idled before the
 * page's views and fields are read. Commands the pages send are read back from the eventChannel
 * replay cache.
 */
package app.settings

import android.content.Context
import android.hardware.Sensor
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.connection.ConnectionType
import app.device.model.BluetoothCommand
import app.device.model.CommandType
import app.device.model.CommandType2
import app.device.model.ConnectionState
import app.device.model.ConnectionState2
import app.device.model.DeviceInfo
import app.device.model.LabelEvent
import app.device.model.MarkerStyle
import app.device.model.PagedList
import app.device.model.ServiceUiState
import app.device.model.TrackSeries
import app.device.model.TrackedLocation
import app.gnss.ActiveState
import app.gnss.FixMode
import app.gnss.GnssViewModel
import app.tracking.LocationTracker
import app.tracking.Tone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.velneno.hwgps.R
import sensor.SensorTracker

/** The pager's pages, each shown with what the view model hands it. */
@RunWith(RobolectricTestRunner::class)
class PagesTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The AppCompat theme is set before setup, because AppCompat widgets need an AppCompat theme
     * when they are inflated.
     */
    private fun <F : Fragment> host(fragment: F): Pair<GnssViewModel, F> {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(R.style.AppTheme)
        val activity = controller.setup().get()
        // commitNow attaches the fragment synchronously, so its view exists when host returns.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()
        // Inputs pushed into this instance reach the page only if the fragment uses the view model
        // scoped to the same activity.
        return ViewModelProvider(activity).get(GnssViewModel::class.java) to fragment
    }

    /**
     * Only the speed varies between calls, so two fixes with equal speed give equal descriptions.
     */
    private fun fix(speed: Float) = TrackedLocation(55.75, 37.61, 4f, 90f, speed, 1_700_000_000_000L, true,
        FixMode.D3, 0f, ActiveState.NOT_ACTIVE, 9, ConnectionType.USB, DeviceInfo("t", "s"), 1, false)

    @Test
    fun statusPageShowsTheFixAndTheServiceState() {
        val (vm, page) = host(SummaryFragment())
        vm.onLocationEvent(fix(10f))
        idle()
        assertEquals(fix(10f).formatDescription(), page.deviceText.text.toString())
        // A speed of 10 m/s shows as 36: 10 × 3.6 = 36 km/h.
        assertEquals("36", page.kpiValues[0].text.toString())
        vm.satelliteFlow.value = ServiceUiState().copy(fixState = "fixed", btState = ConnectionState2.CONNECTED,
            noData = false, dataFresh = true, moduleLinkHealth = ConnectionState.LIVE)
        idle()
        assertEquals("fixed", page.statusLine.text.toString())
        assertNotNull(page.chevronIcon.drawable)
    }

    @Test
    fun gnssPageChartsTheSpectrumMarksTheJammingPeakAndSummarisesSatellites() {
        val (vm, page) = host(GpsStatsFragment())
        // 2.56 MHz over 256 bins centred on L1: bins 100-103 stand 60 above the floor, at 1575.15 MHz.
        val values = ArrayList<Number>((0 until 256).map { if (it in 100..103) 80 else 20 })
        // Each of the 256 bins covers 2 560 000 / 256 = 10 000 Hz around the 1 575 420 000 Hz
        // centre.
        vm.onLocationEvent(TrackSeries(0, 2_560_000L, 0L, 1_575_420_000L, 0L, values))
        idle()
        val peak = page.sampleConfig!!
        assertEquals(100, peak.peakIndex)
        assertEquals(60, peak.count)
        assertEquals(4, peak.bandwidth)
        // A peak of 60 above the floor rates the page as Tone.BAD.
        assertEquals(Tone.BAD, page.statusTone)
        // The chart has one entry per bin.
        assertEquals(256, page.chartView.getData()!!.getDataSets()[0].getEntries().size)
        // The jamming marker and the two L1 centre lines; the B1 and G1 centres lie outside the span.
        assertEquals(3, page.chartView.getXAxis().getLimitLines().size)

        // The summary must contain 37.5, the mean of the two nonzero SNRs: (45 + 30) / 2. The mean
        // of all three would be 25.
        vm.onLocationEvent(PagedList(1, 3, listOf(MarkerStyle(45, "G1", "x"), MarkerStyle(30, "G2", "x"), MarkerStyle(0, "R1", "x"))))
        page.view!!.findViewById<Button>(R.id.gps_stats_details).performClick()
        idle()
        assertEquals(View.VISIBLE, page.overlay.visibility)
        assertTrue(page.summaryText.text.toString(), page.summaryText.text.contains("37.5"))
        // Only a lower bound on the number of cells is checked.
        assertTrue(page.cellContainer.childCount >= 5)
    }

    @Test
    fun gnssPageDrawsTheReceiversSatellitesInItsSatelliteView() {
        val (vm, page) = host(GpsStatsFragment())
        vm.onLocationEvent(PagedList(1, 2, listOf(MarkerStyle(44, "G5", "U"), MarkerStyle(28, "R3", "-"))))
        idle()
        // The satellite view keeps the receiver's order, names and SNRs.
        assertEquals(listOf("G5" to 44, "R3" to 28), page.satelliteView.satellites.items.map { it.name to it.snr })
    }

    @Test
    fun dataPageCountsTheCollectedSamples() {
        val (_, page) = host(DataCollectFragment())
        page.view!!.findViewById<Button>(R.id.btn_collect_start).performClick()
        // Feeds three gyroscope samples through the callback set up when collection started, with
        // timestamps 1000, 1001 and 1002. The first value, 1f, becomes gyroX.
        repeat(3) { SensorTracker.dataCallback!!.invoke(Sensor.TYPE_GYROSCOPE, floatArrayOf(1f, 2f, 3f), DoubleArray(16), 1000L + it) }
        page.view!!.findViewById<Button>(R.id.btn_collect_stop).performClick()
        assertEquals("3", page.pointsText.text.toString())
        assertEquals(1f, page.pendingItems[0].gyroX)
        assertTrue(page.statusText.text.contains("3"))
        // The EKF view's reset ran once on resume and is not posted again.
        assertFalse(page.handler.hasCallbacks(page.pendingUpdate!!))
    }

    @Test
    fun logPageShowsFixesAndTrackerLines() {
        val (vm, page) = host(LogFragment())
        vm.onLocationEvent(fix(5f))
        idle()
        // Each new line is expected at the top of the log, so startsWith checks the latest entry.
        assertTrue(page.logView.text.startsWith(fix(5f).formatDescription()))
        // logListener is a shared hook on LocationTracker. The !! fails if the page did not
        // install it.
        LocationTracker.logListener!!.invoke("tracker line")
        idle()
        assertTrue(page.logView.text.startsWith("tracker line"))
    }

    @Test
    fun aboutPageRendersItsPictures() {
        val (_, page) = host(SvgPreviewFragment())
        idle()
        assertNotNull(page.headerImage.drawable)
        assertNotNull(page.closeImage.drawable)
    }

    @Test
    fun wiredModulePageShowsTheLinkAndRestartsTheReceiverWithACountdown() {
        val (vm, page) = host(CalibrationDialogFragment())
        vm.satelliteFlow.value = ServiceUiState().copy(btState = ConnectionState2.CONNECTED)
        idle()
        // The name of the connection state appears in the status text.
        assertTrue(page.statusText.text.contains("CONNECTED"))
        page.view!!.findViewById<Button>(R.id.connection_action).performClick()
        idle()
        val sent = vm.eventChannel.replayCache.last() as BluetoothCommand
        // The first data byte carries the ordinal of the cold reload command, sent as a
        // UBX_COMMAND_REQUEST.
        assertEquals(CommandType.UBX_CC_RELOAD_COLD.ordinal.toByte(), sent.data[0])
        assertEquals(CommandType2.UBX_COMMAND_REQUEST, sent.begin)
        val dialog = ShadowDialog.getLatestDialog()
        // The restart dialog's countdown starts at 30.
        assertEquals("30", dialog.findViewById<TextView>(R.id.countdown_text).text.toString())
    }

    @Test
    fun httpModePageShowsTheModuleAddress() {
        val (vm, page) = host(WifiInfoFragment())
        vm.sourceFlow.value = LabelEvent("192.168.4.1")
        idle()
        // The address must appear both in the statusText field and in the page's textView.
        assertEquals("192.168.4.1", page.statusText)
        assertEquals("192.168.4.1", page.rootView.findViewById<TextView>(R.id.textView).text.toString())
    }
}
