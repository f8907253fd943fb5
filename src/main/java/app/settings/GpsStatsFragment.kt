/*
 * Keeps the latest spectrum sample, spectrum config, satellite list and fix count, each with its
 * own timestamp field, and renders them when refreshStats is called. Any input older than STALE_MS
 * (5 s) is treated as absent. The one-line summary is always redrawn, while the statistics rows
 * are rebuilt from scratch only while the panel is open or refreshing. A task posted to the
 * main-thread handler (TaskRunnable 4) drives the periodic refresh, and hideOverlay stops it.
 * Spectrum bins and frequencies are converted in both directions from the sample's centre
 * (pausedTime) and span (startTime) over 256 bins.
 */
package app.settings

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.debuglog.CallbackDispatcher
import app.device.model.TrackSeries
import app.gnss.GnssViewModel
import app.sync.CompatUtils
import app.tracking.Tone
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.LimitLine
import gnss.SatelliteInfo
import gnss.SatelliteList
import org.velneno.hwgps.R
import org.velneno.hwgps.SatelliteView
import java.util.Locale

/**
 * The GNSS statistics page (GNSS tab): the receiver's RF spectrum with the jamming peak and the
 * GNSS band centres, the satellites' SNR bars (SatelliteView), and a statistics panel (antenna, config, SNR summary, constellations) that a
 * button opens and that refreshes once a second. CallbackDispatcher kind 6 feeds it the view
 * model's spectra and satellite pages.
 */
class GpsStatsFragment : Fragment() {

    /** The start of an uninterrupted run of samples that suggest all constellations; -1 = none. */
    class ElapsedHolder {
        /**
         * -1 means that no run is under way.
         */
        var time = -1L
    }

    /** The running mean of the top-4 SNR average. */
    class RunningAverage {
        /**
         * The mean is sum / count, and it is used only when count > 0; otherwise it is shown as
         * "—".
         */
        var sum = 0f
        var count = 0
    }

    val viewModel: GnssViewModel by activityViewModels()

    /**
     * Posts to the main looper, so the refresh task touches the views on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())
    val refreshTask = TaskRunnable(this, 4)
    val elapsedHolder = ElapsedHolder()
    val runningAverage = RunningAverage()

    /**
     * Cleared by hideOverlay; while it is true, refreshStats fills the panel even if the overlay
     * is hidden.
     */
    var refreshing = false
    var latestSample: TrackSeries? = null
    var sampleTimestamp = 0L
    var sampleConfig: SampleConfig? = null
    var chartScale = 0f
    var chartOffset = 0
    var statusTone: Tone? = null
    var visible = false
    var lastUpdate = 0L
    /** The receiver's satellites (CallbackDispatcher 6); the satellite view draws them as they come. */
    var satellites: List<SatSample>? = null
        set(value) {
            field = value
            // The list is kept even without a view; it is drawn only once a view exists.
            if (view == null) return
            // Each sample becomes a SatelliteInfo, USED when it is in use and TRACKED otherwise; a
            // null list gives an empty list.
            satelliteView.setLocation(SatelliteList().apply { value?.mapTo(items) {
                SatelliteInfo(it.id, it.strength, if (it.inUse) SatelliteInfo.Status.USED else SatelliteInfo.Status.TRACKED) } })
            satelliteView.invalidate()
        }
    var satellitesTimestamp = 0L
    var syncPending = false
    var satelliteFixCount: Int? = null
    var statusTimestamp = 0L
    var syncStartedAt = 0L

