/*
 * Reports a failure to the optional callback by passing false and a decoded prefix followed by the
 * exception's message.
 */
package app.tracking

import app.strings.StringDecoder
import kotlinx.coroutines.CoroutineScope

class ErrorCallbackInvoker(
    private val callback: ((Boolean, String) -> Unit)?,
    private val error: Exception,
) {
    suspend fun CoroutineScope.invokeCallback() {
        callback?.invoke(false, StringDecoder.decode(-8854768332003883971L) + error.message)
    }
}
