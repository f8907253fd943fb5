package app.tracking

import app.sync.MutexOwner
import org.velneno.hwgps.service.MainService

class ServiceStartContinuation(
    val service: MainService
) {
    var savedText: String? = null
    var savedMutex: MutexOwner? = null
    var savedFlag = false
    var result: Any? = null
    var flags = 0
    /**
     * Stores the result, sets the sign bit of flags, then re-enters runStart with this object as
     * state.
     */
    fun invokeSuspend(result: Any?): Any? {
        this.result = result
        this.flags = this.flags or Int.MIN_VALUE
        return MainService.runStart(service, null, false, this)
    }
}