    lateinit var chartView: LineChart
    lateinit var satelliteView: SatelliteView
    lateinit var cellContainer: LinearLayout
    lateinit var refreshText: TextView
    lateinit var overlay: View
    lateinit var summaryText: TextView
    lateinit var gnssAllButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.gps_stats_fragment, container, false)
        chartView = root.findViewById(R.id.gps_stats_chart)
        satelliteView = root.findViewById(R.id.gps_stats_satellites)
        cellContainer = root.findViewById(R.id.gps_stats_cells)
        refreshText = root.findViewById(R.id.gps_stats_refreshing)
        overlay = root.findViewById(R.id.gps_stats_overlay)
        summaryText = root.findViewById(R.id.gps_stats_summary)
        gnssAllButton = root.findViewById(R.id.gps_stats_gnss_all)
        root.findViewById<View>(R.id.gps_stats_details).setOnClickListener(GnssModeClickListener(this, 0))
        root.findViewById<View>(R.id.gps_stats_close).setOnClickListener(GnssModeClickListener(this, 1))
        gnssAllButton.setOnClickListener(GnssModeClickListener(this, 3))
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The observer is bound to the view lifecycle, so it stops with the view.
        viewModel.liveDataView.observe(viewLifecycleOwner, FunctionObserver(CallbackDispatcher(this, 6)))
        // A first draw happens before any data arrives; with nothing fresh, the summary shows the
        // no-data text.
        refreshStats()
    }

    override fun onDestroyView() {
        // Stops the refresh before the view is destroyed.
        hideOverlay()
        super.onDestroyView()
    }

    /** Opens the statistics panel. */
    fun ok() {
        overlay.visibility = View.VISIBLE
    }

    fun hideOverlay() {
        refreshing = false
        handler.removeCallbacks(refreshTask)
        // After the handler is cleared, the view fields are touched only if a view still exists.
        if (view == null) return
        overlay.visibility = View.GONE
        refreshText.visibility = View.GONE
    }

    /** The one-line summary, the all-constellations button and, while open, the statistics panel. */
    fun refreshStats() {
        val ctx = context ?: return
        if (view == null) return
        val now = System.currentTimeMillis()
        // A stale list counts as none: for example, timestamp 10 000 and now 15 001 gives 5 001 >
        // 5 000, so the result is null.
        val sats = satellites.takeIf { now - satellitesTimestamp <= STALE_MS }
        val summary = sats?.let { SignalStatusMapper.summarize(it) }
        val config = sampleConfig.takeIf { now - sampleTimestamp <= STALE_MS }
        val spectrum = config?.let { verdictOf(it) }
        // Present parts are joined with a dot; when both are null, the no-data text is shown.
        summaryText.text = listOfNotNull(
            spectrum?.text,
            summary?.let { ctx.getString(R.string.gps_stats_snr, it.usedCount, it.totalCount,
                it.top4AvgDbHz?.let { a -> String.format(Locale.US, "%.1f", a) } ?: "—") }
        ).joinToString("  ·  ").ifEmpty { ctx.getString(R.string.gps_stats_no_data) }
        gnssAllButton.visibility = if (syncPending) View.VISIBLE else View.GONE
        // While the panel is closed and not refreshing, the work stops here, so the rows are not
        // rebuilt.
        if (!refreshing && overlay.visibility != View.VISIBLE) return

        cellContainer.removeAllViews()
        val ui = viewModel.satelliteFlowView.value
        val device = viewModel.fixFlowView.value
        // BY_SATELLITES needs a fresh summary with a maximum SNR; a summary without a maximum
        // gives NO_SATELLITES.
        val derived = when {
            summary == null -> DerivedState.UNKNOWN
            summary.maxDbHz != null -> DerivedState.BY_SATELLITES
            else -> DerivedState.NO_SATELLITES
        }
        val antenna = SignalStatusMapper.resolveState(ui.antStatus, ui.antStatus != 0, device?.cfgApply,
            device != null || sats != null, summary != null, derived)
        addCell(ctx, R.string.gps_stats_antenna, SignalStatusMapper.longLabel(antenna))
        addCell(ctx, R.string.gps_stats_config, SignalStatusMapper.applyResult(device?.cfgApply))
        addCell(ctx, R.string.gps_stats_level, SignalStatusMapper.levelLabel(summary?.maxDbHz?.toFloat()))
        if (summary != null) {
            val avg = if (runningAverage.count > 0) runningAverage.sum / runningAverage.count else null
            addCell(ctx, R.string.gps_stats_snr_title, DiagVerdict(ctx.getString(R.string.gps_stats_snr_detail,
                summary.usedCount, summary.totalCount, summary.strongCount,
                avg?.let { String.format(Locale.US, "%.1f", it) } ?: "—"), Tone.DEFAULT))
            // Reached only when summary is not null, which requires sats to be fresh and not null.
            for ((system, count) in SignalStatusMapper.groupByFirstChar(sats)) {
                addCell(ctx, system.toString(), DiagVerdict("${count.used} / ${count.inView}", Tone.DEFAULT))
            }
        }
        spectrum?.let { addCell(ctx, R.string.gps_stats_spectrum, it) }
        // The fix count is shown only while its own timestamp is fresh.
        satelliteFixCount.takeIf { now - statusTimestamp <= STALE_MS }?.let {
            addCell(ctx, R.string.gps_stats_fixes, DiagVerdict(it.toString(), Tone.DEFAULT))
        }
    }

    /** The interference verdict of a spectrum peak, as the chart marks it. */
    fun verdictOf(config: SampleConfig): DiagVerdict {
        // Without a spectrum sample the verdict is made with centre 0 and span 0.
        val sample = latestSample ?: return SignalStatusMapper.describeSignal(config, 0f, 0f)
        val center = toScaledValue(sample, config.peakIndex)
        // Converts the bandwidth in bins to MHz: startTime / 1e6 / 256 MHz per bin. For example,
        // with startTime 2 048 000 Hz and bandwidth 10, the span is 10 × 2.048 / 256 = 0.08 MHz.
        val span = config.bandwidth.toFloat() * (sample.startTime.toFloat() / 1E6f) / 256.0f
        return SignalStatusMapper.describeSignal(config, center, span)
    }

    private fun addCell(ctx: Context, titleRes: Int, verdict: DiagVerdict) = addCell(ctx, ctx.getString(titleRes), verdict)

    private fun addCell(ctx: Context, title: String, verdict: DiagVerdict) {
        val row = TextView(ctx)
        row.text = "$title: ${verdict.text}"
        row.textSize = CompatUtils.getScreenDimensions(ctx).itemValueSp
        row.setTextColor(colorOf(verdict.tone))
        cellContainer.addView(row)
    }

    /**
     * A line at the spectrum bin of [frequencyMHz] (a band centre) with [label] in [color]; null when
     * the frequency lies outside the plotted span.
     */
    fun buildSeries(sample: TrackSeries, frequencyMHz: Float, label: String, color: Int): LimitLine? {
        // The inverse of toScaledValue. For example, with pausedTime 1 575 420 000 Hz and
        // startTime 2 048 000 Hz, 1576.42 MHz gives (1e6 / 2.048e6) × 256 + 127 = 252.
        val bin = ((frequencyMHz * 1E6f - sample.pausedTime) / sample.startTime) * 256.0f + 127.0f
        // Bins outside 0..255 are off the chart, so callers get null and draw no line there.
        if (bin !in 0.0f..255.0f) return null
        val line = LimitLine(bin, label)
        line.setLineColor(color)
        line.setTextColor(color)
        line.setLineWidth(1f)
        line.enableDashedLine(6f, 6f, 0f)
        return line
    }

    companion object {
        const val STALE_MS = 5000L
        val COLOR_BAD = Color.rgb(229, 57, 53)
        val COLOR_ACCENT = Color.rgb(255, 160, 0)

        /**
         * The frequency (MHz) of spectrum [bin]: the sample is centred (bin 127) on pausedTime (Hz)
         * and spans startTime (Hz) over 256 bins.
         */
        @JvmStatic
        fun toScaledValue(sample: TrackSeries, bin: Int): Float =
            (sample.pausedTime + (bin - 127f) * sample.startTime / 256f) / 1E6f

        /**
         * Null and any tone not listed, such as DEFAULT, are drawn in gray.
         */
        fun colorOf(tone: Tone?): Int = when (tone) {
            Tone.GOOD -> Color.rgb(67, 160, 71)
            Tone.WARN -> COLOR_ACCENT
            Tone.BAD, Tone.ERROR -> COLOR_BAD
            else -> Color.GRAY
        }
    }
}
