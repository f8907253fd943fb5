/*
 * Cleans up when a dialog is dismissed. Mode 0 cancels the firmware fragment's timer; any other
 * mode stops the settings fragment's refresh timer and job and clears its change, auto-refresh and
 * pause flags.
 */
package app.settings

import android.content.DialogInterface
import app.ui.activation.VerifyingState

class DismissListener2
(private val mode: Int, private val owner: androidx.fragment.app.Fragment
    ) : DialogInterface.OnDismissListener {

    override
    fun onDismiss(dialog: DialogInterface?) {
         when (mode) {
             0 -> {
                 // The owner must match the mode, or this cast throws ClassCastException.
                 val fragment = (owner as FirmwareSettingsFragment)
                 fragment.timer?.cancel()
             }
             else -> {
                 val fragment =  (owner as SettingsFragment)
                 fragment.refreshTimer?.cancel()
                 fragment.refreshJob?.cancel()
                 fragment.refreshJob = null
                 fragment.hasChanges  = false
                 fragment.autoRefresh = false
                 fragment.paused      = false
                 if (fragment.buildState() == VerifyingState.PENDING) {
                     fragment.updateInfoCard()
                 }

             }
        }

    }
}
