/*
 * Each instance pairs a settings fragment with a slot number, and invoke runs the preference
 * callback for that slot. Every branch first casts the incoming value to the type its preference
 * produces, so a value of another type raises ClassCastException. The branch then stores the value
 * in shared preferences, sends it to the device as a one-line config write followed by a reread,
 * switches night or GNSS mode, or restarts overlays, logging and status views. Input-checking
 * branches return a Boolean (slot 6 returns whatever isValidHttpUrl gives), and the rest return
 * Unit. The only work moved off the caller's thread is the WIFI poll loop and the log upload.
 */
package app.settings

import android.widget.Toast
import app.connection.ConnectionType
import app.device.model.BluetoothCommand
import app.device.model.CommandType
import app.device.model.CommandType2
import app.diagnostics.FileLogger
import app.diagnostics.LogUploader
import app.diagnostics.UploadLambda
import app.hints.DialogFactory
import app.overlay.FloatingOverlay
import app.overlay.HudOverlay
import app.setup.DeviceHelper
import app.strings.StringDecoder
import app.tracking.FixClass
import app.tracking.SpoofDetector
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope
import app.log.ForestLogger
import app.log.Logger
import app.log.Tree
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Preference callbacks of [SettingsFragment]; [slot] selects which one runs.
 */
