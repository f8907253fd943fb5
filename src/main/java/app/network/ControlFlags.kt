package app.network

import com.google.gson.Gson
import org.velneno.hwgps.network.TraccarErrorResponse

/** Reading the tracking server's messages (registerDevice). */
object ControlFlags {
    private val gson = Gson()

    /** The message without surrounding blanks; null when there is none or it is blank. */
    fun sanitizeMessage(message: String?): String? = message?.trim()?.takeIf { it.isNotEmpty() }

    /** The "error" text of a TraccarErrorResponse body; null when the body is not one. */
    fun extractErrorMessage(errorBody: String?): String? =
        runCatching { sanitizeMessage(gson.fromJson(errorBody, TraccarErrorResponse::class.java)?.error) }.getOrNull()
}
