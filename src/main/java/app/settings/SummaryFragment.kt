/*
 * Shows the device status page: onCreateView inflates it, ties six buttons to ActionFunction
 * indices 0 to 5 and labels the KPI chips from the screen spec. onViewCreated then observes the
 * view model's liveDataView, launches three collectors on the view's lifecycle scope, posts the
 * width adjusters and calls resetView. The collectors write the shared fields (startTime,
 * expanded, dataSource, healthState, cancelHandle, flag, currentSample), and updateStatus,
 * updateDiagnosticsOverlayViews and updateBanner read them back. The banner message depends on the
 * state field, and KPI chips and overlay text depend on lastFix. onDestroyView removes the pending
 * elapsed-time tick and clears active.
 */
package app.settings

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.Observer
import app.debuglog.CallbackDispatcher
import app.device.model.BaseFix
import app.device.model.ConnectionState
import app.device.model.DeviceConfiguration
import app.device.model.Item
import app.device.model.PagedList
import app.device.model.ServiceUiState
import app.device.model.Size2
import app.device.model.TrackedLocation
import app.gnss.GnssViewModel
import app.setup.DeviceHelper
import app.setup.InternetState
import app.status.StatusUtils
import app.sync.CompatUtils
import app.tracking.FirmwareUpdater
import app.tracking.LocationTracker
import app.tracking.SpoofDetector
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.velneno.hwgps.R
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * The status page (MAIN tab): the banner, the fix-state line with the link-health chevron, the KPI
 * chips, the module's last fix/report/connection lines, the diagnostics card and the lock-on
 * overlay. StateCollector and StateEventCollector2 feed it from the view model's flows, the view
 * model's fixes come in through CallbackDispatcher kind 5.
 */
class SummaryFragment : Fragment() {

    /**
     * activityViewModels returns the host activity's GnssViewModel, so this page and the
     * activity's other fragments observe the same flows.
     */
    val viewModel: GnssViewModel by activityViewModels()

    // Set by StateCollector / StateEventCollector2.
    var currentStatus: String? = null
    /**
     * Read by updatePadding: true gives 4dp padding on every side, false gives 12dp.
     */
    var compact = false
    var pendingDetail: ServiceUiState? = null
    /**
     * Only its name is shown in the link line; null shows as DISCONNECTED.
     */
    var dataSource: ConnectionState? = null
    var healthState: InternetState? = null
    var cancelHandle: StatusUtils? = null
    var flag: Boolean? = null
    /** Elapsed-realtime of the first disconnect (or cache clear) not followed by a link. */
    var startTime: Long? = null
    /**
     * Used only while startTime is null: it picks the link-up text over the link-down text.
     */
    var expanded = false
    /**
     * Replaced only by a non-null deviceConfig in applyUiState, so the last known configuration
     * stays; updateBanner does nothing until one arrives.
     */
    var currentSample: DeviceConfiguration? = null
    /**
     * Records which message owns bannerText, so updateBanner knows whether it may overwrite it.
     */
    var state = BannerState.CHART
    /** The lock-on overlay is showing (and updated once a second). */
    var active = false
    /** The antispoof switch the fix-state messages consult. */
    val cachedModel = SpoofDetector

    lateinit var rootView: View
    lateinit var container: View
    lateinit var actionBar: View
    lateinit var errorContainer: View
    lateinit var chevronIcon: ImageView
    lateinit var statusIcon: ImageView
    lateinit var statusLine: TextView
    lateinit var bannerText: TextView
    lateinit var errorText: TextView
    lateinit var deviceText: TextView
    lateinit var reportText: TextView
    lateinit var connectionText: TextView
    lateinit var syncText: TextView
    lateinit var updatesText: TextView
    lateinit var internetText: TextView
    lateinit var overlay: View
    var tickView: TextView? = null
    lateinit var kpiValues: List<TextView>