class SettingsActionHandler(
    val `$this`: SettingsFragment,
    val slot: Int,
) : Function1<Any?, Any?> {

    /**
     * One when expression picks the slot's branch and is the return value. Any slot outside 0..28,
     * including negative ones, falls to the final else branch, which expects a Boolean. For
     * example, slot 29 with true restarts the HUD overlay when its flag is set.
     */
    override fun invoke(p1: Any?): Any? = when (slot) {
        0 -> {
            val sectionTitles = SettingsFragment.SECTION_TITLES
            // This cast sits outside the try, so a non-String value escapes invoke as
            // ClassCastException instead of being swallowed below.
            val value = p1 as String
            try {
                // Store the choice, apply the matching mode, then rebuild the HUD overlay.
                DeviceHelper.putPrefString(
                    `$this`.requireContext(), StringDecoder.a(-8854646470896794563L), value
                )
                // The constants are AppCompatDelegate's night modes: 2 forces night, 1 forces day,
                // and -1 follows the system. Any other stored value, including an empty one, falls
                // to -1.
                AppCompatDelegate.setDefaultNightMode(
                    when (value) {
                        StringDecoder.a(-8854646535321304003L) -> 2
                        StringDecoder.a(-8854646556796140483L) -> 1
                        else -> -1
                    }
                )
                // The overlay is always hidden first and shown again only if the stored count
                // parses above zero. A null pref counts as 100, so the overlay comes back. A
                // non-numeric pref makes toInt throw, and the catch leaves the overlay hidden.
                HudOverlay.hide(`$this`.requireContext())
                if ((DeviceHelper.getPrefString(
                        `$this`.requireContext(),
                        StringDecoder.a(-8854646754364636099L),
                        StringDecoder.a(-8854646810199210947L)
                    )?.toInt() ?: 100) > 0
                ) HudOverlay.show(`$this`.requireContext())
            } catch (_: Throwable) { }
            Unit
        }
        1 -> {
            val sectionTitles = SettingsFragment.SECTION_TITLES
            val value = p1 as String
            try {
                // Only values inside the accepted range are written to the device.
                val idx = value.toInt()
                // Values outside the range return false and nothing is sent. For example, "61" is
                // rejected. Non-numeric or empty text makes toInt throw, and the catch below turns
                // that into false as well.
                if (idx !in 0..60) false else {
                    // The map has a single entry, so joinToString never uses its separator. The
                    // payload is just the UTF-8 bytes of "key: value", for example "key: 30" for
                    // input "30".
                    val bytes = mapOf(StringDecoder.a(-8854644692780334019L) to value).entries
                        .joinToString(StringDecoder.a(-8854644744319941571L)) { "${it.key}: ${it.value}" }
                        .toByteArray()
                    // The write is sent first with the request and done command pair. Only after
                    // that call returns is the same payload sent again with the reread command.
                    `$this`.uploadFirmware(
                        bytes, CommandType2.CONFIG_WRITE_REQUEST, CommandType2.CONFIG_WRITE_DONE
                    )
                    `$this`.uploadFirmware(
                        bytes, CommandType2.CONFIG_REREAD, CommandType2.CONFIG_REREAD
                    )
                    true
                }
            } catch (_: Exception) { false }
        }
        2 -> {
            val sectionTitles = SettingsFragment.SECTION_TITLES
            val value = p1 as String
            try {
                val idx = value.toInt()
                // Same write-then-reread path as slot 1 with a wider bound. "600" is sent, while
                // "601" or "-1" returns false without touching the device.
                if (idx !in 0..600) false else {
                    val bytes = mapOf(StringDecoder.a(-8854644860284058563L) to value).entries
                        .joinToString(StringDecoder.a(-8854644916118633411L)) { "${it.key}: ${it.value}" }
                        .toByteArray()
                    `$this`.uploadFirmware(
                        bytes, CommandType2.CONFIG_WRITE_REQUEST, CommandType2.CONFIG_WRITE_DONE
                    )
                    `$this`.uploadFirmware(
                        bytes, CommandType2.CONFIG_REREAD, CommandType2.CONFIG_REREAD
                    )
                    true
                }
            } catch (_: Exception) { false }
        }
        3 -> {
            run {
                val sectionTitles = SettingsFragment.SECTION_TITLES
                val value = p1 as Boolean
                // Store the file-logging toggle; on enable a new file logger is planted,
                // on disable the old one is uprooted and its log is handed to the uploader.
                DeviceHelper.putPrefBoolean(
                    `$this`.requireContext(), StringDecoder.a(-8854645491644251075L), value
                )
                // Both branches below hand work to LogUploader, so it gets the application context
                // first. The application context lives as long as the process, not the fragment.
                LogUploader.appContext = `$this`.requireContext().applicationContext
                if (value) {
                    val ctx = `$this`.requireContext().applicationContext
                    // Any existing fileLogger is uprooted before the new one replaces
                    // it. Enabling twice therefore does not keep the older instance.
                    LogUploader.fileLogger?.let { ForestLogger.uproot(it) }
                    // The new logger is built from the application context, so it does not keep
                    // the fragment or its activity alive.
                    val fileLogger = FileLogger(ctx)
                    LogUploader.fileLogger = fileLogger
                    val forest = ForestLogger
                    val tree: Tree = fileLogger
                    // Identity comparison: the new logger must not be the same object as ForestLogger,
                    // or an IllegalArgumentException is thrown before it is added.
                    if (tree === forest) {
                        throw IllegalArgumentException("Cannot plant Timber into itself.")
                    }
                    // The tree is added and the array copy rebuilt under one lock on the list. The
                    // array then includes the new logger as soon as the lock is released.
                    val trees = Logger.trees
                    synchronized(trees) {
                        trees.add(tree)
                        Logger.treeArray = trees.toTypedArray()
                    }
                    // This is logged after planting, so it is the first entry the new file logger
                    // can receive. The toast then confirms the switch to the user.
                    forest.e(StringDecoder.a(-8854532186112015299L))
                    LogUploader.showToast(ctx, StringDecoder.a(-8854532349320772547L))
                } else {
                    // When logging was already off, fileLogger is null and the block is skipped
                    // entirely, so nothing is logged or uploaded.
                    LogUploader.fileLogger?.let { l ->
                        ForestLogger.uproot(l)
                        ForestLogger.e(StringDecoder.a(-8854532516824497091L))
                        // The uproot above runs before the upload starts, and the upload coroutine
                        // gets this logger instance directly rather than reading the shared field.
                        // That field is cleared on the next line.
                        LogUploader.scope.launch(block = UploadLambda(l, null))
                    }
                    // This runs whether or not a logger existed, so disabling always leaves the
                    // field null.
                    LogUploader.fileLogger = null
                }
                Unit
            }
        }
        4 -> {
            val sectionTitles = SettingsFragment.SECTION_TITLES
            val value = p1 as String
            // Switch the receiver to the chosen GNSS mode; the last two modes also update the stored flag.
            when (value) {
                // A value matching none of the six strings changes neither the receiver nor the
                // flag. The four numbered modes leave the flag as it was.
                StringDecoder.a(-8854645745047321539L) -> `$this`.setGnssMode(
                    CommandType.UBX_CC_GNSS_MODE_0
                )
                StringDecoder.a(-8854645753637256131L) -> `$this`.setGnssMode(
                    CommandType.UBX_CC_GNSS_MODE_1
                )
                StringDecoder.a(-8854645762227190723L) -> `$this`.setGnssMode(
                    CommandType.UBX_CC_GNSS_MODE_2
                )
                StringDecoder.a(-8854645770817125315L) -> `$this`.setGnssMode(
                    CommandType.UBX_CC_GNSS_MODE_3
                )
                StringDecoder.a(-8854645779407059907L) -> {
                    `$this`.setGnssMode(CommandType.UBX_CC_GNSS_ALL)
                    DeviceHelper.putPrefBoolean(
                        `$this`.requireContext(), StringDecoder.a(-8854645882486275011L), false
                    )
                }
                StringDecoder.a(-8854645787996994499L) -> {
                    `$this`.setGnssMode(CommandType.UBX_CC_GNSS_ANTISPOOF)
                    DeviceHelper.putPrefBoolean(
                        `$this`.requireContext(), StringDecoder.a(-8854646045695032259L), true
                    )
                }
            }
            // Returning Unit means this callback never reports a rejection, whichever branch ran.
            Unit
        }
        5 -> {
            val sectionTitles = SettingsFragment.SECTION_TITLES
            val value = p1 as BluetoothCommand
            // The command object is passed unchanged to the view model's emitSignal. This handler
            // does no checking or storing of its own.
            `$this`.gnssViewModel().emitSignal(value)
            Unit
        }
        6 -> {
            val sectionTitles = SettingsFragment.SECTION_TITLES
            val value = p1 as String
            // The fragment's URL check decides the outcome, and nothing is stored here.
            `$this`.isValidHttpUrl(value)
        }
        7 -> {
            run {
                val value = p1 as Boolean
                // On enable, check the device firmware and warn when it does not qualify.
                if (value) {
                    // With no device info or no firmware version, code is null and is still passed
                    // to classifyFix.
                    val code = `$this`.deviceInfo?.fwVersion?.code
                    val klass = SpoofDetector.classifyFix(code)
                    // Three outcomes: SPOOFED logs the code and shows a long toast, any other
                    // class except OK opens a dialog, and OK shows nothing.
                    if (klass == FixClass.SPOOFED) {
                        ForestLogger.e(
                            StringDecoder.a(-8855126841514015683L),
                            code?.toString() ?: StringDecoder.a(-8855127099212053443L)
                        )
                        try {
                            Toast.makeText(
                                `$this`.requireContext(),
                                StringDecoder.a(-8855127116391922627L),
                                Toast.LENGTH_LONG
                            ).show()
                        } catch (_: Throwable) { }
                    } else if (klass != FixClass.OK) {
                        try {
                            val builder = DialogFactory.createTitleView(
                                `$this`.requireContext(), StringDecoder.a(-8855127459989306307L)
                            )
                            // The message is a fixed prefix plus the firmware version, or a
                            // fallback string when the version is unknown, ending in a period.
                            builder.setMessage(StringDecoder.a(-8855127550183619523L) + (
                                    `$this`.deviceInfo?.fwVersion?.version
                                        ?: StringDecoder.a(-8855127966795447235L)
                                    ) + ".")
                            // Only the first button gets a label and no listener is passed, so the
                            // dialog just informs the user.
                            builder.l(StringDecoder.a(-8855128014040087491L), null)
                            DialogFactory.showBuilder(builder)
                        } catch (_: Throwable) { }
                    }
                } else {
                    val sectionTitles = SettingsFragment.SECTION_TITLES
                }
                // This is set to the toggle value after any warning. The toast or dialog does not
                // stop the feature from being enabled.
                SpoofDetector.ready = value
                // The second argument picks one of two strings by the new state, so the log shows
                // which way the toggle went.
                ForestLogger.e(
                    StringDecoder.a(-8854710530334014403L),
                    StringDecoder.a(if (value) -8854710650593098691L else -8854710684952837059L)
                )
                Unit
            }
        }
        8 -> {
            val value = p1 as Boolean
            val sectionTitles = SettingsFragment.SECTION_TITLES
            // The toggle's value is only cast. Both directions trigger the same
            // refreshStatus(null) call.
            `$this`.refreshStatus(null)
            Unit
        }
        9 -> {
            val sectionTitles = SettingsFragment.SECTION_TITLES
            val value = p1 as Boolean
            DeviceHelper.putPrefBoolean(
                `$this`.requireContext(), StringDecoder.a(-8854647484509076419L), value
            )
            DeviceHelper.getPrefBoolean(
                `$this`.requireContext(), StringDecoder.a(-8854647639127899075L), false
            )
            Unit
        }
        10 -> {
            val sectionTitles = SettingsFragment.SECTION_TITLES
            val value = p1 as String
            try {
                // The && short-circuits, so an empty value never reaches toInt. It is stored and
                // clears the setting. For example, "" is stored, "5" is stored, "-1" returns false
                // and "x" throws and returns false.
                if (value.isNotEmpty() && value.toInt() < 0) false else {
                    DeviceHelper.putPrefString(
                        `$this`.requireContext(), StringDecoder.a(-8854647832401427395L), value
                    )
                    true
                }
            } catch (_: Exception) { false }
        }
        11 -> {
            val sectionTitles = SettingsFragment.SECTION_TITLES
            val value = p1 as String
            try {
                val idx = value.toInt()
                // Unlike the earlier device writes, negative values down to -200 are sent. For
                // example, "-200" and "5000" go out, while "-201" returns false.
                if (idx !in -200..5000) false else {
                    val bytes = mapOf(StringDecoder.a(-8854647965545413571L) to value).entries
                        .joinToString(StringDecoder.a(-8854648025674955715L)) { "${it.key}: ${it.value}" }
                        .toByteArray()
                    `$this`.uploadFirmware(
                        bytes, CommandType2.CONFIG_WRITE_REQUEST, CommandType2.CONFIG_WRITE_DONE
                    )
                    `$this`.uploadFirmware(
                        bytes, CommandType2.CONFIG_REREAD, CommandType2.CONFIG_REREAD
                    )
                    true
                }
            } catch (_: Exception) { false }
        }
        12 -> {
            val sectionTitles = SettingsFragment.SECTION_TITLES
            val value = p1 as String
            try {
                val idx = value.toInt()
                // Same bounds and write-then-reread order as slot 11, but under a different config
                // key.
                if (idx !in -200..5000) false else {
                    val bytes = mapOf(StringDecoder.a(-8854648141639072707L) to value).entries
                        .joinToString(StringDecoder.a(-8854648201768614851L)) { "${it.key}: ${it.value}" }
                        .toByteArray()
                    `$this`.uploadFirmware(
                        bytes, CommandType2.CONFIG_WRITE_REQUEST, CommandType2.CONFIG_WRITE_DONE
                    )
                    `$this`.uploadFirmware(
                        bytes, CommandType2.CONFIG_REREAD, CommandType2.CONFIG_REREAD
                    )
                    true
                }
            } catch (_: Exception) { false }
        }
        13 -> {
            val sectionTitles = SettingsFragment.SECTION_TITLES
            val value = p1 as String
            try {
                val idx = value.toInt()
                // Accepts 0 through 230. For example, "230" is written and reread, while "231"
                // returns false with nothing sent.
                if (idx !in 0..230) false else {
                    val bytes = mapOf(StringDecoder.a(-8854648317732731843L) to value).entries
                        .joinToString(StringDecoder.a(-8854648377862273987L)) { "${it.key}: ${it.value}" }
                        .toByteArray()
                    `$this`.uploadFirmware(
                        bytes, CommandType2.CONFIG_WRITE_REQUEST, CommandType2.CONFIG_WRITE_DONE
                    )
                    `$this`.uploadFirmware(
                        bytes, CommandType2.CONFIG_REREAD, CommandType2.CONFIG_REREAD
                    )
                    true
                }
            } catch (_: Exception) { false }
        }
        14 -> {
            val sectionTitles = SettingsFragment.SECTION_TITLES
            val value = p1 as String
            // An empty value is accepted as a clear; anything else must pass the address check.
            if (!DeviceHelper.isValidAddress(value) && value.isNotEmpty()) false else {
                // Values are stored uppercase, so the same address typed in either case ends up as
                // one stored string.
                DeviceHelper.putPrefString(
                    `$this`.requireContext(), StringDecoder.a(-8854652569750354883L), value.uppercase()
                )
                true
            }
        }
        15 -> {
            val sectionTitles = SettingsFragment.SECTION_TITLES
            val value = p1 as String
            try {
                DeviceHelper.putPrefString(
                    `$this`.requireContext(), StringDecoder.a(-8854651594792778691L), value
                )
                // Same mode mapping as slot 0, without touching the HUD overlay.
                AppCompatDelegate.setDefaultNightMode(
                    when (value) {
                        StringDecoder.a(-8854651659217288131L) -> 2
                        StringDecoder.a(-8854651680692124611L) -> 1
                        else -> -1
                    }
                )
            } catch (_: Throwable) { }
            Unit
        }
        16 -> {
            run {
                val sectionTitles = SettingsFragment.SECTION_TITLES
                val value = p1 as Boolean
                try {
                    if (value) {
                        // Enabling only acts when the fragment reports the menu entry as
                        // available. Otherwise it silently does nothing. Disabling always destroys
                        // the floating overlay.
                        if (`$this`.isMenuAvailable(StringDecoder.a(-8854643717822757827L))) {
                            `$this`.handleMenuAction(StringDecoder.a(-8854643812312038339L))
                        }
                    } else {
                        FloatingOverlay.destroy(`$this`.requireContext())
                    }
                } catch (_: Throwable) { }
                Unit
            }
        }
        17 -> {
            p1 as Boolean
            val sectionTitles = SettingsFragment.SECTION_TITLES
            // The Boolean is only cast. Any change triggers a full widget refresh.
            `$this`.refreshWidgets()
            Unit
        }
        18 -> {
            p1 as Int
            val sectionTitles = SettingsFragment.SECTION_TITLES
            // Same refresh as slot 17, but this preference delivers an Int.
            `$this`.refreshWidgets()
            Unit
        }
        19 -> {
            p1 as Long
            val sectionTitles = SettingsFragment.SECTION_TITLES
            // The Long value is ignored. The views are rebuilt from the mode the fragment reads
            // back from storage.
            `$this`.updateStatusViews(`$this`.readStoredMode())
            Unit
        }
        20 -> {
            run {
                val sectionTitles = SettingsFragment.SECTION_TITLES
                val value = p1 as Boolean
                // This stores the toggle under its own key in the same way as slot 9.
                DeviceHelper.putPrefBoolean(
                    `$this`.requireContext(), StringDecoder.a(-8854651792361274307L), value
                )
                DeviceHelper.getPrefBoolean(
                    `$this`.requireContext(), StringDecoder.a(-8854651946980096963L), false
                )
                Unit
            }
        }
        21 -> {
            val sectionTitles = SettingsFragment.SECTION_TITLES
            val value = p1 as String
            try {
                // Same rule as slot 10: empty or non-negative integers are stored, while negatives
                // and non-numbers return false.
                if (value.isNotEmpty() && value.toInt() < 0) false else {
                    DeviceHelper.putPrefString(
                        `$this`.requireContext(), StringDecoder.a(-8854652140253625283L), value
                    )
                    true
                }
            } catch (_: Exception) { false }
        }
        22 -> {
            val sectionTitles = SettingsFragment.SECTION_TITLES
            val value = p1 as String
            try {
                // Empty is accepted. Otherwise the number must lie in 0..200, for example "200" is
                // stored and "201" returns false.
                if (value.isNotEmpty() && value.toInt() !in 0..200) false
                else {
                    DeviceHelper.putPrefString(
                        `$this`.requireContext(), StringDecoder.a(-8854652350707022787L), value
                    )
                    true
                }
            } catch (_: Exception) { false }
        }
        23 -> {
            val sectionTitles = SettingsFragment.SECTION_TITLES
            val value = p1 as String
            // Apply the new connection type, restart the service and, for USB, ask once
            // about automatic connection.
            val kind = ConnectionType.valueOf(value)
            val vm = `$this`.gnssViewModel()
            // The view model receives the new type before the fragment updates its views and the
            // main service is started.
            vm.locationLive.value = kind
            `$this`.updateForSource(kind)
            DeviceHelper.startMainService(`$this`.requireContext())
            if (kind == ConnectionType.WIFI) {
                // Each selection of WIFI launches another poll coroutine on the IO dispatcher in
                // the fragment's lifecycleScope. It is cancelled when that lifecycle is destroyed,
                // and nothing here cancels an earlier one.
                `$this`.lifecycleScope.launch(Dispatchers.IO) {
                    PollLoop(`$this`)(this)
                }
            }
            val autoConnect = DeviceHelper.ensureAutoStartEnabled(
                `$this`.requireContext(), StringDecoder.a(-8855193963262917571L), true
            )
            val alreadyAsked = DeviceHelper.getPrefBoolean(
                `$this`.requireContext(), StringDecoder.a(-8855194087816969155L), false
            )
            // The prompt appears only for USB, when auto-connect is off and the asked flag is
            // still false.
            if (kind.name == "USB" && !autoConnect && !alreadyAsked) {
                // The flag is written before the dialog is shown, so the prompt never appears
                // again, even if the dialog is dismissed without a choice.
                DeviceHelper.putPrefBoolean(
                    `$this`.requireContext(), StringDecoder.a(-8855194306860301251L), true
                )
                val builder = DialogFactory.createTitleView(`$this`.requireContext(), null)
                builder.setMessage(StringDecoder.a(-8855194525903633347L))
                builder.l(
                    StringDecoder.a(-8855195088544349123L),
                    DialogClickListener(`$this`, 1)
                )
                builder.k(
                    StringDecoder.a(-8855195101429251011L),
                    null
                )
                DialogFactory.showBuilder(builder)
            }
            // The overlay restart runs for every connection type, not only USB, and any failure is
            // swallowed.
            try {
                if (DeviceHelper.getPrefBoolean(
                        `$this`.requireContext(), StringDecoder.a(-8855195303292713923L), false
                    )
                ) {
                    HudOverlay.hide(`$this`.requireContext())
                    HudOverlay.show(`$this`.requireContext())
                }
            } catch (_: Throwable) { }
            Unit
        }
        24 -> {
            val sectionTitles = SettingsFragment.SECTION_TITLES
            val value = p1 as String
            // A valid address is stored and locks the buttons; an empty value is stored and
            // unlocks them; anything else is rejected.
            if (DeviceHelper.isValidAddress(value)) {
                DeviceHelper.putPrefString(
                    `$this`.requireContext(), StringDecoder.a(-8854651075101735875L), value.uppercase()
                )
                // A stored valid address disables the buttons. Both the empty case and the
                // rejected case re-enable them.
                `$this`.setButtonsEnabled(false)
                true
            } else if (value.isEmpty()) {
                DeviceHelper.putPrefString(
                    `$this`.requireContext(), StringDecoder.a(-8854651315619904451L), value.uppercase()
                )
                `$this`.setButtonsEnabled(true)
                true
            } else {
                // An invalid non-empty value leaves the stored address untouched and returns
                // false.
                `$this`.setButtonsEnabled(true)
                false
            }
        }
        25 -> {
            run {
                val sectionTitles = SettingsFragment.SECTION_TITLES
                val value = p1 as Boolean
                // This catch takes Exception rather than Throwable, so an Error raised by the menu
                // or the overlay still leaves invoke.
                try {
                    if (value) {
                        if (`$this`.isMenuAvailable(StringDecoder.a(-8855201681319148483L))) {
                            `$this`.handleMenuAction(StringDecoder.a(-8855201745743657923L))
                        }
                    } else {
                        // Disabling hides the HUD overlay, while enabling goes through the menu
                        // check like slot 16.
                        HudOverlay.hide(`$this`.requireContext())
                    }
                } catch (_: Exception) { }
                Unit
            }
        }
        26 -> {
            val sectionTitles = SettingsFragment.SECTION_TITLES
            val value = p1 as String
            // Restart the HUD overlay when the stored flag is set.
            try {
                // The new value itself is not used. Only the stored flag decides whether the
                // overlay is hidden and shown again.
                if (DeviceHelper.getPrefBoolean(
                        `$this`.requireContext(), StringDecoder.a(-8854641342705843139L), false
                    )
                ) {
                    HudOverlay.hide(`$this`.requireContext())
                    HudOverlay.show(`$this`.requireContext())
                }
            } catch (_: Throwable) { }
            Unit
        }
        27 -> {
            // Same restart as slot 26, for a preference that delivers a Boolean.
            p1 as Boolean
            val sectionTitles = SettingsFragment.SECTION_TITLES
            // Restart the HUD overlay when the stored flag is set.
            try {
                if (DeviceHelper.getPrefBoolean(
                        `$this`.requireContext(), StringDecoder.a(-8854641664828390339L), false
                    )
                ) {
                    HudOverlay.hide(`$this`.requireContext())
                    HudOverlay.show(`$this`.requireContext())
                }
            } catch (_: Throwable) { }
            Unit
        }
        28 -> {
            val sectionTitles = SettingsFragment.SECTION_TITLES
            // Same restart for a String preference, checked against its own flag key.
            val value = p1 as String
            // Restart the HUD overlay when the stored flag is set.
            try {
                if (DeviceHelper.getPrefBoolean(
                        `$this`.requireContext(), StringDecoder.a(-8854642042785512387L), false
                    )
                ) {
                    HudOverlay.hide(`$this`.requireContext())
                    HudOverlay.show(`$this`.requireContext())
                }
            } catch (_: Throwable) { }
            Unit
        }
        else -> {
            // The final branch does the same restart with yet another flag key.
            p1 as Boolean
            val sectionTitles = SettingsFragment.SECTION_TITLES
            // Restart the HUD overlay when the stored flag is set.
            try {
                if (DeviceHelper.getPrefBoolean(
                        `$this`.requireContext(), StringDecoder.a(-8854642364908059587L), false
                    )
                ) {
                    HudOverlay.hide(`$this`.requireContext())
                    HudOverlay.show(`$this`.requireContext())
                }
            } catch (_: Throwable) { }
            Unit
        }
    }
}
