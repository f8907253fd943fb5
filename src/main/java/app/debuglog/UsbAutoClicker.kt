/*
 * Records a deadline 60 seconds past now on the elapsed-realtime clock; arm only ever moves it
 * later, never earlier.
 */
package app.debuglog

import android.os.SystemClock
import app.log.Logger

internal object UsbAutoClicker {
    private const val armMs = 60_000L

    @Volatile
    var armedAt = 0L

    fun arm(reason: String) {
        val now = SystemClock.elapsedRealtime()
        val until = now + armMs
        if (until > armedAt) {
            armedAt = until
            Logger.instance.e("UsbAutoClick: armed for ${armMs}ms ($reason)")
        }
    }
}
