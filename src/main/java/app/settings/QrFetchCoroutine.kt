/*
 * Fetches the registration QR code for a module serial and reports what went wrong. qrFetch first
 * forces a refresh of the internet state; anything other than CONNECTED or LIMITED clears the
 * auto-refresh and internet flags, updates the dialog UI and stops. Otherwise it calls
 * registerStart inside runCatching. On success it shows the QR code. On failure it maps the
 * exception to a RegisterStartUiError, cancels the refresh timer, sets the fragment state, shows a
 * toast and dismisses dialog2. FetchTask.run is the entry point: it resolves the serial and calls
 * qrFetch with its own coroutine scope.
 */
package app.settings

import android.widget.Toast
import app.debuglog.Utils
import app.log.Logger
import app.network.ErrorCategory
import app.network.ErrorPatterns
import app.network.RegisterStartUiError
import app.setup.InternetState
import app.ui.activation.ActionType
import app.ui.activation.FailedState
import app.ui.activation.FetchState
import app.ui.activation.LoadPhase
import app.ui.activation.PairingInfo
import app.strings.StringDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import app.tracking.instanceLock
import org.velneno.hwgps.service.MainService
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

// Suspend-версия для проверки интернета и сервера
internal suspend fun SettingsFragment.qrFetch(coroutineScope: CoroutineScope, deviceSerialNumber: String) {
    val internetState = MainService.instanceLock.forceRefreshInternetState(StringDecoder.decode(-8855063125674179523L))

    // LIMITED counts as usable, so only the other states take this early exit.
    if (internetState != InternetState.CONNECTED && internetState != InternetState.LIMITED) {
        autoRefresh = false
        internetAvailable = false

        // UI work needs an attached fragment and a visible dialog2; the isInitialized check keeps
        // a lateinit dialog2 that was never set from throwing. The two flags above are cleared in
        // either case.
        if (isAttached() && ::dialog2.isInitialized && dialog2.isShowing) {
            // A blank caption goes through updateState only; otherwise the fetch state, info card
            // and a long toast report the missing connection.
            if (caption.isBlank()) {
                updateState(StringDecoder.decode(-8855063370487315395L))
            } else {
                setFetchState(FetchState.NO_INTERNET)
                updateInfoCard()
                Utils.showToast(-8855063233048361923L, requireContext(), Toast.LENGTH_LONG)
            }
        }
        return
    }

    // runCatching catches any Throwable from registerStart, so failures are handled below instead
    // of propagating out of this function.
    val result: Result<PairingInfo> = runCatching { registerStart(deviceSerialNumber) }

    // Auto refresh is turned off after the call, whatever its outcome.
    autoRefresh = false
    // If the dialog closed or the fragment detached during the call, the result is dropped with no
    // UI change and no logging.
    if (isAttached() && ::dialog2.isInitialized && dialog2.isShowing) {
        result.onSuccess { pairingInfo ->
            setState(LoadPhase)
            showQrCode(pairingInfo)
        }
        // onSuccess has no effect on a failed result, so only failures reach the code below.
        val httpError = result.exceptionOrNull()
        if (httpError != null) {
            Logger.instance.error(httpError, StringDecoder.decode(-8855063542286007235L) + httpError.message)

            // The specific exceptions are listed before IOException because they are subclasses of
            // it and when takes the first matching branch. UnknownHostException gives NO_INTERNET;
            // ConnectException and SocketTimeoutException give SERVER_UNAVAILABLE.
            val errorInfo = when (httpError) {
                is UnknownHostException -> RegisterStartUiError(
                    ErrorCategory.NO_INTERNET,
                    "\u0414\u043b\u044f \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u044f QR-\u043a\u043e\u0434\u0430 \u043d\u0443\u0436\u0435\u043d \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442."
                )
                is ConnectException -> RegisterStartUiError(
                    ErrorCategory.SERVER_UNAVAILABLE,
                    "\u0421\u0435\u0440\u0432\u0435\u0440 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435."
                )
                is SocketTimeoutException -> RegisterStartUiError(
                    ErrorCategory.SERVER_UNAVAILABLE,
                    "\u0421\u0435\u0440\u0432\u0435\u0440 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435."
                )
                is IOException -> {
                    // HTTP status code taken from the exception message
                    val httpCode = ErrorPatterns.httpStatusPattern.find(httpError.message ?: "")
                        ?.groupValues?.getOrNull(1)?.toIntOrNull()
                    // The status code decides the category: a status from 500 to 599 means the
                    // server is unavailable, a status from 400 to 499 builds a detailed
                    // APPLICATION error, and a missing or other code falls to the final else. For
                    // example, 503 gives SERVER_UNAVAILABLE.
                    if (httpCode != null && httpCode in 500..599) {
                        RegisterStartUiError(
                            ErrorCategory.SERVER_UNAVAILABLE,
                            "\u0421\u0435\u0440\u0432\u0435\u0440 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435."
                        )
                    } else if (httpCode != null && httpCode in 400..499) {
                        // responsePattern must match the whole trimmed message, and its second
                        // group is taken as the body; if it does not match, responseBody is null
                        // and errorCode ends up empty.
                        val responseBody = ErrorPatterns.responsePattern.matchEntire(httpError.message?.trim() ?: "")
                            ?.groupValues?.getOrNull(2)?.trim()
                        // An empty errorCode matches none of the known codes, so reason becomes
                        // null.
                        val errorCode = ErrorPatterns.errorCodePattern.find(responseBody ?: "")
                            ?.groupValues?.getOrNull(1) ?: ""
                        // Known server error codes map to fixed texts; any other code yields null
                        // and falls back to the raw message.
                        val reason = when (errorCode) {
                            "TIMESTAMP_EXPIRED" -> "\u0412\u0440\u0435\u043c\u044f \u043d\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435 \u043d\u0435 \u0441\u043e\u0432\u043f\u0430\u0434\u0430\u0435\u0442 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0434\u0430\u0442\u0443 \u0438 \u0432\u0440\u0435\u043c\u044f \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435."
                            "NONCE_ALREADY_USED" -> "\u0417\u0430\u043f\u0440\u043e\u0441 \u0443\u0436\u0435 \u0431\u044b\u043b \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d. \u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435 \u043d\u0435\u043c\u043d\u043e\u0433\u043e \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435."
                            "INVALID_SERIAL" -> "\u0421\u0435\u0440\u0432\u0435\u0440 \u043e\u0442\u043a\u043b\u043e\u043d\u0438\u043b \u0441\u0435\u0440\u0438\u0439\u043d\u044b\u0439 \u043d\u043e\u043c\u0435\u0440 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430."
                            "RATE_LIMITED" -> "\u0421\u043b\u0438\u0448\u043a\u043e\u043c \u043c\u043d\u043e\u0433\u043e \u0437\u0430\u043f\u0440\u043e\u0441\u043e\u0432. \u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435 \u043d\u0435\u043c\u043d\u043e\u0433\u043e \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435."
                            "INVALID_SIGNATURE" -> "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u043e\u0434\u043f\u0438\u0441\u0438 \u0437\u0430\u043f\u0440\u043e\u0441\u0430 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f."
                            else -> null
                        }
                        // A known reason gets the status appended; for example, RATE_LIMITED with
                        // status 429 shows the reason followed by "(HTTP 429)".
                        val text = if (reason != null) {
                            "$reason (HTTP $httpCode)"
                        } else {
                            var fallback = httpError.message?.trim() ?: ""
                            val match = ErrorPatterns.responsePattern.matchEntire(fallback)
                            if (match != null) {
                                // When the whole message matches, group 1 becomes the text and a
                                // non-empty group 2 is added after a colon; groups "A" and "B"
                                // give "A: B".
                                fallback = match.groupValues[1]
                                val detail = match.groupValues.getOrNull(2)?.trim() ?: ""
                                if (detail.isNotEmpty()) {
                                    fallback = "$fallback: $detail"
                                }
                            } else if (fallback.isEmpty()) {
                                // This runs only for an empty message; a non-empty message that
                                // does not match is shown unchanged.
                                fallback = "HTTP $httpCode"
                            }
                            fallback
                        }
                        // Every 4xx status ends up in the APPLICATION category, whether or not its
                        // code is known.
                        RegisterStartUiError(ErrorCategory.APPLICATION, text)
                    } else {
                        RegisterStartUiError(
                            ErrorCategory.SERVER_UNAVAILABLE,
                            "\u0421\u0435\u0440\u0432\u0435\u0440 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435."
                        )
                    }
                }
                else -> RegisterStartUiError(
                    ErrorCategory.SERVER_UNAVAILABLE,
                    "\u0421\u0435\u0440\u0432\u0435\u0440 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435."
                )
            }

            // Cancelling the timer stops further automatic refresh attempts after a failure; when
            // no timer exists, ?. skips the call.
            refreshTimer?.cancel()
            caption = StringDecoder.decode(-8855168738919988163L)

            // NO_INTERNET only clears flags and redraws the info card without a failed state; the
            // other two categories show a FailedState offering SHOW_QR.
            when (errorInfo.kind) {
                ErrorCategory.NO_INTERNET -> {
                    internetAvailable = false
                    autoScanEnabled = false
                    updateInfoCard()
                }
                ErrorCategory.APPLICATION, ErrorCategory.SERVER_UNAVAILABLE -> setState(FailedState(errorInfo.message, ActionType.SHOW_QR))
            }

            // The attachment is checked again because requireContext throws when the fragment is
            // detached.
            if (isAttached()) {
                Toast.makeText(requireContext(), errorInfo.message, Toast.LENGTH_LONG).show()
            }
            // The dialog is dismissed only after the state and toast are set.
            if (::dialog2.isInitialized && dialog2.isShowing) {
                dialog2.dismiss()
            }
        }
    }
}

/** Fetches the registration QR code for the module's serial (the QR button's job). */
class FetchTask(private val owner: SettingsFragment) {
    /**
     * coroutineScope supplies the scope passed to qrFetch, and run returns only when qrFetch has
     * finished.
     */
    suspend fun run() = coroutineScope {
        // The serial from deviceInfo is preferred, and deviceSerial is used when it is null.
        val serial = owner.deviceInfo?.serialNumber ?: owner.deviceSerial
        // A null or blank serial stops before any network check and asks the user to find the
        // module instead.
        if (serial.isNullOrBlank()) {
            owner.setState(FailedState("Серийный номер модуля не получен", ActionType.FIND_MODULE))
            return@coroutineScope
        }
        owner.qrFetch(this, serial)
    }
}
