/*
 * Sends the given id as the serial in a register-start request through the shared API, returning
 * the raw Retrofit response for the caller to check.
 */
package app.settings

import app.network.ApiProvider
import kotlinx.coroutines.CoroutineScope
import org.velneno.hwgps.model.DeviceRegisterStartRequest
import org.velneno.hwgps.model.DeviceRegisterStartResponse
import retrofit2.Response

class RegisterStartJob(private val deviceId: String) {
    suspend fun CoroutineScope.invoke(): Response<DeviceRegisterStartResponse> {
        val api = ApiProvider.getApi()
        val request = DeviceRegisterStartRequest(serial = deviceId)
        return api.registerStart(request)
    }
}
