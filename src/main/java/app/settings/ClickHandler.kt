/*
 * Routes a click to one of six actions, chosen by the integer kind fixed at construction. The two
 * payloads are stored untyped in first and second and cast back inside onClick. The two typed
 * constructors fix kind 1 (uncheck a switch, close a dialog) and kind 3 (close a dialog, run a
 * button action). Any other kind comes from the general constructor, so a wrong pairing only fails
 * when the click arrives.
 */
package app.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import app.tracking.LocationTracker
import app.hints.ButtonSpec
import app.log.Logger
import app.setup.SetupRow
import app.setup.runSetupSequence
import app.setup.putPrefBoolean
import app.strings.StringDecoder
import kotlinx.coroutines.launch
import org.velneno.hwgps.SetupActivity

/**
 * One instance serves one target, and its fields never change after construction.
 */
class ClickHandler : View.OnClickListener {
    /**
     * Values 0 to 4 select their own branches, and every other value falls to the
     * SetupActivity/SetupRow branch.
     */
    val kind: Int
    val first: Any
    val second: Any

    constructor(fragment: SettingsFragment, switchView: View, dialog: AlertDialog) {
        kind = 1
        first = switchView
        second = dialog
    }

    constructor(dialog: AlertDialog, button: ButtonSpec) {
        kind = 3
        first = button
        second = dialog
    }

    /**
     * Callers must pair kind with matching types: 0 Context/AlertDialog, 2 SettingsFragment/String, 4
     * SetupActivity/List. Any other kind expects SetupActivity/SetupRow, or the cast fails in
     * onClick.
     */
    constructor(kind: Int, first: Any, second: Any) {
        this.kind = kind
        this.first = first
        this.second = second
    }

    override fun onClick(view: View) {
        when (kind) {
            4 -> {
                val activity = first as SetupActivity
                val rows = second as List<*>
                val context = activity
                // Copies every row into one plain-text clip, then confirms with a short toast.
                // runCatching swallows any failure, including a failed ClipboardManager cast, so
                // the click then does nothing visible.
                runCatching {
                    val clipboard = context.getSystemService(StringDecoder.decode(-8854696567395335107L)) as ClipboardManager
                    // Each row contributes its toString(), joined with a single decoded separator.
                    clipboard.setPrimaryClip(ClipData.newPlainText(StringDecoder.decode(-8854696910992718787L), rows.joinToString(separator = StringDecoder.decode(-8854696928172587971L))))
                    val clipboardCopied = StringDecoder.decode(-8854696936762522563L)
                    android.widget.Toast.makeText(context, clipboardCopied, Toast.LENGTH_SHORT).show()
                }
            }
            1 -> {
                val switchView = first as View
                val dialog = second as AlertDialog
                // The switch is reset before the dialog closes, so dismissing this way leaves the
                // setting off.
                SettingsFragment.uncheckSwitch(switchView)
                dialog.dismiss()
            }
            0 -> {
                SettingsFragment.SECTION_TITLES
                val context = first as Context
                val dialog = second as AlertDialog
                val camel = StringDecoder.decode(-8855196059206958019L)
                // Stores true under a decoded boolean preference key before the tracker flag is
                // checked.
                putPrefBoolean(context, camel, true)
                // Clearing prefsLoaded means only the first click after it was set writes the log
                // and error entries.
                if (LocationTracker.prefsLoaded) {
                    LocationTracker.prefsLoaded = false
                    LocationTracker.writeLog(
                        StringDecoder.decode(-8854777677852720067L),
                        StringDecoder.decode(-8854777690737621955L)
                    )
                    Logger.instance.e(StringDecoder.decode(-8854777871126248387L))
                }
                dialog.dismiss()
            }
            2 -> {
                val fragment = first as SettingsFragment
                val tag = second as String
                SettingsFragment.SECTION_TITLES
                fragment.handleClick(tag)
            }
            3 -> {
                val button = first as ButtonSpec
                val dialog = second as AlertDialog
                // Dismissing first means the button's action runs with the dialog already closed.
                dialog.dismiss()
                button.onClick()
            }
            else -> {
                val activity = first as SetupActivity
                val row = second as SetupRow
                // pendingRefresh is set before the launch, so repeated clicks start at most one
                // setup sequence while the flag stays true.
                if (!activity.pendingRefresh) {
                    activity.pendingRefresh = true
                    // Launched in the activity's lifecycleScope, so the sequence is cancelled if
                    // the activity is destroyed.
                    activity.lifecycleScope.launch { activity.runSetupSequence(row) }
                }
            }
        }
    }
}
