/*
 * Starts the overlay's work once MainService is bound: three child coroutines collect the
 * service's state and events, and the indicator is refreshed right away.
 */
package app.overlay

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.velneno.hwgps.service.MainService

internal class ServiceStartCoroutine(private val ctx: Context, private val service: MainService) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // launch returns at once, so the three collectors run side by side and updateIndicator
        // does not wait for them.
        scope.launch { InitializeLambda(ctx, service).invoke(this) }
        scope.launch { ServiceEventCollector(service).invoke(this) }
        scope.launch { collectServiceStates(service) }
        HudOverlay.updateIndicator()
    }
}
