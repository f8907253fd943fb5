package app.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import app.debuglog.Utils
import app.setup.DeviceHelper
import app.setup.FeatureIntro
import app.setup.SetupHelper
import app.strings.StringDecoder
import app.tracking.PairKeyManager
import org.velneno.hwgps.MainActivity
import org.velneno.hwgps.SetupActivity

/** Click handler shared by several dialogs; [mode] selects what a click does. */
class DialogClickListener2(
    private val mode: Int,
    private val owner: Any?,
    private val argument: Any?,
) : DialogInterface.OnClickListener {

    /**
     * The flag is ignored, and this overload takes its arguments in reverse order from the primary
     * constructor.
     */
    constructor(argument: Any?, owner: Any?, mode: Int, flag: Boolean) : this(mode, owner, argument)

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (mode) {
            // Launches an intent for this package; forgets the pending value if that fails.
            0 -> {
                val fragment = owner as SettingsFragment
                // The value is stored before the launch, so a failed launch can clear it again in
                // the catch.
                fragment.pendingModeCommandType2 = argument as String?
                try {
                    fragment.startActivity(
                        Intent(
                            StringDecoder.decode(-8855201230347582403L),
                            Uri.parse(StringDecoder.decode(-8855201445095947203L) + fragment.requireContext().packageName)
                        )
                    )
                } catch (e: Throwable) {
                    fragment.pendingModeCommandType2 = null
                    Utils.showToast(-8855201483750652867L, fragment.requireContext(), 1)
                }
            }

            // Copies the text to the clipboard.
            1 -> {
                val context = owner as Context
                val text = argument as String?
                val clipboard = context.getSystemService(StringDecoder.decode(-8854657079466015683L)) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText(StringDecoder.decode(-8854657423063399363L), text))
                Utils.showToast(-8854657440243268547L, context, 0)
            }

            // Item 0 stores the preset value, item 1 asks for a custom one.
            2 -> {
                val fragment = owner as SettingsFragment
                @Suppress("UNCHECKED_CAST")
                val callback = argument as ((Boolean) -> Unit)?
                when (which) {
                    0 -> {
                        val value = StringDecoder.decode(-8854512330478205891L)
                        val context = fragment.requireContext()
                        DeviceHelper.putPrefString(
                            context,
                            Utils.buildPrefKey(-8854650181748538307L, context, -8854650267647884227L),
                            value
                        )
                        fragment.updateSetting(StringDecoder.decode(-8854650323482459075L), value)
                        Utils.showToast(-8854650379317033923L, fragment.requireContext(), 0)
                        // The callback is optional. It runs only after the value is saved and the
                        // setting updated.
                        callback?.invoke(true)
                        dialog.dismiss()
                    }
                    1 -> {
                        dialog.dismiss()
                        // The dialog is dismissed before the prompt opens. The callback is handed
                        // on instead of being called here.
                        fragment.promptCustomValue(callback)
                    }
                }
            }

            // Resets the stored state and refreshes the status row.
            3 -> {
                val context = argument as Context
                val fragment = owner as SettingsFragment
                PairKeyManager.reset(context)
                fragment.putSetting(StringDecoder.decode(-8855200684886735811L), fragment.describeStatus())
                // The status row is written even when the fragment is detached. Only the full
                // refresh needs it attached.
                if (fragment.isAdded) {
                    fragment.refreshSettings()
                }
            }

            // Passes the chosen item to the callback.
            4 -> {
                @Suppress("UNCHECKED_CAST")
                val callback = owner as (String) -> Unit
                val items = argument as Array<String>
                // The index must lie within items, or this throws before the dialog is dismissed.
                callback(items[which])
                dialog.dismiss()
            }

            // Passes the typed text to the listener.
            5 -> {
                val input = owner as EditText
                val listener = argument as PermissionPromptListener
                // This branch does not dismiss the dialog.
                listener.invoke(input.text.toString())
            }

            6 -> {
                @Suppress("UNCHECKED_CAST")
                FeatureIntro.markSeen(owner as MainActivity, argument as ArrayList<app.setup.Card>)
            }

            // Re-runs the pending tasks for Bluetooth and USB sources.
            7 -> {
                val source = argument as String?
                val activity = owner as MainActivity
                // Any other source, including null, leaves every flag unchanged.
                if (source == "BLUETOOTH" || source == "USB") {
                    activity.pendingRefresh = true
                    activity.resumeState.isActive = true
                    activity.settingsState.isOpen = true
                    // The three flags are set before the queue runs, so the queued tasks already
                    // see them.
                    activity.resumePendingNavigation()
                }
            }

            // Stores the chosen setup mode and refreshes the rows.
            else -> {
                val modes = owner as ArrayList<*>
                val activity = argument as SetupActivity
                // An out-of-range index is ignored and the dialog stays open.
                if (which in modes.indices) {
                    DeviceHelper.putPrefString(
                        activity,
                        StringDecoder.decode(-8854696988302130115L),
                        SetupHelper.modeKeys[(modes[which] as Number).toInt()]
                    )
                    dialog.dismiss()
                    activity.refreshRows(true)
                }
            }
        }
    }
}
