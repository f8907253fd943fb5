/*
 * Builds the DETAILS page entirely in code and serves as the shared state and callback surface for
 * the package's handler classes. onViewCreated runs buildRows, which registers each value TextView
 * in rowValues and each switch in switches under its preference key, so updateRow and
 * setSwitchChecked only reach rows built for the current view. Module configuration arrives from
 * gnssModel.fixFlow into showInfo, which fills the rows and recomputes the activation card through
 * buildState, setState and updateInfoCard. A module search (onStateChanged) starts the service
 * plus a Wi-Fi receiver or a BLE scan and a poll job, and refreshDiscovery moves the card on once
 * checked and a serial are known. onDestroyView cancels that work and empties the maps, so calls
 * made after it change nothing on screen.
 */
package app.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.bluetooth.BluetoothController
import app.buffer.CarSourceRegistry
import app.connection.ConnectionType
import app.device.DeferredTask
import app.device.DialogClickHandler
import app.device.model.CommandType
import app.device.model.CommandType2
import app.device.model.DeviceConfiguration
import app.gnss.GnssViewModel
import app.hints.DialogFactory
import app.log.Logger
import app.setup.DeviceHelper
import app.setup.InternetState
import app.setup.SetupHelper
import app.strings.StringDecoder
import app.tracking.ConnectionTracker
import app.tracking.FirmwareUpdater
import app.tracking.LocationTracker
import app.tracking.ServiceRestartTask2
import app.tracking.instanceLock
import app.tracking.PairKeyManager
import app.tracking.UpdateAvailable
import app.ui.activation.ActivatedState
import app.ui.activation.ActivationFlow
import app.ui.activation.ActivationMainRowModel
import app.ui.activation.ActivationState
import app.ui.activation.ActivationUiContext
import app.ui.activation.ConnectingModule
import app.ui.activation.FetchState
import app.ui.activation.IdleState
import app.ui.activation.LoadPhase
import app.ui.activation.PairingInfo
import com.google.android.material.tabs.TabLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.velneno.hwgps.MainActivity
import org.velneno.hwgps.R
import org.velneno.hwgps.service.MainService
import java.io.File
import java.io.IOException
import java.util.Timer

/**
 * The DETAILS tab: sectioned rows (activation card, module, connection, app, diagnostics) built in
 * code; each row hands its value or click to the handlers of this package (SettingsActionHandler
 * slots, GpsActionRunner cases, SetupButtonListener actions, the choice, edit, switch and slider
 * listeners). The section bar above follows the scroll (ScrollHighlightListener).
 */
class SettingsFragment : Fragment() {

