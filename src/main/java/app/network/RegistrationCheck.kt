/*
 * Turns the server's answer into a RegistrationStatus: a successful response with a body gives
 * Registered or NotRegistered from its flag, while any other response or any thrown Exception
 * gives RegistrationFailed with a reason, so no Exception leaves invoke. A new service for
 * serverUrl is built on each call.
 */
package app.network

import kotlinx.coroutines.CoroutineScope
import registration.NotRegistered
import registration.Registered
import registration.RegistrationFailed
import registration.RegistrationStatus

/**
 * Asks the tracking server at [serverUrl] whether [checkId] is registered (/api/register/check), as a
 * coroutine block (ResolveAddressJob runs it on IO).
 */
class RegistrationCheck(private val checkId: String, private val serverUrl: String, unused: Any?) : suspend (CoroutineScope) -> RegistrationStatus {
    override suspend fun invoke(scope: CoroutineScope): RegistrationStatus {
        return try {
            val response = TraccarServiceFactory.createTraccarService(serverUrl).checkRegistration(checkId)
            val body = response.body()
            if (response.isSuccessful && body != null) {
                if (body.registered) Registered else NotRegistered
            } else {
                // The server's error text when the body parses, otherwise for example "HTTP 404".
                RegistrationFailed(ControlFlags.extractErrorMessage(response.errorBody()?.string()) ?: "HTTP " + response.code())
            }
        } catch (e: Exception) {
            RegistrationFailed(e.message ?: e.toString())
        }
    }
}
