package app.tracking

import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.velneno.hwgps.service.MainService

class ServiceStartContinuation(
    val service: MainService
) {
    var savedText: String? = null
    var savedMutex: Mutex? = null
    var savedFlag = false
    var result: Any? = null
    var flags = 0
    /**
     * Stores the result, sets the sign bit of flags, then runs runStart again as a coroutine on the
     * service scope.
     */
    fun invokeSuspend(result: Any?): Any? {
        this.result = result
        this.flags = this.flags or Int.MIN_VALUE
        return service.scope.launch { MainService.runStart(service, null, false) }
    }
}
