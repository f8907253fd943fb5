package app.tracking

class LocatorRequestContinuation(
    val owner: LocationTracker
) {
    var result: Any? = null
    var flags = 0
    fun invokeSuspend(result: Any?): Any? {
        this.result = result
        // Sets the sign bit to mark a resumed call, then re-enters requestYandexLocator.
        this.flags = this.flags or Int.MIN_VALUE
        return LocationTracker.requestYandexLocator(owner, this)
    }
}
