/*
 * Sends the stored device request through the shared API client and returns the raw Retrofit
 * response without checking it.
 */
package app.usb

import app.network.ApiProvider
import org.velneno.hwgps.model.DeviceHttpRequest
import org.velneno.hwgps.model.DeviceHttpResponse
import retrofit2.Response

internal class CheckForUpdateAction(private val request: DeviceHttpRequest) {
    suspend operator fun invoke(): Response<DeviceHttpResponse> = ApiProvider.api.checkForUpdate(request)
}
