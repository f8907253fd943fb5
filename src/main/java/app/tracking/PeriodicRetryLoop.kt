/*
 * Repeats LocationTracker's safe-mode iteration every 3000 ms until the scope is cancelled or the
 * tracker returns to NORMAL, logging start and end.
 */
package app.tracking

import app.log.Logger
import app.strings.StringDecoder
import app.text.TextOutlines
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class PeriodicRetryLoop {

    suspend fun run(session: CoroutineScope) {
        val retryInterval = 3000L
        Logger.info(
            TextOutlines.concat(
                -8854910680104975299L,
                StringBuilder().append(StringDecoder.decode(-8854910430996872131L)).append(retryInterval),
                "2)"
            )
        )
        while (session.isActive) {
            // Checked before each pass, so a tracker already in NORMAL runs no iteration.
            if (LocationTracker.mode == FixPhase.NORMAL) break
            try {
                LocationTracker.processSafeModeIteration()
            } catch (e: Exception) {
                Logger.error(e, StringDecoder.decode(-8854910731644582851L))
            }
            delay(retryInterval)
        }
        Logger.info(StringDecoder.decode(-8854910924918111171L))
    }
}
