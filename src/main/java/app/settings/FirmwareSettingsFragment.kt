/*
 * Shows a device's firmware and settings as a preference screen, copies the device state held by
 * the activity-wide GnssViewModel into those preferences, and moves firmware from a download into
 * an OTA transfer. onCreatePreferences builds the DFU popup and attaches the listener objects.
 * onViewCreated restores the button state that onSaveInstanceState stored, applies the current
 * state, and then follows the flow and the live data. Each state goes through updateUiState, which
 * either shows or hides sections through updateSectionState or writes configuration values into
 * the preferences. resumeDownload writes the firmware to a fixed file in the cache dir, and
 * dispatch reads that file back to send it to the device.
 */
package app.settings

import android.app.Dialog
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import app.device.model.BluetoothCommand
import app.device.model.BtStateChanged
import app.device.model.CacheCleared
import app.device.model.CacheEvent
import app.device.model.CommandType
import app.device.model.CommandType2
import app.device.model.DeviceConfigChanged
import app.device.model.DeviceConfiguration
import app.device.model.LabelEvent
import app.device.model.MessageEvent
import app.device.model.SyncStateChanged
import app.device.model.TextFlagEvent
import app.gnss.GnssViewModel
import app.debuglog.CallbackDispatcher
import app.network.ApiProvider
import app.receiver.SystemEventReceiver
import app.service.ServiceEvent
import app.setup.DeviceHelper
import app.status.StatusUtils
import app.strings.StringDecoder
import java.io.File
import java.io.IOException
import java.util.Timer
import kotlinx.coroutines.launch
import org.velneno.hwgps.R
import org.velneno.hwgps.fragments.button.CustomButtonPreference
import kotlin.NoWhenBranchMatchedException
import kotlin.io.copyTo
import kotlin.io.use

class FirmwareSettingsFragment : PreferenceFragmentCompat() {

    lateinit var wifiManager: WifiManager
    var ssid: String? = null
    var wifiEnabled: Boolean = false

    var selectedPort: String? = null

    /**
     * Built once in onCreatePreferences; statusText and statusImage point into its content view,
     * so they are only valid after that method has run.
     */
    lateinit var dialog: Dialog

    var timer: Timer? = null
    lateinit var statusText: TextView
    var statusImage: ImageView? = null

    /** The DFU code the popup shows (CallbackDispatcher 3 rebuilds the QR code when it changes). */
    var urlKey: String? = null

    // Button state kept across configuration changes
    var selectedFirmware: DeviceSettings? = null

    /**
     * Taken from the notify flag of the restored DeviceSettings, and written back as the last
     * field of the snapshot updateSectionState builds, so it survives recreation.
     */
    var autoUpdate = false

    /**
     * The most recent configuration from a DeviceConfigChanged event; it stays null until one
     * arrives.
     */
    var lastFirmwareInfo: DeviceConfiguration? = null

