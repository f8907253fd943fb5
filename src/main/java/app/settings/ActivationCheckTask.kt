/*
 * Waits 90 seconds, then acts only if owner.s() is true and the owner's state is ActivatedState:
 * it moves the owner to a CompletedState carrying a fixed message. Any other state is left
 * unchanged.
 */
package app.settings

import app.ui.activation.ActivatedState
import app.ui.activation.CompletedState
import kotlinx.coroutines.delay

class ActivationCheckTask(private val owner: SettingsFragment) {
    suspend fun run() {
        // The delay suspends without blocking a thread, and cancelling the calling coroutine
        // during it ends run before any state check.
        delay(90000L)
        if (!owner.s()) return
        val newState = if (owner.currentState == ActivatedState) {
            CompletedState("\u0421\u0435\u0440\u0432\u0435\u0440\u043d\u0430\u044f \u0430\u043a\u0442\u0438\u0432\u0430\u0446\u0438\u044f \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0430. \u0415\u0441\u043b\u0438 \u0441\u0442\u0430\u0442\u0443\u0441 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0438 \u043d\u0435 \u043e\u0431\u043d\u043e\u0432\u0438\u043b\u0441\u044f, \u043f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435.")
        } else {
            null
        }
        if (newState == null) return
        owner.setState(newState)
    }
}
