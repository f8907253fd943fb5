/*
 * Handles dialog dismissal in two ways, chosen by kind, and casts the untyped constructor
 * arguments per kind. Kind 0 undoes DialogShowListener's setup and re-applies a setting; any other
 * kind clears a handler, may reset location tracking, and runs a restart callback.
 */
package app.settings

import android.content.DialogInterface
import android.os.Handler
import app.strings.StringDecoder as StringTable
import app.tracking.AppState
import app.tracking.LocationTracker
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

internal class DismissListener(
    private val first: Any,
    private val second: Any,
    private val third: Any,
    private val kind: Int
) : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface?) {
        when (kind) {
            0 -> {
                val jobRef = first as Ref.ObjectRef<Job?>
                val owner = second as SettingsFragment
                val dialog = third as AlertDialog

                AppState.dialogShowing = false
                // Stops the DialogCoroutine started in onShow; the reference is null if the dialog
                // was never shown.
                jobRef.element?.cancel()
                // Clears the fragment's reference only while it still points at this dialog, so a
                // newer dialog stays tracked.
                if (owner.dialog == dialog) owner.dialog = null
                owner.updateSetting(StringTable.get(-8855200616167259075L), owner.currentSetting())
            }

            else -> {
                val handler = first as Handler
                val called = second as Ref.BooleanRef
                val restart = third as () -> Unit
                // A null token removes every callback and message queued on this handler.
                handler.removeCallbacksAndMessages(null)
                // Resets only if the called flag is still false and tracking is active.
                if (!called.element && LocationTracker.isActive) LocationTracker.reset()
                restart()
            }
        }
    }
}