    private val prefKey = StringDecoder.decode(-8854973609965796291L)

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Casting a null result to WifiManager throws, so this requires the fragment to be
        // attached to a context.
        wifiManager = context?.getSystemService(WifiManager::class.java) as WifiManager
        setPreferencesFromResource(R.xml.firmware_preferences, rootKey)
        dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.popup_dfu_dialog)
        // findViewById on the dialog only finds these views after setContentView above has run, so
        // these lookups must stay after it.
        statusText = dialog.findViewById(R.id.status_text)
        statusText.text = resources.getString(R.string.connect_notification)
        statusImage = dialog.findViewById(R.id.status_image)
        val msgTextView = dialog.findViewById<TextView>(R.id.noteText)
        val howtoConnectS = getString(R.string.dfu_connect_popup)
        // The two-argument fromHtml with a mode flag exists from API 24; older systems only have
        // the one-argument form.
        msgTextView.text = if (Build.VERSION.SDK_INT >= 24) {
            Html.fromHtml(howtoConnectS, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(howtoConnectS)
        }
        // The window is sized each time the dialog shows, to the full width and the height of its
        // content.
        dialog.setOnShowListener { dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) }

        val editTextPreference = findPreference<EditTextPreference>(StringDecoder.decode(-8854974490434091971L))
        editTextPreference?.onPreferenceChangeListener = PreferenceChangeHandler(this,7)

        findPreference<CustomButtonPreference>(StringDecoder.decode(-8854974550563634115L))
            ?.onPreferenceChangeListener = PreferenceChangeHandler(this,0)

        val linkedButton = findPreference<CustomButtonPreference>(StringDecoder.decode(-8854974602103241667L))
        val secondLinkedButton = findPreference<CustomButtonPreference>(StringDecoder.decode(-8854974679412652995L))
        // Both buttons get the same text preference, which may be null, and the numbers 0 and 1
        // tell the two listeners apart.
        linkedButton?.onPreferenceChangeListener = ClickListener2(this,editTextPreference,0)
        secondLinkedButton?.onPreferenceChangeListener = ClickListener2(this,editTextPreference,1)

        // Restore the stored value into the text preference
        val ctx = requireContext()
        val savedPrefValue = DeviceHelper.getPrefString(ctx, StringDecoder.decode(-8854974834031475651L), StringDecoder.decode(-8854974915635854275L))
        // A stored non-empty value goes into the text preference and turns off both buttons that
        // setDownloadEnabled handles; a null or empty value leaves them as the XML resource
        // defines them.
        if (savedPrefValue != null && savedPrefValue.isNotEmpty()) {
            editTextPreference?.text = savedPrefValue
            setDownloadEnabled(false)
        }

        // Every PreferenceChangeHandler gets this fragment and its own number from 0 to 13, and
        // that number is all that tells the instances apart. Numbers 6 and 8 to 12 are attached as
        // click listeners; the others are attached as change listeners.
        findPreference<ListPreference>(StringDecoder.decode(-8854974919930821571L))?.onPreferenceChangeListener = PreferenceChangeHandler(this,1)
        findPreference<EditTextPreference>(StringDecoder.decode(-8854975005830167491L))?.onPreferenceChangeListener = PreferenceChangeHandler(this,2)
        findPreference<EditTextPreference>(StringDecoder.decode(-8854975096024480707L))?.onPreferenceChangeListener = PreferenceChangeHandler(this,3)
        findPreference<EditTextPreference>(StringDecoder.decode(-8854975186218793923L))?.onPreferenceChangeListener = PreferenceChangeHandler(this,4)
        findPreference<EditTextPreference>(StringDecoder.decode(-8854975285003041731L))?.onPreferenceChangeListener = PreferenceChangeHandler(this,5)
        findPreference<Preference>(StringDecoder.decode(-8854975358017485763L))?.onPreferenceClickListener = PreferenceChangeHandler(this,6)
        findPreference<Preference>(StringDecoder.decode(-8854975534111144899L))?.onPreferenceClickListener = PreferenceChangeHandler(this,8)
        findPreference<Preference>(StringDecoder.decode(-8854975714499771331L))?.onPreferenceClickListener = PreferenceChangeHandler(this,9)
        findPreference<Preference>(StringDecoder.decode(-8854975894888397763L))?.onPreferenceClickListener = PreferenceChangeHandler(this,10)
        findPreference<Preference>(StringDecoder.decode(-8854976070982056899L))?.onPreferenceClickListener = PreferenceChangeHandler(this,11)
        findPreference<Preference>(StringDecoder.decode(-8854976259960617923L))?.onPreferenceClickListener = PreferenceChangeHandler(this,12)
        findPreference<CustomButtonPreference>(StringDecoder.decode(-8854976453234146243L))?.let {
            // The listener receives the same preference it listens on; 0 here and 1 below tell the
            // two instances apart.
            it.onPreferenceChangeListener = ButtonPreferenceListener(this,it,0)
        }
        findPreference<Preference>(StringDecoder.decode(-8854976539133492163L))?.onPreferenceChangeListener  = PreferenceChangeHandler(this,13)
        // This key is the same literal that dispatch uses for the button it releases after the OTA
        // transfer.
        findPreference<CustomButtonPreference>(StringDecoder.decode(-8854976625032838083L))?.let {
            it.onPreferenceChangeListener = ButtonPreferenceListener(this,it,1)
        }
        findPreference<CustomButtonPreference>(StringDecoder.decode(-8854976667982511043L))

        // Drop preferences whose key marks them as experimental
        val screen = preferenceScreen
        StatusUtils.removeDebugOnlyPreferences(screen)
        // Top-level preferences with the experimentalOnly_ prefix are collected first and removed
        // after the loop. Removing them while indexing up to preferenceCount would shift the later
        // indices and skip children. Nested groups are only passed to removeDebugOnlyPreferences,
        // so the prefix is checked on top-level keys only, and a prefixed group is removed along
        // with its children.
        val experimental = ArrayList<Preference>()
        for (i in 0 until screen.preferenceCount) {
            val child = screen.getPreference(i)
            val key = child.key
            if (key != null && key.startsWith("experimentalOnly_")) {
                experimental.add(child)
            } else if (child is PreferenceGroup) {
                StatusUtils.removeDebugOnlyPreferences(child)
            }
        }
        for (child in experimental) {
            screen.removePreference(child)
        }
    }

    @Suppress("DEPRECATION")
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores selectedFirmware as a Parcelable; it is null unless updateSectionState built a
        // snapshot or an earlier state was restored.
        outState.putParcelable(StringDecoder.decode(-8854980061006674883L), selectedFirmware)
    }

    @Suppress("DEPRECATION")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A restored DeviceSettings puts its name, value and enabled flag back on the button and
        // its notify flag into autoUpdate; with no saved state nothing here changes.
        selectedFirmware = savedInstanceState?.getParcelable(StringDecoder.decode(-8854973717339978691L))
        selectedFirmware?.let { s ->
            findPreference<CustomButtonPreference>(StringDecoder.decode(-8854973794649390019L))?.let {
                it.setValues(s.name, s.value)
                it.isEnabled = s.enabled
            }
            autoUpdate = s.notify
        }

        // The current value is applied at once so the screen reflects the device before the next
        // emission; the flow keeps updating it afterwards, the fixes drive the DFU popup.
        updateUiState(viewModel.sourceFlowView.value)
        // The observer and both coroutines below are bound to viewLifecycleOwner, so they stop
        // when the view is destroyed, even if the fragment itself lives on.
        viewModel.liveDataView.observe(viewLifecycleOwner, FunctionObserver(CallbackDispatcher(this, 3)))

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.sourceFlowView.collect { updateUiState(it) }
        }
        viewLifecycleOwner.lifecycleScope.launch(block = DestroyWaiter(this))
    }

    /**
     * Fetches the firmware at url through the API from ApiProvider and streams the body into a
     * fixed file in the cache dir, the same file dispatch reads. Any old file is deleted before
     * the response is checked, so after a failed request no file exists and dispatch only clears
     * the busy state. A non-success HTTP code throws IOException with the code appended; a
     * successful response with a null body also leaves no file. Because this is a suspend
     * function, it has to be called from a coroutine while the fragment is attached.
     */
    suspend fun resumeDownload(url: String) {
        val api = ApiProvider.getApi()
        // Call the endpoint
        val response = api.getFirmware(url)
        // Save the file to the cache dir
        val file = File(requireActivity().cacheDir, StringDecoder.decode(-8854977058824534979L))
        if (file.exists()) {
            file.delete()
        }
        if (response.isSuccessful) {
            response.body()?.byteStream()?.use { inputStream ->
                file.outputStream().use { output ->
                    inputStream.copyTo(output)
                }
            }
        } else {
            throw IOException(StringDecoder.decode(-8854977114659109827L) + response.code())
        }
    }

    /**
     * Scoped to the host activity, so other fragments of that activity share this instance and its
     * state.
     */
    val viewModel: GnssViewModel by activityViewModels()

    val onDownloadClick = SystemEventReceiver(this,1)
    val bluetoothListener = ScanCallbackAdapter(this, 0)

    /**
     * Turns both buttons on or off together; a button missing from the screen is skipped.
     */
    fun setDownloadEnabled(enabled: Boolean) {
        val firstButton = findPreference<CustomButtonPreference>(StringDecoder.decode(-8854976912795646915L))
        val secondButton = findPreference<CustomButtonPreference>(StringDecoder.decode(-8854976990105058243L))
        secondButton?.isEnabled = enabled
        firstButton?.isEnabled = enabled
    }

    fun sendUbxMessage(message: ByteArray, sendCommand: CommandType2, doneCommand: CommandType2) {
        // This is the fragment's lifecycleScope, not the view's, so the send outlives the view but
        // not the fragment. The view model receives doneCommand before sendCommand.
        lifecycleScope.launch {
            viewModel.sendUbxMessageSuspend(
                message,
                doneCommand,
                sendCommand,
                1000
            )
        }
    }

    fun sendUbxCommand(command: CommandType) {
        val message = ByteArray(1)
        // The command travels as one byte holding its ordinal, so reordering the CommandType
        // constants changes what is sent.
        message[0] = command.ordinal.toByte()
        sendUbxMessage(message, CommandType2.UBX_COMMAND_REQUEST, CommandType2.UBX_COMMAND_DONE)
    }

    /** The screen is its own firmware view model (ProbeCoroutine 0 dispatches to it). */
    fun firmwareViewModel(): FirmwareSettingsFragment = this

    /**
     * ServiceEvent 0: the firmware resumeDownload saved goes to the module over OTA; the update
     * button stays busy until the module answers.
     */
    fun dispatch(event: ServiceEvent) {
        if (event.kind != 0) return
        val button = findPreference<CustomButtonPreference>(StringDecoder.decode(-8854976625032838083L))
        val file = File(requireActivity().cacheDir, StringDecoder.decode(-8854977058824534979L))
        // When no downloaded file exists, the button only leaves its busy state and nothing is
        // sent.
        if (!file.exists()) {
            button?.setBusy(false)
            return
        }
        // The whole file is read into memory and sent with OTA_REQUEST and OTA_DONE. The result
        // callback posts its button changes to the UI thread and skips them if the activity is
        // gone. On success the button stays disabled; on failure it is enabled again.
        viewModel.emitSignal(BluetoothCommand(file.readBytes(), CommandType2.OTA_REQUEST, CommandType2.OTA_DONE, true) { ok ->
            activity?.runOnUiThread {
                button?.setBusy(false)
                button?.setEnabled(!ok)
            }
        })
    }

    // --- UI state management ---
    fun updateUiState(State: CacheEvent) {
        when (State) {
            is BtStateChanged -> {
                // Ordinal 0 changes nothing, 1 shows the sections without the paired button, 2
                // shows them with it, 3 hides them, and any other ordinal throws.
                when (State.btState.ordinal) {
                    0 -> Unit
                    1 -> updateSectionState(true,false)
                    2 -> updateSectionState(true,true)
                    3 -> updateSectionState(false,false)
                    else -> throw NoWhenBranchMatchedException()
                }
            }

            is DeviceConfigChanged -> {
                // The configuration is kept in lastFirmwareInfo and each value is copied into its
                // preference as text; numbers go through toString, and a null firmware version
                // sets that text to null.
                val state = State.config
                lastFirmwareInfo = state
                Log.d(StringDecoder.decode(-8854977866278386627L),StringDecoder.decode(-8854977913523026883L) + state.measurementRate + StringDecoder.decode(-8854978063846882243L) + state.measurementRate)
                findPreference<ListPreference>(StringDecoder.decode(-8854978162631130051L))?.value = state.measurementRate.toString()
                findPreference<EditTextPreference>(StringDecoder.decode(-8854978248530475971L))?.text = state.serialNumber
                findPreference<EditTextPreference>(StringDecoder.decode(-8854978321544920003L))?.text = state.fwVersion?.version
                findPreference<EditTextPreference>(StringDecoder.decode(-8854978407444265923L))?.text = state.mgaDate
                findPreference<EditTextPreference>(StringDecoder.decode(-8854978458983873475L))?.text = state.subscriptionEndDate
                findPreference<ListPreference>(StringDecoder.decode(-8854978549178186691L))?.value = StringDecoder.decode(-8854978635077532611L)
                findPreference<EditTextPreference>(StringDecoder.decode(-8854978643667467203L))?.text = state.maxAltitudeThreshold.toString()
                findPreference<EditTextPreference>(StringDecoder.decode(-8854978733861780419L))?.text = state.minAltitudeThreshold.toString()
                findPreference<EditTextPreference>(StringDecoder.decode(-8854978824056093635L))?.text = state.maxSpeedThreshold.toString()
                findPreference<EditTextPreference>(StringDecoder.decode(-8854978922840341443L))?.text = state.startupDelay.toString()

                // This button is enabled only when subscriptionEndDate equals one fixed string;
                // any other value, including null, disables it.
                findPreference<CustomButtonPreference>(StringDecoder.decode(-8854978995854785475L))?.isEnabled = state.subscriptionEndDate == StringDecoder.decode(-8854979081754131395L)
            }

            is LabelEvent -> Unit
            is SyncStateChanged -> Unit
            is TextFlagEvent -> Unit
            is MessageEvent -> Unit
            is CacheCleared -> updateSectionState(false,false)
            else -> Unit
        }
    }

    /**
     * Both primaryButton and pairedButton start disabled, and primaryButton stays that way.
     * connected decides whether the three categories are shown and connectedButton is enabled, or
     * the three categories are hidden and connectedButton is disabled; paired alone decides
     * pairedButton.
     */
    fun updateSectionState(connected: Boolean, paired: Boolean) {
        val primaryButton = findPreference<CustomButtonPreference>(StringDecoder.decode(-8854979128998771651L))
        val pairedButton = findPreference<CustomButtonPreference>(StringDecoder.decode(-8854979214898117571L))
        val connectedButton = findPreference<CustomButtonPreference>(StringDecoder.decode(-8854979257847790531L))

        primaryButton?.isEnabled = false
        pairedButton?.isEnabled  = false
        if (connected) {
            val firstSection = findPreference<PreferenceCategory>(StringDecoder.decode(-8854979309387398083L))
            firstSection?.isVisible = true
            val secondSection = findPreference<PreferenceCategory>(StringDecoder.decode(-8854979382401842115L))
            secondSection?.isVisible = true
            val thirdSection = findPreference<PreferenceCategory>(StringDecoder.decode(-8854979506955893699L))
            thirdSection?.isVisible = true
            connectedButton?.isEnabled = true
        } else {
            val firstSection = findPreference<PreferenceCategory>(StringDecoder.decode(-8854979601445174211L))
            firstSection?.isVisible = false
            val secondSection = findPreference<PreferenceCategory>(StringDecoder.decode(-8854979674459618243L))
            secondSection?.isVisible = false
            val thirdSection = findPreference<PreferenceCategory>(StringDecoder.decode(-8854979799013669827L))
            thirdSection?.isVisible = false
            connectedButton?.isEnabled = false
        }
        if (paired)
            pairedButton?.isEnabled = true
        else
            pairedButton?.isEnabled = false

        // Remember the button state so it can be restored after recreation
        if (pairedButton != null) {
            // Keeps a snapshot of pairedButton for onSaveInstanceState. A null deviceName falls
            // back to a fixed string, the fourth field is always false here, and autoUpdate goes
            // in as the last field.
            selectedFirmware = DeviceSettings(pairedButton.deviceName ?: StringDecoder.decode(-8855049085426088899L), pairedButton.value.toString(),pairedButton.enabledState,false, autoUpdate)
        }
    }
}
