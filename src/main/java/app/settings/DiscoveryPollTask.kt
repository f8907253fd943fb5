/*
 * The owner's state is re-read on every pass. When discovery ends, owner.s() turns false or the
 * scope stops being active, the loop exits on its next check and no further refresh happens.
 */
package app.settings

import app.ui.activation.ActivationState
import app.ui.activation.ConnectingModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class DiscoveryPollTask(private val owner: SettingsFragment) {
    // Refreshes discovery every 5 s while the module is still discovering over Wi-Fi or Bluetooth.
    suspend fun run(scope: CoroutineScope) {
        // Checking here lets an already cancelled scope return without waiting the first five
        // seconds.
        if (!scope.isActive) return
        delay(5000L)
        while (true) {
            if (!owner.s()) return
            val state = owner.currentState
            if (state is ConnectingModule) {
                val activationState = state.state
                if (activationState == ActivationState.WifiDiscovery || activationState == ActivationState.BtDiscovery) {
                    owner.refreshDiscovery()
                    if (!scope.isActive) return
                    delay(5000L)
                } else return
            } else return
        }
    }
}
