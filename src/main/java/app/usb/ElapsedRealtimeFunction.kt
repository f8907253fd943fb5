package app.usb

import android.os.SystemClock

/** Monotonic elapsed time in milliseconds - the clock for the probe. */
internal object ElapsedRealtimeFunction : () -> Long {
    /**
     * Keeps counting through deep sleep and is unaffected by wall-clock changes.
     */
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