    /**
     * Holds the row keys and the helpers that need no fragment state, so handler classes can call
     * them without an instance.
     */
    companion object {
        /** Section titles and the tags of their header views, in screen order. */
        @JvmField
        val SECTION_TITLES: List<Pair<String, String>> = listOf(
            "Активация" to "section_activation",
            "Модуль" to "section_module",
            "Подключение" to "section_connection",
            "Приложение" to "section_app",
            "Диагностика" to "section_diagnostics",
        )

        // Keys of the rows; the numbers are the ones the handlers store or compare with.
        val KEY_SERIAL: String get() = StringDecoder.decode(-8855188379805432771L)
        /**
         * Each key is a getter, so its string is decoded again on every read rather than stored
         * once.
         */
        val KEY_ADDRESS: String get() = StringDecoder.decode(-8855183354693696451L)
        val KEY_FIRMWARE: String get() = StringDecoder.decode(-8855164839089683395L)
        val KEY_MGA_DATE: String get() = StringDecoder.decode(-8855164607161449411L)
        val KEY_SUBSCRIPTION: String get() = StringDecoder.decode(-8855164658701056963L)
        val KEY_RATE: String get() = StringDecoder.decode(-8854655881170140099L)
        val KEY_GNSS_MODE: String get() = StringDecoder.decode(-8854656022904060867L)
        val KEY_STARTUP_DELAY: String get() = StringDecoder.decode(-8855164924989029315L)
        val KEY_BLE_WATCHDOG: String get() = StringDecoder.decode(-8855164216319425475L)
        val KEY_MAX_ALTITUDE: String get() = StringDecoder.decode(-8855164748895370179L)
        val KEY_MIN_ALTITUDE: String get() = StringDecoder.decode(-8855164383823150019L)
        val KEY_MAX_SPEED: String get() = StringDecoder.decode(-8855164285038902211L)
        /**
         * The MAC row uses this key both as its row key and as the preference that
         * refreshDiscovery writes the found address into.
         */
        val KEY_MODULE_MAC: String get() = StringDecoder.decode(-8854651075101735875L)
        val KEY_INTERNET: String get() = StringDecoder.decode(-8855067613915003843L)
        val KEY_FUSION: String get() = StringDecoder.decode(-8855067678339513283L)
        /**
         * Only the row's key; the stored server URL is read from a different preference key (see
         * buildRows and promptCustomValue).
         */
        val KEY_TRACKING_URL: String get() = StringDecoder.decode(-8854650692849646531L)
        val KEY_CAR_SOURCE: String get() = StringDecoder.decode(-8854655812450663363L)
        val KEY_THEME: String get() = StringDecoder.decode(-8854646470896794563L)
        val KEY_FILE_LOG: String get() = StringDecoder.decode(-8854645491644251075L)
        val KEY_FULL_LOG: String get() = StringDecoder.decode(-8854649455899065283L)
        /**
         * The row under this key is tied to ConnectionType.WIFI in buildRows, so applyState hides
         * it for the other sources.
         */
        val KEY_STATUS_MESSAGE: String get() = StringDecoder.decode(-8855055794165005251L)

        /** Tags of the activation card and its button (ActionRunnable 1 looks both up). */
        val TAG_CARD: String get() = StringDecoder.decode(-8855195797213952963L)
        /**
         * buildRows puts TAG_CARD on the card layout and this tag on its button, so lookups with
         * findViewWithTag can find them.
         */
        val TAG_CARD_BUTTON: String get() = StringDecoder.decode(-8855195973307612099L)

        /** Car sources read through android.car, which need the car permission first. */
        fun isSpecialKey(key: String): Boolean =
            key in setOf("car_api", "android_car", "lynkco_flyme", "standard_vhal", "soueast_s09")

        /** The internet state the service found last, as a row text. */
        fun describeInternetState(): String = when (InternetState.current) {
            // LIMITED and CONNECTED_LIMITED show as limited here, but updateSummaries still counts
            // them as internet being available.
            InternetState.CONNECTED, InternetState.PRIMARY_OK, InternetState.FALLBACK_OK -> "Есть"
            InternetState.LIMITED, InternetState.CONNECTED_LIMITED -> "Ограничен"
            InternetState.NONE, InternetState.UNREACHABLE -> "Нет"
            // This is a when expression with no else branch, so it must list every state and
            // cannot fall through to a default text.
            InternetState.UNKNOWN, InternetState.INITIAL -> "Проверка..."
        }

        /** A confirm dialog whose positive button runs [onConfirm]; [value] is the caller's number. */
        fun showOptionDialog(
            fragment: SettingsFragment,
            title: String,
            message: String,
            positive: String,
            value: Int,
            onConfirm: () -> Any?,
        ) {
            // The title comes from DialogFactory.createTitleView and the builder is shown through
            // DialogFactory.showBuilder, so the dialog looks like the page's other dialogs.
            val builder = DialogFactory.createTitleView(fragment.requireContext(), title)
            builder.setMessage(message)
            builder.setPositiveButton(positive) { _, _ -> onConfirm() }
            // A null listener on the negative button just closes the dialog without running
            // onConfirm.
            builder.setNegativeButton(android.R.string.cancel, null)
            DialogFactory.showBuilder(builder)
        }

        /** Turns a row switch off without running its listener. */
        fun uncheckSwitch(view: View) {
            // Any other view type is ignored. The listener is removed first so that setting
            // isChecked does not run SwitchToggleListener and store or act on the change.
            val switchView = view as? SwitchCompat ?: return
            switchView.setOnCheckedChangeListener(null)
            switchView.isChecked = false
            // The listener comes back from the tag that addSwitchRow set; a switch whose tag holds
            // no listener is left with none.
            switchView.setOnCheckedChangeListener(switchView.tag as? android.widget.CompoundButton.OnCheckedChangeListener)
        }

        /** How long location tracking has run, as h:mm:ss. */
        fun formatUptime(): String {
            // A start time of 0 or less means tracking has not run, and the result is 0:00:00.
            val start = LocationTracker.startTime
            // A clock set back before start gives a negative span, which is clamped to 0.
            val seconds = if (start > 0L) (System.currentTimeMillis() - start).coerceAtLeast(0L) / 1000 else 0L
            // Hours are not wrapped: 3725 s gives 1:02:05, and 360000 s gives 100:00:00.
            return "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
        }

        /** Downloads [url] into [file]; [progress] gets the percent (null while the size is unknown). */
        suspend fun copyToFile(url: String, file: File, progress: (Int?) -> Unit) = withContext(Dispatchers.IO) {
            // execute blocks, which is why the whole body runs on Dispatchers.IO; a failed
            // connection throws out to the caller.
            val response = OkHttpClient().newCall(Request.Builder().url(url).get().build()).execute()
            // use closes the response and its body on every path, including the throws below.
            response.use {
                // A non-2xx answer throws, e.g. "HTTP 404 Not Found", before the file is opened,
                // so the target file is not touched.
                if (!it.isSuccessful) throw IOException("HTTP " + it.code + " " + it.message)
                val body = it.body ?: throw IOException("HTTP " + it.code + " empty body")
                // contentLength is -1 when the server sends no length; total then stays at or
                // below 0 and every progress call gets null.
                val total = body.contentLength()
                var done = 0L
                // outputStream truncates an existing file. An error partway through leaves the
                // bytes written so far in it.
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            done += read
                            // Called once per chunk on the IO thread. With total 200000, the first
                            // 8192 bytes report 8192*100/200000 = 4; the percent reaches 100 only
                            // on the last chunk.
                            progress(if (total > 0) (done * 100 / total).toInt() else null)
                        }
                    }
                }
            }
        }
    }

    /** The update row's state: whether updates can run, one is available, what the button does. */
    class UpdateButtonState(val enabled: Boolean, val updateAvailable: Boolean, val phase: UpdatePhase)

    /** The update button's action, by ordinal as SetupButtonListener reads it. */
    enum class UpdatePhase { INSTALL, CHECK, DOWNLOAD }

    /**
     * Scoped to the activity, so every fragment of MainActivity sees the same flows and
     * selectedLabel.
     */
    private val gnssModel: GnssViewModel by activityViewModels()

    /**
     * onResume and onPause remove every callback and message on this handler, so anything posted
     * here stops when the page pauses.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Assigned in onViewCreated; checkPendingScroll tests isInitialized because the view may not
     * exist yet.
     */
    lateinit var container: LinearLayout
    var scrollView: ScrollView? = null
    var detailsLayout: LinearLayout? = null

    /** Sections shown now (title, tag), in screen order. */
    var pendingItems: List<Pair<String, String>> = SECTION_TITLES

    /**
     * Row value views by preference key; a key registered twice keeps only the last view.
     */
    private val rowValues = HashMap<String, TextView>()
    private val switches = HashMap<String, SwitchCompat>()
    private val deviceButtons = ArrayList<View>()
    private val searchButtons = ArrayList<View>()
    /**
     * Rows that belong to one connection type; applyState shows them for that type only, and rows
     * not listed here are never hidden by it.
     */
    private val modeViews = HashMap<ConnectionType, ArrayList<View>>()
    private var statusView: TextView? = null
    private var warningView: TextView? = null
    private var hintView: TextView? = null
    private var updateView: TextView? = null

    // The activation card.
    private var cardTitle: TextView? = null
    /**
     * Card views built in buildRows and filled only by updateInfoCard.
     */
    private var cardComment: TextView? = null
    private var cardChip: TextView? = null
    private var cardButton: Button? = null

    // The QR dialog.
    lateinit var dialog2: AlertDialog

    /**
     * Set in buildQrDialog; showQrCode draws the registration QR into it.
     */
    lateinit var iconView: ImageView
    private var captionView: TextView? = null
    private var stageView: TextView? = null
    private var fetchView: TextView? = null

    var deviceInfo: DeviceConfiguration? = null
    /**
     * Read by buildState as the previous state and by setState to notice entry into
     * ActivatedState.
     */
    var currentState: ActivationState = IdleState
    var deviceSerial: String? = null
    var address: String = ""
    var lastError: String? = null
    /**
     * Passed to the activation rules only while lastError is non-null, otherwise null is passed.
     */
    var autoStartFlag: Boolean? = null
    /**
     * True once module configuration has arrived in showInfo; onStateChanged resets it to false at
     * the start of each search.
     */
    var checked = false
    /**
     * Recomputed only in updateSummaries from InternetState.current.
     */
    var internetAvailable = false
    /**
     * Set to true before each registration check; onFetchStarted skips its periodic check while it
     * is true.
     */
    var hasChanges = false
    var autoRefresh = false
    var paused = false
    var notReady = false
    var autoScanEnabled = false
    var discoveryDone = false
    var caption: String = ""
    /**
     * Seconds the shown QR code stays valid; updateStageLabels shows it, and null or 0 clears the
     * line.
     */
    var count: Int? = null
    /**
     * Replaced in showQrCode, because a cancelled java.util.Timer cannot schedule new tasks.
     */
    var refreshTimer = Timer()
    var refreshJob: Job? = null
    /**
     * Set to the same job as discoveryJob on the USB path of onStateChanged.
     */
    var dialogHost: Job? = null
    var dialog: AlertDialog? = null
    var deviceName: String? = null
    /**
     * The car source key that is waiting for its permission; onResume reads it, clears it, and
     * then checks the permission again.
     */
    var pendingModeCommandType2: String? = null
    /**
     * refreshDiscovery stores bluetoothResult as the module MAC only while this is true, then
     * clears it so the address is stored once.
     */
    var bluetoothDone = false
    var bluetoothResult: String? = null
    private var discoveryJob: Job? = null
    /** The BLE scan for the module while it is searched for over Bluetooth. */
    private var bleSearch: BluetoothController? = null
    /**
     * While true, setButtonsEnabled2 keeps the device buttons disabled whatever it is asked.
     */
    private var busy = false

    /** Wi-Fi scan results while the module is searched for. */
    val dialogFactory: BroadcastReceiver = object : BroadcastReceiver() {
        // Each broadcast the receiver gets runs a discovery refresh, the same step the search poll
        // runs.
        override fun onReceive(context: Context, intent: Intent) {
            refreshDiscovery()
        }
    }

    /** Asks for the car permission a special car source needs; granted goes on with the warning. */
    val bridge: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val key = deviceName
            // With deviceName null nothing happens; granted goes straight to the warning, refused
            // offers the settings page through DialogClickListener2 kind 0.
            if (granted && key != null) showWarningDialog(key)
            // Refused: the app's system settings page grants it, and onResume goes on from there.
            else if (key != null) DialogFactory.showBuilder(DialogFactory.createTitleView(requireContext(), "Источник данных авто")
                .setMessage("Нет разрешения на данные автомобиля").setPositiveButton("Настройки", DialogClickListener2(0, this, key))
                .setNegativeButton(android.R.string.cancel, null))
        }

    /** Picks a config file and sends it to the module. */
    val stateHolder: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri == null) return@registerForActivityResult
            // The whole file is read into memory at once; a null stream or any exception becomes
            // null and leads to the toast.
            val bytes = try {
                requireContext().contentResolver.openInputStream(uri)?.use { it.readBytes() }
            } catch (e: Exception) {
                null
            } ?: run {
                Toast.makeText(requireContext(), "Не удалось прочитать файл конфигурации", Toast.LENGTH_SHORT).show()
                return@registerForActivityResult
            }
            // The bytes go to SaveIfEnabled in lifecycleScope, so sending continues if the view is
            // destroyed but not past the fragment's own end.
            lifecycleScope.launch { SaveIfEnabled(this@SettingsFragment, bytes)(this) }
        }

    fun gnssViewModel(): GnssViewModel = gnssModel

    // Other names the handlers use: Fragment's obfuscated ones and older names of the members below.
    fun N(): Context = requireContext()
    /**
     * These short names forward to the Fragment methods, which lets the handler classes call them.
     */
    fun M(): androidx.fragment.app.FragmentActivity = requireActivity()
    fun s(): Boolean = isAdded
    fun j(): Context? = context
    fun h(): androidx.fragment.app.FragmentActivity? = activity
    fun S(intent: Intent) = startActivity(intent)
    fun p(): androidx.lifecycle.LifecycleOwner = viewLifecycleOwner
    fun viewModel(): GnssViewModel = gnssModel
    fun dialog(): GnssViewModel = gnssModel
    val isRunning: Boolean get() = isAdded
    /**
     * Six names, one action: each writes a row value through updateRow.
     */
    fun putSetting(key: String, value: String?) = updateRow(key, value)
    fun updateSetting(key: String, value: String?) = updateRow(key, value)
    fun applySetting(key: String, value: String?) = updateRow(key, value)
    fun setRowValue(key: String, value: String?) = updateRow(key, value)
    fun updateFcd(key: String, value: String?) = updateRow(key, value)
    fun Q1(key: String, value: String?) = updateRow(key, value)
    /**
     * Four names for the HW Fusion link text that describeStatus builds.
     */
    fun currentSetting(): String = describeStatus()
    fun currentSettings(): String = describeStatus()
    fun currentFcdConfig(): String = describeStatus()
    fun Q0(): String = describeStatus()
    fun logLine(tag: String, text: String) = appendLog(tag, text)
    fun updateDialogStatus(state: FetchState) = setFetchState(state)
    /**
     * Returns checked, that is whether module configuration has arrived, not whether the service
     * runs.
     */
    fun isServiceEnabled(): Boolean = checked
    /**
     * Sends a payload as a config write, framed by the CONFIG_WRITE_REQUEST and CONFIG_WRITE_DONE
     * commands.
     */
    fun textSizes(payload: ByteArray) = uploadFirmware(payload, CommandType2.CONFIG_WRITE_REQUEST, CommandType2.CONFIG_WRITE_DONE)

    /** The row MainActivity.selectTab asks the page to show (GnssViewModel.selectedLabel). */
    class DetailsRequest(val pendingKey: MutableLiveData<String>)

    /**
     * A new wrapper on each call, but always around the same activity-scoped selectedLabel, so a
     * value set through one wrapper is seen by the others.
     */
    fun settingsViewModel(): DetailsRequest = DetailsRequest(gnssModel.selectedLabel)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Module events, the state pair and the module's config are collected while the page is started.
        lifecycleScope.launch { DestroyWatchCoroutine(this@SettingsFragment).invoke() }
        lifecycleScope.launch { DestroyedFragmentLambda(this@SettingsFragment)(this) }
        lifecycleScope.launch {
            // Collection stops below STARTED and restarts on return; a fragment reaches STARTED
            // only after onViewCreated, so the rows exist when showInfo runs.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // A null config is skipped, so the rows keep the last module data instead of going
                // blank.
                gnssModel.fixFlow.collect { config -> if (config != null) showInfo(config) }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_details, parent, false)

    /**
     * Order matters: container must be found before buildRows, and buildQrDialog must run before
     * anything touches dialog2.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        container = view.findViewById(R.id.details_container)
        scrollView = view.findViewById(R.id.details_scroll)
        detailsLayout = view.findViewById(R.id.details_sections)
        buildRows()
        buildQrDialog()
        scrollView?.viewTreeObserver?.addOnScrollChangedListener(ScrollHighlightListener(this))
        // Observed with viewLifecycleOwner, so the observer goes away with the view; each new
        // selectedLabel value leads to a scroll.
        gnssModel.selectedLabel.observe(viewLifecycleOwner) { checkPendingScroll() }
        refreshSettings()
    }

    override fun onResume() {
        super.onResume()
        // Back from the app's system settings page: the car permission may now be granted.
        pendingModeCommandType2?.let { key ->
            pendingModeCommandType2 = null
            // The result 0 is PackageManager.PERMISSION_GRANTED; if the grant is still missing,
            // the pending key is dropped without a dialog.
            if (ContextCompat.checkSelfPermission(requireContext(), StringDecoder.decode(-8855152199000931267L)) == 0) {
                showWarningDialog(key)
            }
        }
        // Clearing before posting leaves exactly one TimerTickRunnable chain, even after several
        // resumes.
        mainHandler.removeCallbacksAndMessages(null)
        mainHandler.post(TimerTickRunnable(this))
        mainHandler.post(ActionRunnable(this, 2))
    }

    override fun onPause() {
        // Cleared before super.onPause so nothing posted runs while the page is paused.
        mainHandler.removeCallbacksAndMessages(null)
        super.onPause()
    }

    override fun onDestroyView() {
        // The QR countdown and the search poll stop with the view.
        refreshTimer.cancel()
        discoveryJob?.cancel()
        // The receiver is unregistered through lifecycleScope, which is still active here because
        // only the view is ending.
        lifecycleScope.launch { ReceiverUnregisterAction(requireContext(), this@SettingsFragment).run() }
        stopBleSearch()
        // dialog2 is checked for initialization because buildQrDialog may never have run.
        if (::dialog2.isInitialized && dialog2.isShowing) dialog2.dismiss()
        // After the maps are emptied, updateRow and setSwitchChecked no longer reach the old
        // views; setSwitchChecked then only stores the flag.
        rowValues.clear()
        switches.clear()
        deviceButtons.clear()
        searchButtons.clear()
        modeViews.clear()
        super.onDestroyView()
    }

    // --- Building the rows ---

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * The header's tag is what savePreferences and handleClick look up with findViewWithTag.
     */
    private fun addSection(index: Int) {
        val (title, tag) = SECTION_TITLES[index]
        container.addView(TextView(requireContext()).apply {
            text = title
            this.tag = tag
            setTypeface(null, Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setTextColor(ContextCompat.getColor(requireContext(), R.color.details_section))
            setPadding(dp(16), dp(20), dp(16), dp(6))
        })
    }

    /**
     * The title takes width 0 and weight 1, and valueView adds the value with the same weights, so
     * the two split the row in halves.
     */
    private fun newRow(title: String, modes: Array<ConnectionType>? = null): LinearLayout {
        val row = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(48)
            setPadding(dp(16), dp(6), dp(16), dp(6))
        }
        row.addView(TextView(requireContext()).apply {
            text = title
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        container.addView(row)
        // With modes given, the row is registered for each type so that applyState can show or
        // hide it.
        modes?.forEach { modeViews.getOrPut(it) { ArrayList() }.add(row) }
        return row
    }

    /**
     * A null initial value shows as a dash, matching what updateRow writes for null.
     */
    private fun valueView(row: LinearLayout, key: String, initial: String?): TextView {
        val value = TextView(requireContext()).apply {
            text = initial ?: "—"
            gravity = Gravity.END
            setTextColor(ContextCompat.getColor(requireContext(), R.color.details_value))
        }
        row.addView(value, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Registering the view here is what lets updateRow(key, …) change this row later.
        rowValues[key] = value
        return value
    }

    /** A read-only row; a long press copies its value. */
    private fun addInfoRow(title: String, key: String, modes: Array<ConnectionType>? = null): View {
        val row = newRow(title, modes)
        val value = valueView(row, key, null)
        // The long press copies the value view's text, not the row's title.
        row.setOnLongClickListener(CopyTextOnLongClick(value, this))
        return row
    }

    /** A row whose click opens the edit dialog; the entered text goes to [handler]. */
    private fun addEditRow(title: String, key: String, handler: (Any?) -> Any?, initial: String?) {
        val row = newRow(title)
        val value = valueView(row, key, initial)
        // ValueEditClickListener receives the row and the value view, so the result of the handler
        // can be written back to this row.
        row.setOnClickListener(ValueEditClickListener(this, title, key, handler, row, value))
    }

    /** A row whose click offers [labels]; the picked value is stored under [key] (or applied). */
    private fun addChoiceRow(
        title: String,
        key: String,
        values: Array<String>,
        labels: Array<String>,
        default: String,
        onResult: (String) -> Unit,
    ) {
        val row = newRow(title)
        // An unset preference gives default, and a null from the helper also falls back to
        // default.
        val current = DeviceHelper.getPrefString(requireContext(), key, default) ?: default
        // The stored value is shown by its label. If the value is not in values, indexOf gives -1,
        // getOrNull gives null, and the raw value is shown, e.g. a stored "7" shows as "7".
        val value = valueView(row, key, labels.getOrNull(values.indexOf(current)) ?: current)
        // ResultClickListener receives both arrays and the callback, so picking a value can store
        // it, update this row, and run onResult.
        row.setOnClickListener(ResultClickListener(key, this, default, title, labels, values, value, onResult))
    }

    private fun addSwitchRow(title: String, key: String, callback: ((Boolean) -> Unit)?): View {
        val row = newRow(title)
        val switchView = SwitchCompat(requireContext())
        // An unset preference starts the switch off.
        switchView.isChecked = DeviceHelper.getPrefBoolean(requireContext(), key, false)
        val listener = SwitchToggleListener(key, switchView, this, callback)
        // The tag keeps the listener, so a revert can detach and restore it.
        switchView.tag = listener
        // The same listener object is set as the listener and kept in the tag, which the
        // detach-and-restore code depends on.
        switchView.setOnCheckedChangeListener(listener)
        row.addView(switchView)
        switches[key] = switchView
        return row
    }

    private fun addSeekRow(title: String, key: String, points: List<Int>, default: Int, onCommit: (Int) -> Unit) {
        val row = newRow(title)
        // A missing or non-numeric preference falls back to default; for the HUD slider that is
        // 100.
        val stored = DeviceHelper.getPrefString(requireContext(), key, default.toString())?.toIntOrNull() ?: default
        val value = valueView(row, key, stored.toString())
        val bar = SeekBar(requireContext()).apply {
            // The bar runs from 0 to the largest snap point; an empty list would give 100.
            max = points.maxOrNull() ?: 100
            progress = stored
        }
        // SnapSeekBarListener receives the snap points, the value view and the key, so it can
        // snap, show, store and commit the value.
        bar.setOnSeekBarChangeListener(SnapSeekBarListener(points, value, null, default, this, key, onCommit))
        container.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            marginStart = dp(16); marginEnd = dp(16)
        })
    }

    /**
     * With a group given, the button joins it so that setButtonsEnabled2 or setButtonsEnabled can
     * enable or disable it.
     */
    private fun addButton(text: String, group: MutableList<View>?, click: View.OnClickListener): Button {
        val button = Button(requireContext()).apply { this.text = text }
        button.setOnClickListener(click)
        container.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            marginStart = dp(16); marginEnd = dp(16)
        })
        group?.add(button)
        return button
    }

    /**
     * Each click builds a new GpsActionRunner for the case and runs it, so no state carries over
     * between clicks.
     */
    private fun runner(case: Int) = View.OnClickListener { GpsActionRunner(this, case).invoke() }

    /**
     * Each call returns a new SettingsActionHandler for the slot; the row calls it with its value.
     */
    private fun slot(index: Int): (Any?) -> Any? = SettingsActionHandler(this, index)

    private fun buildRows() {
        val ctx = requireContext()
        // The maps are emptied together with the views, so a rebuild leaves no keys pointing to
        // removed views.
        container.removeAllViews()
        rowValues.clear(); switches.clear(); deviceButtons.clear(); searchButtons.clear(); modeViews.clear()

        // Sections are added by index into SECTION_TITLES, so headers appear in that list's order.
        addSection(0)
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            tag = TAG_CARD
            setBackgroundColor(ContextCompat.getColor(ctx, R.color.details_card))
            setPadding(dp(16), dp(12), dp(16), dp(12))
        }
        cardTitle = TextView(ctx).apply { setTypeface(null, Typeface.BOLD); setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f) }
        cardChip = TextView(ctx).apply { setTextColor(ContextCompat.getColor(ctx, R.color.details_chip)) }
        cardComment = TextView(ctx)
        // The card's button always goes to SetupButtonListener action 5; updateInfoCard only
        // changes its text, enabled state and visibility.
        cardButton = Button(ctx).apply { tag = TAG_CARD_BUTTON; setOnClickListener(SetupButtonListener(this@SettingsFragment, 5)) }
        card.addView(cardTitle); card.addView(cardChip); card.addView(cardComment); card.addView(cardButton)
        container.addView(card)

        addSection(1)
        // The source and service line; a click (re)starts the service over the stored source.
        statusView = TextView(ctx).apply {
            setPadding(dp(16), dp(6), dp(16), dp(6)); text = "—"
            setOnClickListener(SetupButtonListener(this@SettingsFragment, 2))
        }
        container.addView(statusView)
        warningView = TextView(ctx).apply {
            setPadding(dp(16), dp(2), dp(16), dp(6))
            setTextColor(ContextCompat.getColor(ctx, R.color.details_warning))
            visibility = View.GONE
        }
        container.addView(warningView)
        hintView = TextView(ctx).apply { setPadding(dp(16), dp(2), dp(16), dp(6)) }
        container.addView(hintView)
        addInfoRow("Серийный номер", KEY_SERIAL)
        addInfoRow("Адрес модуля", KEY_ADDRESS)
        addInfoRow("Прошивка", KEY_FIRMWARE).setOnClickListener(runner(11))
        addInfoRow("Дата MGA", KEY_MGA_DATE)
        addInfoRow("Подписка до", KEY_SUBSCRIPTION)
        addChoiceRow("Частота измерений", KEY_RATE, resources.getStringArray(R.array.pages_rate_values),
            resources.getStringArray(R.array.pages_rate_entries), "1") { }
        addChoiceRow("Режим GNSS", KEY_GNSS_MODE,
            arrayOf(StringDecoder.decode(-8854656108803406787L), StringDecoder.decode(-8854656117393341379L),
                StringDecoder.decode(-8854656125983275971L), StringDecoder.decode(-8854656134573210563L)),
            arrayOf("Режим 0", "Режим 1", "Режим 2", "Режим 3"), StringDecoder.decode(-8854656108803406787L)) { }
        addEditRow("Задержка старта, с (0–60)", KEY_STARTUP_DELAY, slot(1), null)
        addEditRow("Сторож BLE, с (0–600)", KEY_BLE_WATCHDOG, slot(2), null)
        addEditRow("Макс. высота, м (−200–5000)", KEY_MAX_ALTITUDE, slot(11), null)
        addEditRow("Мин. высота, м (−200–5000)", KEY_MIN_ALTITUDE, slot(12), null)
        addEditRow("Макс. скорость, км/ч (0–230)", KEY_MAX_SPEED, slot(13), null)
        addButton("Горячий перезапуск", deviceButtons, runner(0))
        addButton("Тёплый перезапуск", deviceButtons, runner(1))
        addButton("Холодный перезапуск", deviceButtons, runner(15))
        addButton("Заводские настройки", deviceButtons, runner(16))
        addButton("Перезапуск без фикса", deviceButtons, runner(17))
        addButton("Отправить файл конфигурации", deviceButtons, View.OnClickListener {
            LongPressActionListener(this, 1).onLongClick(it)
        })
        updateView = TextView(ctx).apply { setPadding(dp(16), dp(6), dp(16), dp(6)); setOnClickListener(runner(3)) }
        container.addView(updateView)
        addButton("Обновление", null, SetupButtonListener(this, 7)).setOnLongClickListener(LongPressActionListener(this, 0))

        addSection(2)
        // NOT_SET and HTTP cannot be picked; the labels are just the enum names.
        val modes = ConnectionType.values().filter { it != ConnectionType.NOT_SET && it != ConnectionType.HTTP }
        // The default NOT_SET is not among the values, so an unset source shows the raw name
        // "NOT_SET" through the fallback in addChoiceRow.
        addChoiceRow("Источник", MainService.PREF_DEVICE_MODE, modes.map { it.name }.toTypedArray(),
            modes.map { it.name }.toTypedArray(), ConnectionType.NOT_SET.name) { slot(23)(it) }
        // Registered for BLUETOOTH only, so applyState hides it for every other source.
        val macRow = newRow("MAC модуля", arrayOf(ConnectionType.BLUETOOTH))
        val mac = valueView(macRow, KEY_MODULE_MAC, DeviceHelper.getPrefString(ctx, KEY_MODULE_MAC, null))
        macRow.setOnClickListener(ValueEditClickListener(this, "MAC модуля", KEY_MODULE_MAC, slot(24), macRow, mac))
        // This button is the only member of searchButtons; setButtonsEnabled enables or disables
        // it.
        addButton("Найти модуль", searchButtons, View.OnClickListener { onStateChanged() })
        addInfoRow("Связь с модулем", KEY_STATUS_MESSAGE, arrayOf(ConnectionType.WIFI))
        addInfoRow("Интернет", KEY_INTERNET)
        addInfoRow("HW Fusion", KEY_FUSION)
        addButton("Подключить телефон", null, runner(10))
        addButton("Проверить HW Fusion", null, View.OnClickListener {
            val appContext = requireContext().applicationContext
            lifecycleScope.launch { FusionStatusToast(appContext, this@SettingsFragment).run() }
        })
        // The listener is called directly with no dialog and index 0, as if a dialog button had
        // been pressed.
        addButton("Сбросить сопряжение", null, View.OnClickListener { DialogClickListener(this, 3).onClick(null, 0) })
        // The row (beside its switch) registers the module on the tracking server again.
        addSwitchRow("Отправка на сервер отслеживания", trackingKey(false)) { on -> if (on) registerOnTrackingServer(false) }
            .setOnClickListener(SetupButtonListener(this, 4))
        // Like the first tracking switch, only turning it on starts registration; turning it off
        // runs no callback here.
        addSwitchRow("Отправка второго трекера", trackingKey(true)) { on -> if (on) registerOnTrackingServer(true) }
        val urlRow = newRow("Сервер отслеживания")
        // The row shows the server URL from its own preference key, not from KEY_TRACKING_URL.
        valueView(urlRow, KEY_TRACKING_URL, DeviceHelper.getPrefString(ctx,
            app.debuglog.Utils.getContextString(-8854650551115725763L, ctx, -8854650637015071683L), null))
        urlRow.setOnClickListener { showTrackingUrlChoice() }

        addSection(3)
        addChoiceRow("Тема", KEY_THEME,
            arrayOf(StringDecoder.decode(-8854646535321304003L), StringDecoder.decode(-8854646556796140483L), ""),
            arrayOf("Тёмная", "Светлая", "Как в системе"), "") { slot(0)(it) }
        addChoiceRow("Источник данных авто", KEY_CAR_SOURCE, CarSourceRegistry.knownSources.toTypedArray(),
            CarSourceRegistry.knownSources.map { CarSourceRegistry.profileFor(it).label }.toTypedArray(), "none") { }
        addSwitchRow("Плавающая кнопка", StringDecoder.decode(-8854643717822757827L)) { slot(16)(it) }
        addSwitchRow("HUD", StringDecoder.decode(-8854641342705843139L)) { slot(25)(it) }
        // The committed number reaches slot 26 as a string.
        addSeekRow("Прозрачность HUD", StringDecoder.decode(-8854646754364636099L), listOf(0, 25, 50, 75, 100), 100) { slot(26)(it.toString()) }
        // The anti-spoof switch shows SpoofDetector.ready, which slot 7 sets; nothing is stored.
        newRow("Антиспуфинг").addView(SwitchCompat(ctx).apply {
            // The switch is not put into switches, so refreshSwitches and setSwitchChecked never
            // change it.
            isChecked = app.tracking.SpoofDetector.ready
            setOnCheckedChangeListener { _, on -> slot(7)(on) }
        })
        addButton("Автозапуск", null, SetupButtonListener(this, 1))
        addButton("Профиль панели", null, SetupButtonListener(this, 0))
        addButton("Мастер настройки", null, SetupButtonListener(this, 3))

        addSection(4)
        addSwitchRow("Запись лога в файл", KEY_FILE_LOG) { slot(3)(it) }
        addSwitchRow("Полный лог", KEY_FULL_LOG) { updateWarning() }
        addButton("Включить все логи", null, View.OnClickListener { GpsActionRunner(this, 4).invoke() })
        addButton("Записать диагностику", null, runner(13))
        addButton("Тестовый режим", null, runner(14))
        addButton("Качество сигнала", null, runner(12))
        addButton("Страница устройства", null, runner(5))
        addButton("Статус на сервере", null, runner(6))
        addButton("Сбросить сессию", null, View.OnClickListener { LongPressActionListener(this, 2).onLongClick(it) })

        // The section bar is drawn from pendingItems, which savePreferences may have narrowed.
        populateLinks()
        // With a stored config this takes showInfo's non-null path again: checked becomes true,
        // runner 9 runs, and the card state is recomputed.
        showInfo(deviceInfo)
        updateInfoCard()
    }

    private fun showTrackingUrlChoice() {
        val builder = DialogFactory.createTitleView(requireContext(), "Сервер отслеживания")
        // DialogClickListener2 kind 2 handles the pick: item 0 is the standard server, item 1 asks
        // for a custom address.
        builder.setItems(arrayOf("Стандартный", "Свой адрес"), DialogClickListener2(2, this, null))
        DialogFactory.showBuilder(builder)
    }

    /**
     * Built once per view; showQrCode and setFetchState later update the views it holds.
     */
    private fun buildQrDialog() {
        val ctx = requireContext()
        val content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(16), dp(8), dp(16), dp(8))
        }
        captionView = TextView(ctx).apply { gravity = Gravity.CENTER }
        iconView = ImageView(ctx)
        stageView = TextView(ctx).apply { gravity = Gravity.CENTER }
        fetchView = TextView(ctx).apply { gravity = Gravity.CENTER }
        content.addView(captionView)
        // The QR image is 240 dp square, drawn from the 512-pixel bitmap made in showQrCode.
        content.addView(iconView, LinearLayout.LayoutParams(dp(240), dp(240)))
        content.addView(stageView)
        content.addView(fetchView)
        dialog2 = AlertDialog.Builder(ctx)
            .setTitle("QR-код регистрации")
            .setView(content)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    // --- Rows and sections ---

    fun updateRow(key: String, value: String?) {
        // A key with no row, including every key after onDestroyView, is ignored; null shows as a
        // dash.
        rowValues[key]?.text = value ?: "—"
    }

    /** Stores a log setting and shows it in its row. */
    fun putLogSetting(key: String, value: String) {
        DeviceHelper.putPrefString(requireContext(), key, value)
        updateRow(key, value)
    }

    fun setSwitchChecked(key: String, checked: Boolean) {
        val switchView = switches[key]
        // Without a built switch, only the stored flag changes.
        if (switchView == null) {
            DeviceHelper.putPrefBoolean(requireContext(), key, checked)
            return
        }
        // The listener is detached so that reverting the switch does not run its toggle logic
        // again.
        switchView.setOnCheckedChangeListener(null)
        switchView.isChecked = checked
        switchView.setOnCheckedChangeListener(switchView.tag as? android.widget.CompoundButton.OnCheckedChangeListener)
        DeviceHelper.putPrefBoolean(requireContext(), key, checked)
    }

    /** Re-reads every row switch from its stored flag. */
    fun refreshSwitches() {
        // Only switches built by addSwitchRow are here, so the anti-spoof switch is not re-read.
        for ((key, switchView) in switches) {
            switchView.setOnCheckedChangeListener(null)
            switchView.isChecked = DeviceHelper.getPrefBoolean(requireContext(), key, false)
            switchView.setOnCheckedChangeListener(switchView.tag as? android.widget.CompoundButton.OnCheckedChangeListener)
        }
    }

    fun refreshWidgets() {
        refreshSwitches()
        updateSummaries()
    }

    /** Keeps the sections whose header is visible, for the section bar. */
    fun savePreferences() {
        // A header that is missing, where findViewWithTag gives null, counts as visible, so its
        // section stays in the bar.
        pendingItems = SECTION_TITLES.filter { container.findViewWithTag<View>(it.second)?.visibility != View.GONE }
    }

    /** The section bar: one label per shown section; a click scrolls to it. */
    fun populateLinks() {
        // Without the bar layout nothing is drawn.
        val bar = detailsLayout ?: return
        bar.removeAllViews()
        for ((title, tag) in pendingItems) {
            bar.addView(TextView(requireContext()).apply {
                text = title
                setPadding(dp(12), dp(6), dp(12), dp(6))
                // Each label gets a ClickHandler of kind 2 with its section tag.
                setOnClickListener(ClickHandler(2, this@SettingsFragment, tag))
            })
        }
        // Runs the scroll handler once so the current section is highlighted before any scroll
        // happens.
        ScrollHighlightListener(this).onScrollChanged()
    }

    /** Scrolls to the section or row [tag] names. */
    fun handleClick(tag: String) {
        // The tag is tried as a section header first, then as a row key, whose value view's parent
        // is the row itself. Neither found means no scroll.
        val target = container.findViewWithTag<View>(tag) ?: rowValues[tag]?.parent as? View ?: return
        scrollView?.smoothScrollTo(0, target.top)
    }

    /** Scrolls to the row MainActivity.selectTab asked for, then clears the request. */
    fun checkPendingScroll() {
        // With no pending key, nothing happens.
        val key = settingsViewModel().pendingKey.value ?: return
        if (!::container.isInitialized) return
        handleClick(key)
        // Posted on mainHandler, so a pause before it runs drops it with the other callbacks.
        mainHandler.post(ProbeCoroutine(2, this, key))
    }

    fun styleTab(tab: TabLayout.Tab?, selected: Boolean) {
        (activity as? MainActivity)?.styleTab(tab, selected)
    }

    /**
     * True only while the fragment is added and still has its view; updateInfoCard relies on it to
     * skip work once the view is gone.
     */
    fun isAttached(): Boolean = isAdded && view != null

    fun resolveColorAttr(attr: Int, fallback: Int): Int {
        val value = TypedValue()
        val theme = context?.theme ?: return fallback
        // An attribute the theme does not define gives the fallback.
        if (!theme.resolveAttribute(attr, value, true)) return fallback
        // Only color-int types are returned; anything else, such as a reference resolved to a
        // color state list file, gives the fallback.
        return if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) value.data else fallback
    }

    fun activityBase(): AppCompatActivity? = activity as? AppCompatActivity

    // --- Module state ---

    fun readStoredMode(): ConnectionType {
        val name = DeviceHelper.getPrefString(requireContext(), MainService.PREF_DEVICE_MODE, null)
        // A missing or unknown stored name gives NOT_SET.
        return ConnectionType.values().firstOrNull { it.name == name } ?: ConnectionType.NOT_SET
    }

    /** Stores the picked source and shows the rows it uses. */
    fun updateForSource(kind: ConnectionType) {
        DeviceHelper.putPrefString(requireContext(), MainService.PREF_DEVICE_MODE, kind.name)
        applyState(kind)
    }

    /** Shows the rows of [mode] and hides those of the other sources. */
    fun applyState(mode: ConnectionType) {
        for ((kind, views) in modeViews) {
            // With WIFI, the MAC row hides and the module-link row shows; with NOT_SET, both hide.
            // Rows tied to no type stay as they are.
            views.forEach { it.visibility = if (kind == mode) View.VISIBLE else View.GONE }
        }
        // Writes the mode name into the source choice row, whose labels are those same names.
        updateRow(MainService.PREF_DEVICE_MODE, mode.name)
        updateStatusViews(mode)
    }

    fun updateStatusViews(mode: ConnectionType) {
        val service = (activity as? MainActivity)?.service
        // With no bound service, the state shows as a dash.
        val state = service?.currentState()?.name ?: "—"
        hintView?.text = "Источник: ${mode.name} · служба: $state"
    }

    /** The hint under the status: what to do while no module is connected. */
    fun refreshModuleHint() {
        // Once module data has arrived, the hint is hidden.
        if (checked) {
            hintView?.visibility = View.GONE
            return
        }
        hintView?.visibility = View.VISIBLE
        hintView?.text = when (readStoredMode()) {
            ConnectionType.NOT_SET -> "Выберите источник в разделе «Подключение»"
            ConnectionType.USB -> "Подключите модуль кабелем USB"
            ConnectionType.BLUETOOTH -> "Включите модуль рядом с устройством"
            else -> "Включите модуль и подключитесь к его сети Wi-Fi"
        }
    }

    fun showStatus(text: String, active: Boolean) {
        statusView?.text = text
        // An inactive status is drawn at half opacity.
        statusView?.alpha = if (active) 1f else 0.5f
        refreshModuleHint()
    }

    /** Warns while full logging is on for a connected module. */
    fun updateWarning() {
        val on = DeviceHelper.getPrefBoolean(requireContext(), KEY_FULL_LOG, false)
        // The warning shows only with full logging on and a module connected.
        warningView?.visibility = if (on && checked) View.VISIBLE else View.GONE
        warningView?.text = "Включён полный лог: модуль работает медленнее"
    }

    /** Device command buttons, usable while the module is connected. */
    fun setButtonsEnabled2(enabled: Boolean) {
        // busy wins: while it is true, the buttons stay disabled even with enabled true.
        deviceButtons.forEach { it.isEnabled = enabled && !busy }
    }

    /** Module search buttons; a stored module address turns them off. */
    fun setButtonsEnabled(enabled: Boolean) {
        searchButtons.forEach { it.isEnabled = enabled }
    }

    fun setBusy(value: Boolean) {
        busy = value
        // The buttons are re-applied with the connection state, so clearing busy re-enables them
        // only while a module is connected.
        setButtonsEnabled2(checked)
    }

    /**
     * The serial from the config comes first and deviceSerial second; a blank serial counts as
     * none.
     */
    fun hasDeviceSerial(): Boolean = !(deviceInfo?.serialNumber ?: deviceSerial).isNullOrBlank()

    /** Fills the module rows from [config] (null keeps them empty). */
    fun showInfo(config: DeviceConfiguration?) {
        if (config != null) {
            deviceInfo = config
            checked = true
            // Runs GpsActionRunner case 9 for every config that arrives, before the rows are
            // filled.
            GpsActionRunner(this, 9)()
        }
        val info = deviceInfo
        updateRow(KEY_SERIAL, info?.serialNumber ?: deviceSerial)
        updateRow(KEY_FIRMWARE, info?.fwVersion?.version)
        updateRow(KEY_MGA_DATE, info?.mgaDate)
        updateRow(KEY_SUBSCRIPTION, info?.subscriptionEndDate)
        val rates = resources.getStringArray(R.array.pages_rate_values)
        // A negative rate shows a dash; a rate without a matching entry shows as its number, e.g.
        // 5 shows "5".
        updateRow(KEY_RATE, info?.measurementRate?.takeIf { it >= 0 }?.toString()
            ?.let { resources.getStringArray(R.array.pages_rate_entries).getOrNull(rates.indexOf(it)) ?: it })
        updateRow(KEY_STARTUP_DELAY, info?.startupDelay?.toString())
        updateRow(KEY_BLE_WATCHDOG, info?.bleWatchdogTimeout?.toString())
        updateRow(KEY_MAX_ALTITUDE, info?.maxAltitudeThreshold?.toString())
        updateRow(KEY_MIN_ALTITUDE, info?.minAltitudeThreshold?.toString())
        updateRow(KEY_MAX_SPEED, info?.maxSpeedThreshold?.toString())
        // The mode shows as its number in a label, e.g. 2 gives "Режим 2".
        updateRow(KEY_GNSS_MODE, info?.gnssMode?.let { "Режим $it" })
        setButtonsEnabled2(checked)
        // The card is recomputed only when new data came in; a call with null leaves the card
        // state alone.
        if (config != null) {
            // Module data arrived: the activation card moves on by its rules.
            setState(buildState())
        }
        // The update row is refreshed on every call, with or without new data.
        bindUpdatesCard()
    }

    /** The status rows that change by themselves: internet, HW Fusion, activation. */
    fun updateSummaries() {
        val state = InternetState.current
        // LIMITED, CONNECTED_LIMITED and the two OK states count as internet; NONE, UNREACHABLE,
        // UNKNOWN and INITIAL do not.
        internetAvailable = state == InternetState.CONNECTED || state == InternetState.LIMITED ||
            state == InternetState.CONNECTED_LIMITED || state == InternetState.PRIMARY_OK ||
            state == InternetState.FALLBACK_OK
        updateRow(KEY_INTERNET, describeInternetState())
        updateInfoCard()
    }

    /** The HW Fusion phone link, as a row text. */
    fun describeStatus(): String {
        val ctx = context ?: return "—"
        // Without a stored pair key, the text reports the phone as not paired.
        val key = PairKeyManager.loadPairKey(ctx) ?: return "Телефон не сопряжён"
        val last = ConnectionTracker.lastSuccessTime
        // A success within the last 60 s counts as connected; a lastSuccessTime of 0 never does.
        // Otherwise the first four characters of the key are shown, e.g. "abcd…".
        return if (last > 0L && System.currentTimeMillis() - last < 60_000L) "Телефон на связи"
        else "Сопряжён (${key.take(4)}…), нет связи"
    }

    fun refreshStatus(unused: Any? = null) {
        updateRow(KEY_FUSION, describeStatus())
        updateStatusViews(readStoredMode())
        updateInfoCard()
    }

    /** Full refresh of the page (also run on resume). */
    fun refreshSettings() {
        // Posted rather than run directly, so it runs on the next main-loop turn and is dropped if
        // the page pauses first.
        mainHandler.post(ActionRunnable(this, 2))
    }

    /** The service's link state; PollLoop reads it every 10 s while the source is Wi-Fi. */
    fun readStatus(): String? = (activity as? MainActivity)?.service?.serviceStates?.value?.name

    fun appendLog(tag: String, text: String) {
        // Every line from the handlers is logged at error level, whatever its content.
        Logger.e(tag, text)
    }

    // --- Commands to the module ---

    /** Sends [bytes] to the module as [begin] ... [end] (config writes, rereads, UBX commands). */
    fun uploadFirmware(bytes: ByteArray, begin: CommandType2, end: CommandType2) = SendCollectCommand(this, bytes, begin, end).run()

    /** A one-byte UBX control command: the byte is the command's ordinal. */
    fun sendCommand(command: CommandType) =
        uploadFirmware(byteArrayOf(command.ordinal.toByte()), CommandType2.UBX_COMMAND_REQUEST, CommandType2.UBX_COMMAND_DONE)

    fun setGnssMode(mode: CommandType) {
        sendCommand(mode)
        // Shows the command's enum name until the next config replaces it with "Режим N".
        updateRow(KEY_GNSS_MODE, mode.name)
    }

    fun isValidHttpUrl(url: String): Boolean {
        // The text is trimmed first; toHttpUrlOrNull accepts only http and https URLs, so
        // "example.org" with no scheme gives false.
        val parsed = url.trim().toHttpUrlOrNull() ?: return false
        return parsed.host.isNotEmpty()
    }

    /** The overlays need the draw-over-apps permission; without it its settings page opens. */
    fun isMenuAvailable(key: String): Boolean {
        val ctx = requireContext()
        // With the permission granted the overlay can be shown at once.
        if (android.provider.Settings.canDrawOverlays(ctx)) return true
        // The system screen that grants drawing over other apps.
        try {
            // Anything the listener throws is swallowed. The method still returns false, so the
            // caller must ask again after the user returns.
            DialogClickListener(this, 4).onClick(null, 0)
        } catch (_: Throwable) {
        }
        return false
    }

    /** Turns the overlay [key] names on (the floating button or the HUD). */
    fun handleMenuAction(key: String) {
        // Any key other than the floating button's shows the HUD.
        if (key == StringDecoder.decode(-8854643812312038339L)) app.overlay.FloatingOverlay.show(requireContext())
        else app.overlay.HudOverlay.show(requireContext())
    }

    /** Shows the car source warning; confirming stores [key] and applies its calibration profile. */
    fun showWarningDialog(key: String) {
        val profile = CarSourceRegistry.profileFor(key)
        val builder = DialogFactory.createTitleView(requireContext(), "Источник данных авто")
        builder.setMessage("Переключить на «${profile.label}»? Калибровка будет сброшена к значениям профиля.")
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            DeviceHelper.putPrefString(requireContext(), KEY_CAR_SOURCE, key)
            // DeferredTask kind 1 receives the profile chosen above and applies it.
            DeferredTask(1, this, profile).invoke()
        }
        builder.setNegativeButton(android.R.string.cancel, null)
        DialogFactory.showBuilder(builder)
    }

    fun updateCarSourceSummary() {
        // An unset source is read as "none" and shown by that profile's label.
        val key = DeviceHelper.getPrefString(requireContext(), KEY_CAR_SOURCE, "none") ?: "none"
        updateRow(KEY_CAR_SOURCE, CarSourceRegistry.profileFor(key).label)
    }

    fun updateDrSummaries() {
        updateStatusViews(readStoredMode())
    }

    /** A text prompt for a custom tracking server URL. */
    fun promptCustomValue(callback: ((Boolean) -> Unit)?) {
        val ctx = requireContext()
        val input = android.widget.EditText(ctx)
        // The field is prefilled with the stored server URL, or empty if there is none.
        input.setText(DeviceHelper.getPrefString(ctx,
            app.debuglog.Utils.getContextString(-8854650551115725763L, ctx, -8854650637015071683L), ""))
        val builder = DialogFactory.createTitleView(ctx, "Сервер отслеживания")
        builder.setView(DialogFactory.wrapInputField(ctx, input))
        // A null callback is replaced by a no-op, so DialogClickHandler always has one to call.
        builder.setPositiveButton(android.R.string.ok, DialogClickHandler(input, this, callback ?: { _: Boolean -> }, 1))
        // Cancel passes the caller's callback, even null, to DialogCancelListener kind 0.
        builder.setNegativeButton(android.R.string.cancel, DialogCancelListener(0, callback))
        DialogFactory.showBuilder(builder)
    }

    /** Offers the choices in a dialog; the picked value goes to [listener]. */
    fun showChoiceDialog(title: String, labels: Array<String>, values: Array<String>, current: String?, listener: (String) -> Unit) {
        val ctx = requireContext()
        val builder = DialogFactory.createTitleView(ctx, title)
        // A current value not in values gives index -1, which leaves every item unchecked.
        builder.setSingleChoiceItems(labels, values.indexOf(current), DialogClickListener2(4, listener, values))
        builder.setNegativeButton(android.R.string.cancel, null)
        DialogFactory.showBuilder(builder)
    }

    // --- Activation card ---

    fun setState(state: ActivationState) {
        // Entering ActivatedState starts the 90 s step that moves the card on to CompletedState.
        val activated = state == ActivatedState && currentState != ActivatedState
        // activated is computed before currentState is overwritten; after that, the comparison
        // would always match. Setting ActivatedState again while already in it starts no second
        // check.
        currentState = state
        updateInfoCard()
        // ActivationCheckTask runs in lifecycleScope, so it outlives the view but not the
        // fragment.
        if (activated) lifecycleScope.launch { ActivationCheckTask(this@SettingsFragment).run() }
    }

    /** The state the activation rules give for what is known now. */
    fun buildState(): ActivationState = ActivationFlow.resolveState(
        currentState,
        isAttached(),
        DeviceHelper.getExpiryStatus(deviceInfo?.subscriptionEndDate) == DeviceHelper.ExpiryStatus.ACTIVE,
        checked,
        internetAvailable,
        hasDeviceSerial(),
        if (lastError != null) autoStartFlag else null,
    )

    fun createOptions(): ActivationMainRowModel =
        ActivationFlow.buildStatusScreen(currentState, ActivationUiContext(readStoredMode(), checked, internetAvailable))

    fun updateInfoCard() {
        // Does nothing without a view, which also covers calls made after onDestroyView.
        if (!isAttached()) return
        val model = createOptions()
        cardTitle?.text = model.titleText
        cardComment?.text = model.commentText
        cardChip?.text = model.statusChipText ?: ""
        cardChip?.visibility = if (model.statusChipText == null) View.GONE else View.VISIBLE
        // A progress text, when present, replaces the button's normal text.
        cardButton?.text = model.buttonProgressText ?: model.buttonText
        cardButton?.isEnabled = model.isButtonEnabled
        // The button's visibility depends only on buttonText, so an empty buttonText hides it even
        // when a progress text is set.
        cardButton?.visibility = if (model.buttonText.isEmpty()) View.GONE else View.VISIBLE
    }

    /** FIND_MODULE: starts the service and searches for the module over the stored source. */
    fun onStateChanged() {
        // Any previous search is cancelled first, so only one discovery job runs at a time.
        discoveryJob?.cancel()
        checked = false
        bluetoothDone = false
        val mode = readStoredMode()
        if (mode == ConnectionType.USB) {
            // USB waits in UsbWaitJob with no change of card state and no service start here;
            // dialogHost holds the same job.
            discoveryJob = lifecycleScope.launch { UsbWaitJob(this@SettingsFragment)(this) }
            dialogHost = discoveryJob
            return
        }
        val step = if (mode == ConnectionType.BLUETOOTH) ActivationState.BtDiscovery else ActivationState.WifiDiscovery
        // The card enters the search step with the current time as its start.
        setState(ConnectingModule(step, System.currentTimeMillis()))
        discoveryDone = true
        DeviceHelper.startMainService(requireContext().applicationContext)
        if (mode != ConnectionType.BLUETOOTH) {
            // Every source other than Bluetooth is searched through the Wi-Fi broadcast receiver.
            lifecycleScope.launch { ReceiverRegisterAction(requireContext(), this@SettingsFragment).run() }
        } else if (SetupHelper.bluetoothPermissions().all { ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED }) {
            // Any earlier scan is stopped before a new controller is made, so at most one BLE
            // search is held.
            stopBleSearch()
            val ble = BluetoothController(requireContext(), ScanCallbackAdapter(this, 1), Handler(Looper.getMainLooper())).also { bleSearch = it }
            // Without every Bluetooth permission no scan starts, but the poll below still runs.
            lifecycleScope.launch { with(ResetListJob(ble)) { invoke() } }
        }
        discoveryJob = lifecycleScope.launch { DiscoveryPollTask(this@SettingsFragment).run(this) }
    }

    /** Every 5 s of the search: a module that reported moves the card on, else the text rotates. */
    fun refreshDiscovery() {
        val found = bluetoothResult
        // A result is stored only once the scan has finished and the address passes
        // DeviceHelper.isValidAddress; it is saved and shown in upper case.
        if (bluetoothDone && found != null && DeviceHelper.isValidAddress(found)) {
            DeviceHelper.putPrefString(requireContext(), KEY_MODULE_MAC, found.uppercase())
            updateRow(KEY_MODULE_MAC, found.uppercase())
            bluetoothDone = false
            stopBleSearch()
        }
        // Once a module has reported and a serial is known, the receiver is dropped and the card
        // is recomputed; until then only the card text is refreshed.
        if (checked && hasDeviceSerial()) {
            lifecycleScope.launch { ReceiverUnregisterAction(requireContext(), this@SettingsFragment).run() }
            setState(buildState())
        } else {
            updateInfoCard()
        }
    }

    /** CANCEL: stops the search. */
    fun stopSession() {
        discoveryJob?.cancel()
        discoveryJob = null
        discoveryDone = false
        lifecycleScope.launch { ReceiverUnregisterAction(requireContext(), this@SettingsFragment).run() }
        stopBleSearch()
        // Back to IdleState, and setState redraws the card.
        setState(IdleState)
    }

    private fun stopBleSearch() {
        val ble = bleSearch ?: return
        // The field is cleared before stopping, so a second call finds nothing to stop.
        bleSearch = null
        lifecycleScope.launch { with(StopQuietlyJob(ble)) { invoke() } }
    }

    /** RETRY_REGISTRATION_CHECK: asks the server again whether the module is registered. */
    fun retryConnection(force: Boolean) {
        // Marks a check as running; onFetchStarted's periodic check skips while it is set.
        hasChanges = true
        lifecycleScope.launch { RegistrationCheckJob(this@SettingsFragment, force)(this) }
    }

    /** While the QR dialog is open, the registration is checked every 10 s. */
    fun onFetchStarted() {
        lifecycleScope.launch {
            // Reads dialog2 without an initialization check, so it must run after buildQrDialog.
            // The loop ends at the first wake after the dialog closes.
            while (isActive && dialog2.isShowing) {
                delay(10_000L)
                // The first check comes 10 s after opening, and only in LoadPhase with no other
                // check running.
                if (dialog2.isShowing && currentState == LoadPhase && !hasChanges) {
                    hasChanges = true
                    RegistrationCheckJob(this@SettingsFragment, false)(this)
                }
            }
        }
    }

    /** Fetches a new QR code (the old one expired). */
    fun submitProfile() {
        refreshJob?.cancel()
        // Cancelling the previous fetch leaves one FetchTask running.
        refreshJob = lifecycleScope.launch { FetchTask(this@SettingsFragment).run() }
    }

    fun setFetchState(state: FetchState) {
        // The when lists every FetchState, so each state has its own line of text.
        fetchView?.text = when (state) {
            FetchState.NO_INTERNET -> "Нет интернета"
            FetchState.CHECKING_INTERNET -> "Проверяем интернет..."
            FetchState.FETCHING -> "Получаем QR-код..."
        }
    }

    /** A plain status line in the QR dialog. */
    fun updateState(text: String) {
        fetchView?.text = text
    }

    fun updateStageLabels() {
        val left = count
        // With 45 left the line reads "Код действителен ещё 45 с"; null or 0 clears it.
        stageView?.text = if (left != null && left > 0) "Код действителен ещё $left с" else ""
    }

    /** Shows the registration QR and counts its lifetime down. */
    fun showQrCode(info: PairingInfo) {
        // The code holds serial and one-time code joined by a colon.
        val text = info.serial + ":" + info.otp
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512)
        val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.RGB_565)
        // Every module of the 512 × 512 matrix is set one pixel at a time: black for set, white
        // for clear.
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            bitmap.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
        }
        iconView.setImageBitmap(bitmap)
        caption = "Отсканируйте код в Web приложении или Telegram"
        captionView?.text = caption
        fetchView?.text = ""
        notReady = false
        // The dialog switches to the waiting state with the fetch line cleared.
        paused = true
        // ttlDays carries the server's lifetime of the code in seconds.
        count = info.ttlDays
        updateStageLabels()
        refreshTimer.cancel()
        // A new Timer, because the cancelled one cannot schedule; CountdownTask first runs after 1
        // s, then every second.
        refreshTimer = Timer()
        refreshTimer.schedule(CountdownTask(this), 1000L, 1000L)
    }

    /** Asks the server for a registration code for [serial]; its lifetime goes into ttlDays. */
    suspend fun registerStart(serial: String): PairingInfo {
        val response = coroutineScope { with(RegisterStartJob(serial)) { invoke() } }
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            // The error body is read on IO; if reading it fails, the HTTP status message is used
            // instead.
            val error = withContext(Dispatchers.IO) { runCatching { response.errorBody()?.string() }.getOrNull() }
            // E.g. "HTTP 404 Not Found" when there is no error body.
            throw IOException("HTTP " + response.code() + " " + (error ?: response.message()))
        }
        // The server's lifetime in seconds is passed on, and showQrCode counts it down.
        return ActivationFlow.createRegistration(body.expiresInSeconds, serial, body.otp)
    }

    /** Asks the server whether [deviceSerial] is registered, as the result RegistrationCheckJob maps. */
    suspend fun checkRegistration(force: Boolean): RegistrationResult {
        // The internet state is checked again first; an unknown state ends the check as still
        // pending.
        val state = MainService.instanceLock.forceRefreshInternetState("registration")
        if (state == InternetState.UNKNOWN || state == InternetState.INITIAL) return StatsState
        if (state == InternetState.NONE || state == InternetState.UNREACHABLE) return ProgressState
        // No serial in the config or in deviceSerial ends the check with a message instead of a
        // request.
        val serial = deviceInfo?.serialNumber ?: deviceSerial ?: return DebugLog("Нет серийного номера модуля")
        return try {
            val request = org.velneno.hwgps.model.DeviceHttpRequest(
                "", serial, deviceInfo?.fwVersion?.code, null, deviceInfo?.reboots,
                deviceInfo?.subscriptionEndDate, deviceInfo?.mgaDate, listOf("subscription")
            )
            val response = coroutineScope { with(CheckUpdateLambda(request)) { invoke() } }
            val body = response.body()
            when {
                // A failed call and a serial not yet registered both give HttpErrorResult; for the
                // second, the code is the successful one, e.g. 200.
                !response.isSuccessful || body == null -> HttpErrorResult(response.code())
                body.registered != true -> HttpErrorResult(response.code())
                body.subscription != null -> UploadResult(body.subscription)
                else -> DeltaTableEntry
            }
        } catch (e: Exception) {
            // Any exception from the request becomes a message result instead of escaping to
            // RegistrationCheckJob.
            DebugLog(e.message ?: e.toString())
        }
    }

    /** Closes the QR dialog once the registration went through. */
    fun finishRegistrationDialog() {
        refreshTimer.cancel()
        count = null
        paused = false
        // The dialog is dismissed only if it was built and is showing.
        if (::dialog2.isInitialized && dialog2.isShowing) dialog2.dismiss()
    }

    // --- Updates, pairing and the other actions ---

    fun buildUpdateStatus(): UpdateButtonState {
        val target = FirmwareUpdater.getTargetFirmware()
        val installed = deviceInfo?.fwVersion?.code
        // Newer means a larger code: target 120 with 118 installed is available; with no config or
        // no target, nothing is.
        val available = target != null && installed != null && target.code > installed
        // Only INSTALL or CHECK come out of here.
        val phase = if (available) UpdatePhase.INSTALL else UpdatePhase.CHECK
        // Updates are enabled only when module data is known.
        return UpdateButtonState(deviceInfo != null, available, phase)
    }

    /** The update row: the firmware the server offers, if newer. */
    fun bindUpdatesCard() {
        val status = buildUpdateStatus()
        // The row names the target version only when it is newer than the installed one.
        updateView?.text = if (status.updateAvailable) "Доступна прошивка " + FirmwareUpdater.getTargetFirmware()?.version
        else "Обновлений нет"
    }

    /** The update manager's check (app and firmware), then the server's offer of a file for the module. */
    fun checkForUpdate() {
        FirmwareUpdater.startUpdate(requireContext(), deviceInfo, app.tracking.UpdateSource.MANUAL)
        // The server check for a module file runs on the IO dispatcher, outside the main thread.
        lifecycleScope.launch(Dispatchers.IO) { FirmwareUpdateCheck(this@SettingsFragment).check() }
    }

    fun startLoading(force: Boolean) {
        GpsActionRunner(this, 8)()
    }

    suspend fun firmwareDownloadLambda() = coroutineScope { FirmwareDownloadLambda(this@SettingsFragment)(this) }

    /** Hands the module data to the update manager; [force] checks at once. */
    fun pushDeviceInfo(force: Boolean) {
        FirmwareUpdater.onDeviceInfoReceived(deviceInfo)
        // Without force, the update manager just holds the data.
        if (force) checkForUpdate()
    }

    /** The update dialog: the firmware offered, the app update to install, the check and the release notes. */
    fun showUpdateDialog() {
        val status = buildUpdateStatus()
        // An app offer exists only when the update manager's app check resulted in
        // UpdateAvailable.
        val appOffer = FirmwareUpdater.getState().appCheck as? UpdateAvailable
        val builder = DialogFactory.createTitleView(requireContext(), "Обновление")
        builder.setMessage(listOfNotNull(if (status.updateAvailable) "Доступна прошивка " + FirmwareUpdater.getTargetFirmware()?.version else "Обновлений нет",
            appOffer?.let { "Доступна версия приложения " + it.available.version }).joinToString("\n"))
        // The positive button installs the app update if one is offered; otherwise it starts
        // GpsActionRunner case 7.
        if (appOffer != null) builder.setPositiveButton("Установить") { _, _ -> SetupButtonListener(this, 6).onClick(null) }
        else builder.setPositiveButton("Проверить") { _, _ -> GpsActionRunner(this, 7)() }
        // The neutral button opens the release notes through DialogClickListener kind 2.
        builder.setNeutralButton("Что нового", DialogClickListener(this, 2))
        builder.setNegativeButton(android.R.string.cancel, null)
        DialogFactory.showBuilder(builder)
    }

    /** The HW Fusion phone pairing: a QR of the pair key, waiting until the phone connects. */
    fun showPairingDialog() {
        val ctx = requireContext()
        // The pair key is made once and saved, so later dialogs show the same QR.
        val key = PairKeyManager.loadPairKey(ctx) ?: java.util.UUID.randomUUID().toString().also { PairKeyManager.savePairKey(ctx, it) }
        val matrix = QRCodeWriter().encode(key, BarcodeFormat.QR_CODE, 400, 400)
        val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.RGB_565)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            bitmap.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
        }
        val content = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        content.addView(ImageView(ctx).apply { setImageBitmap(bitmap) }, LinearLayout.LayoutParams(dp(240), dp(240)))
        val message = TextView(ctx).apply { gravity = Gravity.CENTER }
        content.addView(message)
        val created = AlertDialog.Builder(ctx).setView(content).setPositiveButton("Готово", null).create()
        // The show and dismiss listeners share this one holder, so a job stored in it by one is
        // seen by the other.
        val jobRef = kotlin.jvm.internal.Ref.ObjectRef<Job?>()
        created.setOnShowListener(DialogShowListener(created, resources.displayMetrics, jobRef, this, System.currentTimeMillis(), key, message, ctx))
        created.setOnDismissListener(DismissListener(jobRef, this, created, 0))
        // Kept in the dialog field, so other code can reach the open pairing dialog.
        dialog = created
        created.show()
    }

    /** Sends the GET of the device status and shows the answer. */
    suspend fun fetchDeviceStatus(client: OkHttpClient, request: Request) {
        val text = withContext(Dispatchers.IO) {
            try {
                // Any error, including a failed connection, becomes the dialog text instead of an
                // exception.
                executeHttpCall(client, request).use { "HTTP " + it.code + "\n" + (it.body?.string() ?: "") }
            } catch (e: Exception) {
                e.toString()
            }
        }
        // The answer arrives after IO, by which time the page may be gone; no dialog is shown
        // then.
        if (!isAdded) return
        val builder = DialogFactory.createTitleView(requireContext(), "Статус на сервере")
        builder.setMessage(text)
        builder.setPositiveButton(android.R.string.ok, null)
        DialogFactory.showBuilder(builder)
    }

    /** Restarts the service (ACTION_RESTART) over the stored source, or starts it when it is not bound. */
    fun restartSession() {
        val service = (activity as? MainActivity)?.service
        // The restart runs in the service's own scope, so leaving the page does not cancel it.
        if (service != null) service.scope.launch { ServiceRestartTask2(service, MainService.ACTION_RESTART)() }
        else DeviceHelper.startMainService(requireContext().applicationContext)
    }

    /** A long press on a row without its own action copies the status line. */
    fun handleLongPress(view: View?) {
        // Without a status view, nothing is copied.
        val text = statusView ?: return
        CopyTextOnLongClick(text, this).onLongClick(view)
    }

    /** Dialog actions above 7 refresh the page. */
    fun handleDefaultAction() {
        refreshSettings()
    }

    /** Release notes from the given build on, in a dialog. */
    fun showPage(productCode: String, fromBuild: Int) {
        val ctx = requireContext()
        val text = TextView(ctx).apply { setPadding(dp(24), dp(8), dp(24), dp(8)); this.text = "..." }
        // The dialog shows "..." until ReleaseNotesLoader replaces the text.
        val shown = AlertDialog.Builder(ctx).setView(ScrollView(ctx).apply { addView(text) })
            .setPositiveButton(android.R.string.ok, null).show()
        lifecycleScope.launch { ReleaseNotesLoader(productCode, fromBuild, this@SettingsFragment, shown, text).load() }
    }

    /** The app's own build number: release notes are shown from it on. */
    fun getPageArgument(): Int = FirmwareUpdater.getVersionCode(requireContext()) ?: 0

    /** Opens the auto-start choice: the mode is read back when the page resumes. */
    fun updateMode(unused: Any?) {
        // The switches are re-read from their stored flags, so an auto-start change made elsewhere
        // shows when this runs.
        refreshSwitches()
    }

    /** Registers the module serial on the tracking server. */
    fun registerPendingButton() {
        registerOnTrackingServer(false)
    }

    /**
     * Uses the same two encoded keys as the switch helper in RegistrationTasks, so
     * setSwitchChecked from there reaches the switches built here.
     */
    private fun trackingKey(withSuffix: Boolean): String =
        StringDecoder.decode(if (withSuffix) -8855064126401559491L else -8855064203710970819L)

    /** Checks the module serial (with the second tracker's suffix) on the tracking server, registering it if needed. */
    private fun registerOnTrackingServer(withSuffix: Boolean) {
        // The check runs in lifecycleScope with the container, and its UI steps are the
        // RegistrationTasks classes.
        lifecycleScope.launch { ResolveAddressJob(this@SettingsFragment, withSuffix, container)(this) }
    }

    /** Offers to install the downloaded app update. */
    fun showInstallPrompt(unused: Any?) {
        val builder = DialogFactory.createTitleView(requireContext(), "Обновление приложения")
        builder.setMessage("Установить загруженное обновление?")
        // Confirming goes to startLoading, which runs GpsActionRunner case 8.
        builder.setPositiveButton(android.R.string.ok) { _, _ -> startLoading(true) }
        builder.setNegativeButton(android.R.string.cancel, null)
        DialogFactory.showBuilder(builder)
    }

    /** Shares a file of the cache folder (the downloaded APK). */
    fun shareCacheFile(context: Context, name: String) {
        // The file comes from the activity's cache folder by name.
        val file = File(requireActivity().cacheDir, name)
        // The authority is the package name plus ".files", which must match a FileProvider
        // declared for that path; otherwise getUriForFile throws.
        val uri = androidx.core.content.FileProvider.getUriForFile(context, context.packageName + ".files", file)
        // The APK type with read permission lets the installer open the shared file.
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }
}
