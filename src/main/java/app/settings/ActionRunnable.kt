/*
 * Runs one host refresh chosen by the action code: 0 updates the info card, 1 may clear the
 * discoveryDone flag, 2 reruns the stored-mode, switch, preference and link refresh, and any other
 * code binds the updates card. The runnable keeps no state of its own, and all of its effects go
 * through SettingsFragment methods.
 */
package app.settings

import android.view.View
import app.ui.activation.ActionType
import app.strings.StringDecoder as NonRestartableChannel

class ActionRunnable(private val host: SettingsFragment, private val action: Int) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                host.updateInfoCard()
            }
            1 -> {
                // Nothing happens until discovery is done and the fragment is added.
                if (host.discoveryDone && host.s()) {
                    // A null container ends the run without touching the flag.
                    val container = host.container ?: return
                    // Both tagged views must be present before the flag is cleared
                    val view = container.findViewWithTag<View>(NonRestartableChannel.decode(-8855195797213952963))
                    val hasView = view != null
                    val view2 = container.findViewWithTag<View>(NonRestartableChannel.decode(-8855195973307612099))
                    val hasView2 = view2 != null
                    // The options are built only when the second view exists; only FIND_MODULE
                    // triggers the state callback, and other modes just clear the flag.
                    val mode = if (hasView2) host.createOptions().actionType else null
                    if (hasView && hasView2 && mode == ActionType.FIND_MODULE) {
                        host.discoveryDone = false
                        host.onStateChanged()
                    } else if (hasView && hasView2) {
                        host.discoveryDone = false
                    }
                }
            }
            2 -> {
                try {
                    val mode = host.readStoredMode()
                    host.applyState(mode)
                    host.refreshSwitches()
                    host.savePreferences()
                    if (host.detailsLayout != null) {
                        host.populateLinks()
                    }
                    host.deviceInfo?.let {
                        // A showInfo failure is swallowed here so the scroll and hint steps still
                        // run, while any other failure silently abandons the remaining steps.
                        try {
                            host.showInfo(it)
                        } catch (throwable: Throwable) {}
                    }
                    host.checkPendingScroll()
                    host.refreshModuleHint()
                } catch (throwable: Throwable) {}
            }
            else -> {
                host.bindUpdatesCard()
            }
        }
    }
}
