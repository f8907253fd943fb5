/*
 * Refreshes the floating overlay about once a second until the calling scope is cancelled; any
 * Throwable from a refresh is logged and the loop goes on.
 */
package app.overlay

import android.content.Context
import app.log.Logger
import app.strings.StringDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.periodicUpdate(context: Context) {
    while (isActive) {
        // The delay comes first, so the first refresh happens one second after the loop starts.
        delay(1_000L)
        try {
            FloatingOverlay.refreshOverlay(context)
        } catch (e: Throwable) {
            Logger.instance.error(e, StringDecoder.decrypt(-8854524721458854851L))
        }
    }
}
