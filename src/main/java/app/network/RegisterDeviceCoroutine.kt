/*
 * Registers a device identifier with a server through a service built by TraccarServiceFactory and
 * turns the HTTP outcome into one of three state objects. Codes 201 and 200 give a
 * FlaggedMessageState that differs only in needsVerify, and 409 gives an AdditionalMessageState.
 * Any other code, a blank name or any thrown Exception gives a CodeMessageState.
 * RegisterDeviceCoroutine wraps the call as a suspend function of a CoroutineScope so it can be
 * launched as a block, and it ignores the scope it is given.
 */
package app.network

import app.log.Logger
import app.strings.StringDecoder
import org.velneno.hwgps.network.TraccarRegisterSuccessResponse

/**
 * The return type is Any, so callers must type-check the result against the three state classes.
 */
suspend fun registerDevice(deviceName: String, serverUrl: String?, appendSuffix: Boolean): Any {
    return try {
        // A blank name returns before any service is built, so no request is sent; code 0 marks a
        // failure that has no HTTP status, as the catch below also does.
        if (deviceName.isBlank()) {
            return CodeMessageState(StringDecoder.decrypt(-8854683338896063427L), 0)
        }

        // A null or blank serverUrl falls back to a decoded default URL.
        val urlToUse = serverUrl?.takeIf { it.isNotBlank() } ?: StringDecoder.decrypt(-8854512330478205891L)
        val traccarService = TraccarServiceFactory.createTraccarService(urlToUse)

        // When appendSuffix is true, a decoded suffix is added to deviceName before registering.
        val idToRegister = if (appendSuffix) deviceName + StringDecoder.decrypt(-8854683502104820675L) else deviceName

        val response = traccarService.registerDevice(idToRegister)

        // The error body is read once, before branching, because the 409 and error branches below
        // all parse it.
        val errorBody = response.errorBody()?.string()
        val body: TraccarRegisterSuccessResponse? = response.body()

        when (response.code()) {
            201 -> {
                // Both success codes prefer the sanitized server message and use a decoded default
                // when it is null; only 201 sets needsVerify.
                val cleanMessage = ControlFlags.sanitizeMessage(body?.message) ?: StringDecoder.decrypt(-8854683523579657155L)
                return FlaggedMessageState(message = cleanMessage, needsVerify = true)
            }
            200 -> {
                val cleanMessage = ControlFlags.sanitizeMessage(body?.message) ?: StringDecoder.decrypt(-8854683858587106243L)
                return FlaggedMessageState(message = cleanMessage, needsVerify = false)
            }
            409 -> {
                // Only the 409 branch passes the extracted error message through sanitizeMessage;
                // the 404, 400, 401 and 500 branches use it unsanitized.
                val cleanMessage = ControlFlags.sanitizeMessage(ControlFlags.extractErrorMessage(errorBody)) ?: StringDecoder.decrypt(-8854684081925405635L)
                return AdditionalMessageState(message = cleanMessage)
            }
            404 -> {
                val cleanMessage = ControlFlags.extractErrorMessage(errorBody) ?: StringDecoder.decrypt(-8854684571551677379L)
                return CodeMessageState(code = 404, message = cleanMessage)
            }
            400 -> {
                val cleanMessage = ControlFlags.extractErrorMessage(errorBody) ?: StringDecoder.decrypt(-8854684266608999363L)
                return CodeMessageState(code = 400, message = cleanMessage)
            }
            401 -> {
                val cleanMessage = ControlFlags.extractErrorMessage(errorBody) ?: StringDecoder.decrypt(-8854684408342920131L)
                return CodeMessageState(code = 401, message = cleanMessage)
            }
            500 -> {
                val cleanMessage = ControlFlags.extractErrorMessage(errorBody) ?: StringDecoder.decrypt(-8854684824954747843L)
                return CodeMessageState(code = 500, message = cleanMessage)
            }
            else -> {
                // Because + binds tighter than ?:, the status code is appended only to the decoded
                // fallback; for example, a 503 with no extractable message gives that text
                // followed by 503.
                val fallback = ControlFlags.extractErrorMessage(errorBody) ?: StringDecoder.decrypt(-8854684970983635907L) + response.code()
                return CodeMessageState(code = response.code(), message = fallback)
            }
        }
    } catch (e: Exception) {
        // Any Exception, such as a failed connection, is logged and becomes code 0 with e.message
        // appended; a null message appends the text null.
        Logger.instance.error(e, StringDecoder.decrypt(-8854685061177949123L))
        return CodeMessageState(StringDecoder.decrypt(-8854685280221281219L) + e.message, 0)
    }
}

/** registerDevice as a coroutine block (ResolveAddressJob runs it on IO). */
class RegisterDeviceCoroutine(
    private val serial: String,
    private val serverUrl: String?,
    private val withSuffix: Boolean,
    unused: Any?
) : suspend (kotlinx.coroutines.CoroutineScope) -> Any {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope): Any = registerDevice(serial, serverUrl, withSuffix)
}