    /**
     * The only source of the KPI chips and overlay values; while null they show a dash.
     */
    private var lastFix: TrackedLocation? = null
    /**
     * One fixed Runnable instance, so removeCallbacks can find and cancel the one already posted;
     * a new lambda per post could not be removed.
     */
    private val elapsedTick = Runnable { startElapsedTimer() }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.summary_fragment, parent, false)
        container = rootView.findViewById(R.id.summary_diagnostics)
        actionBar = rootView.findViewById(R.id.summary_actions)
        errorContainer = rootView.findViewById(R.id.summary_error)
        chevronIcon = rootView.findViewById(R.id.summary_chevron)
        statusIcon = rootView.findViewById(R.id.summary_status_icon)
        statusLine = rootView.findViewById(R.id.summary_status_text)
        bannerText = rootView.findViewById(R.id.summary_banner)
        errorText = rootView.findViewById(R.id.summary_error_text)
        deviceText = rootView.findViewById(R.id.summary_device)
        reportText = rootView.findViewById(R.id.summary_report)
        connectionText = rootView.findViewById(R.id.summary_connection)
        syncText = rootView.findViewById(R.id.summary_diag_sync)
        updatesText = rootView.findViewById(R.id.summary_diag_updates)
        internetText = rootView.findViewById(R.id.summary_diag_internet)
        overlay = rootView.findViewById(R.id.summary_overlay)
        tickView = rootView.findViewById(R.id.summary_overlay_text)
        kpiValues = listOf(
            rootView.findViewById(R.id.summary_kpi_speed_value),
            rootView.findViewById(R.id.summary_kpi_sat_value),
            rootView.findViewById(R.id.summary_kpi_accu_value)
        )
        // The chip labels come from the screen spec, not from the layout.
        val spec = CompatUtils.getScreenDimensions(requireContext())
        rootView.findViewById<TextView>(R.id.summary_kpi_speed_label).text = spec.kpiSpdLabel
        rootView.findViewById<TextView>(R.id.summary_kpi_sat_label).text = spec.kpiSatLabel
        rootView.findViewById<TextView>(R.id.summary_kpi_accu_label).text = spec.kpiAccuLabel

        // The six buttons differ only in the index passed to ActionFunction with this fragment, so
        // each index must stay tied to its button.
        rootView.findViewById<Button>(R.id.summary_btn_reset).setOnClickListener { ActionFunction(0, this).invoke() }
        rootView.findViewById<Button>(R.id.summary_btn_search).setOnClickListener { ActionFunction(1, this).invoke() }
        rootView.findViewById<Button>(R.id.summary_btn_findme).setOnClickListener { ActionFunction(2, this).invoke() }
        rootView.findViewById<Button>(R.id.summary_btn_stop).setOnClickListener { ActionFunction(3, this).invoke() }
        rootView.findViewById<Button>(R.id.summary_btn_reset_dr).setOnClickListener { ActionFunction(4, this).invoke() }
        rootView.findViewById<Button>(R.id.summary_btn_menu).setOnClickListener { ActionFunction(5, this).invoke() }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Observing with viewLifecycleOwner stops delivery when the view is destroyed, so
        // callbacks never touch the lateinit views of a view that is gone.
        viewModel.liveDataView.observe(viewLifecycleOwner, FunctionObserver(CallbackDispatcher(this, 5)))
        // This scope is cancelled when the view is destroyed, which ends all three collectors
        // launched below.
        val scope = viewLifecycleOwner.lifecycleScope
        scope.launch(block = DestroyedStateLambda(this))
        scope.launch { with(LifecycleDestroyJob(this@SummaryFragment)) { invoke() } }
        scope.launch { destroyAwaitState() }
        val spec = CompatUtils.getScreenDimensions(requireContext())
        val metrics = resources.displayMetrics
        // Converts dp to pixels with the display density, truncated by toInt; e.g. 16dp at density
        // 2.0 gives 32px.
        fun px(dp: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), metrics).toInt()
        // Posted so it runs after this method returns and the views are attached.
        container.post(WidthAdjuster(this, px(spec.diagnosticsCardMaxWidthDp), px(spec.diagnosticsCardMinWidthDp), 1))
        actionBar.post(LayoutRunnable(0, this))
        val kpi = rootView.findViewById<LinearLayout>(R.id.summary_kpi)
        val columns = listOf<LinearLayout>(
            rootView.findViewById(R.id.summary_kpi_speed),
            rootView.findViewById(R.id.summary_kpi_sat),
            rootView.findViewById(R.id.summary_kpi_accu)
        )
        val gap = px(spec.kpiChipPaddingHdp)
        // Each column starts at a third of the overlay card's minimum width; e.g. 300dp at density
        // 2.0 is 600px, so 200px each. IntRef gives ColumnResizer a mutable holder per width.
        val widths = columns.map { Ref.IntRef().apply { element = px(spec.overlayCardMinWidthDp) / 3 } }
        kpi.post(ColumnResizer(kpi, this, spec, true, null, rootView.findViewById(R.id.summary_top),
            widths[0], gap, widths[1], widths[2], columns[0], columns[1], columns[2]))
        // Runs after all the wiring, so the page starts with dashes and the no-fix text until the
        // first fix arrives.
        resetView()
    }

    override fun onDestroyView() {
        // Removing the pending tick stops the elapsed-time loop before the views it writes to are
        // gone.
        errorContainer.removeCallbacks(elapsedTick)
        active = false
        super.onDestroyView()
    }

    fun currentContext(): Context? = context

    fun hostActivity(): Activity? = activity

    /** The DR test (LocationTracker.isRunning) takes the page over from the link errors. */
    fun isTrackingEnabled(): Boolean = LocationTracker.isRunning

    /** A status text that beats the fix-state messages: the running DR test or manual recording. */
    fun getStatusText(): String? = when {
        // Recording takes precedence over the DR test label; a running test with an empty label
        // gives null, so the fix-state messages show.
        LocationTracker.isLogging -> getString(R.string.summary_recording)
        LocationTracker.isRunning && LocationTracker.statusLabel.isNotEmpty() -> LocationTracker.statusLabel
        else -> null
    }

    fun showMessage(text: String) {
        // STATUS, like CHART, may later be overwritten by updateBanner.
        state = BannerState.STATUS
        bannerText.text = text
        bannerText.visibility = View.VISIBLE
    }

    /** Drops the banner message; the page shows its plain status again. */
    fun resetToChart() {
        state = BannerState.CHART
        bannerText.visibility = View.GONE
    }

    fun updateIcon(fixState: String?) {
        // Only "fixed" and "dr" show the on icon; null or any other state shows the off icon.
        statusIcon.setImageResource(if (isActiveStatus(fixState)) R.drawable.summary_fix_on else R.drawable.summary_fix_off)
    }

    fun onVisibleChanged(noData: Boolean) {
        // The device text is dimmed, not hidden, so the last description stays readable when no
        // data comes in.
        deviceText.alpha = if (noData) 0.5f else 1f
        updatePadding()
    }

    fun updatePadding() {
        val pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, if (compact) 4f else 12f, resources.displayMetrics).toInt()
        rootView.setPadding(pad, pad, pad, pad)
    }

    fun applyUiState(value: ServiceUiState) {
        // Bluetooth state, module link health, and fresh or stale data, in that order.
        connectionText.text = getString(R.string.summary_connection_state, value.btState.name, value.moduleLinkHealth.name,
            if (value.dataFresh) getString(R.string.summary_fresh) else getString(R.string.summary_stale))
        value.deviceConfig?.let { currentSample = it }
    }

    fun updateStatus() {
        val link = dataSource?.name ?: ConnectionState.DISCONNECTED.name
        // With startTime set, the text shows whole seconds since the loss, by integer division: 65
        // 400 ms gives 65. With startTime null, expanded picks the text.
        errorText.text = when (val t0 = startTime) {
            null -> if (expanded) getString(R.string.summary_link_up, link) else getString(R.string.summary_link_down, link)
            else -> getString(R.string.summary_link_lost, (SystemClock.elapsedRealtime() - t0) / 1000)
        }
    }

    fun updateStatusText() {
        statusLine.text = currentStatus ?: getString(R.string.summary_no_status)
    }

    /** Counts the time since the link went down, once a second while startTime is set. */
    fun startElapsedTimer() {
        errorContainer.removeCallbacks(elapsedTick)
        // Removing first and then checking means repeated calls never stack two ticks, and the
        // loop ends once the link is back (startTime null) or the view is gone.
        if (startTime == null || view == null) return
        updateStatus()
        errorContainer.postDelayed(elapsedTick, 1000L)
    }

    /** The module's identity and subscription state, reread each minute by PeriodicRefreshJob. */
    fun updateBanner() {
        val config = currentSample ?: return
        // An end date that is missing or not a date yields UNKNOWN, which is still shown.
        val expiry = DeviceHelper.getExpiryStatus(config.subscriptionEndDate)
        // A flash prompt (PROMPT) or completion message (READY) is never overwritten by this
        // periodic device banner.
        if (state == BannerState.CHART || state == BannerState.STATUS) {
            showMessage(getString(R.string.summary_device_banner, config.serialNumber ?: "—",
                config.fwVersion?.version ?: "—", expiry.name))
        }
    }

    fun onTrackingStopped() {
        updateStatus()
        updateViews2()
    }

    suspend fun customUI() = coroutineScope { UpdateOverlayLambda(this@SummaryFragment)(this) }

    suspend fun overlayUpdateLambda() = coroutineScope { with(OverlayUpdateLambda(this@SummaryFragment)) { invoke() } }

    /** The diagnostics card: device sync, update checks, internet. */
    fun updateDiagnosticsOverlayViews() {
        if (view == null) return
        val updates = FirmwareUpdater.getState()
        // A null cancelHandle is treated as NeverChecked, and a null healthState is shown as
        // UNKNOWN below.
        val sync = StatusUtils.syncStatus(cancelHandle ?: app.device.model.NeverChecked, updates, flag)
        syncText.text = sync.text
        updatesText.text = StatusUtils.updatesStatus(updates).text
        internetText.text = (healthState ?: InternetState.UNKNOWN).name
    }

    fun showOverlay() {
        active = true
        overlay.visibility = View.VISIBLE
        // Keeps the screen on while the overlay is up; the window is reached through activity,
        // which is null once detached.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Starts the overlay's ticking on the overlay text's queue.
        tickView?.post(TaskRunnable(this, 3))
    }

    fun hidePanel() {
        active = false
        overlay.visibility = View.GONE
    }

    fun stopUpdates() {
        hidePanel()
    }

    /** Refreshes the KPI chips and the overlay from the last fix and the tracker. */
    fun updateViews2() {
        if (view == null) return
        val fix = lastFix
        // The 3.6 factor turns m/s into km/h, and %.0f rounds: 12.5 m/s shows as 45. Locale.US
        // keeps the decimal point independent of the device locale.
        kpiValues[0].text = fix?.let { String.format(Locale.US, "%.0f", it.speed * 3.6f) } ?: "—"
        kpiValues[1].text = fix?.satellites?.toString() ?: "—"
        kpiValues[2].text = fix?.let { String.format(Locale.US, "%.0f", it.accuracy) } ?: "—"
        // Reuses the chip texts just set, so the chips must be written before the overlay line.
        tickView?.text = getString(R.string.summary_overlay, kpiValues[0].text, kpiValues[2].text,
            LocationTracker.statusLabel)
    }

    fun refresh() {
        updateViews2()
    }

    fun setDevice(fix: TrackedLocation) {
        lastFix = fix
        deviceText.text = fix.formatDescription()
        updateViews2()
    }

    fun showReport(report: PagedList<*>) {
        @Suppress("UNCHECKED_CAST")
        val items = report.items as List<Item>
        // Each report item becomes a SatSample of id, strength and in-use flag before it is
        // summarised.
        val stats = SignalStatusMapper.summarize(items.map { SatSample(it.id, it.strength(), it.inUse()) })
        // The strongest-four average is shown to one decimal, or a dash when the summary has none.
        reportText.text = getString(R.string.summary_report, stats.usedCount, stats.totalCount,
            stats.top4AvgDbHz?.let { String.format(Locale.US, "%.1f", it) } ?: "—")
    }

    fun setConnectionInfo(info: Size2) {
        // Writes the same line as applyUiState, so whichever runs last is what the page shows.
        connectionText.text = getString(R.string.summary_fix_count, info.height)
    }

    fun resetView() {
        lastFix = null
        deviceText.setText(R.string.summary_no_fix)
        reportText.text = ""
        updateViews2()
        updateStatusText()
    }

    // FlashUiState (ObserveStateCoroutine): the banner states of a firmware flash.
    fun promptFlash(version: String, sizeBytes: Long) {
        state = BannerState.PROMPT
        // The size is shown in whole KiB by integer division: 1 500 000 bytes shows as 1464.
        bannerText.text = getString(R.string.summary_flash_prompt, version, sizeBytes / 1024)
        bannerText.visibility = View.VISIBLE
    }

    fun showUpdateComplete() {
        state = BannerState.READY
        bannerText.setText(R.string.summary_update_done)
        bannerText.visibility = View.VISIBLE
        // After five seconds this posts LayoutRunnable kind 1 on the banner; state stays READY
        // until something else sets it.
        bannerText.postDelayed(LayoutRunnable(1, this), 5000L)
    }

    fun showDownloadComplete(version: String) {
        state = BannerState.READY
        bannerText.text = getString(R.string.summary_download_done, version)
        bannerText.visibility = View.VISIBLE
        bannerText.postDelayed(LayoutRunnable(1, this), 5000L)
    }

    companion object {
        /** MainService reports "fixed" or "dr" while it puts positions out. */
        @JvmStatic
        fun isActiveStatus(fixState: String?): Boolean = fixState == "fixed" || fixState == "dr"

        /** Gives a KPI column its width; columns after the first keep [gap] to their left. */
        @JvmStatic
        fun setColumnWidth(gap: Int, column: LinearLayout, width: Int, first: Boolean) {
            val lp = column.layoutParams as LinearLayout.LayoutParams
            lp.width = width
            // A zero weight makes the column keep the fixed width instead of sharing spare space
            // by weight.
            lp.weight = 0f
            // The first column gets no left margin, so the gaps come only between columns.
            lp.leftMargin = if (first) 0 else gap
            column.layoutParams = lp
        }
    }
}
