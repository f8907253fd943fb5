/*
 * Wraps one device request so that a coroutine can ask the API for an update check.
 */
package app.settings

import app.network.ApiProvider
import kotlinx.coroutines.CoroutineScope
import org.velneno.hwgps.model.DeviceHttpRequest

class CheckUpdateLambda(val request: DeviceHttpRequest) {
    suspend fun CoroutineScope.invoke() = ApiProvider.getApi().checkForUpdate(request)
}
