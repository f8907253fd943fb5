package app.tracking

import kotlinx.coroutines.launch

/** Switches the tracker on or off from outside a coroutine (CarSourceCheck on a failed car source). */
object AppController {
    fun setTracking(enabled: Boolean) {
        LocationTracker.coroutineScope.launch { ToggleSuspendLambda(enabled).invoke(this) }
    }
}
