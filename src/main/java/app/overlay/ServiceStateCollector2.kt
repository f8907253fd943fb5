/*
 * Feeds every value of the service's stateFlow to a newly created ServiceStateCollector,
 * suspending while the flow stays active.
 */
package app.overlay

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import org.velneno.hwgps.service.MainService

// Собирает поток состояния сервиса в ServiceStateCollector.
internal class InitializeLambda(
    private val ctx: Context,
    private val service: MainService
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        service.stateFlow.collect(ServiceStateCollector())
    }
}
