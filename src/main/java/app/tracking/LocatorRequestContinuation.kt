package app.tracking

import kotlinx.coroutines.launch

class LocatorRequestContinuation(
    val owner: LocationTracker
) {
    var result: Any? = null
    var flags = 0
    fun invokeSuspend(result: Any?): Any? {
        this.result = result
        // Sets the sign bit to mark a resumed call, then runs requestYandexLocator again.
        this.flags = this.flags or Int.MIN_VALUE
        return owner.coroutineScope.launch { LocationTracker.requestYandexLocator(owner) }
    }
}
