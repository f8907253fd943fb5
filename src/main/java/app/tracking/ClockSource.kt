package app.tracking

import android.content.Context
import app.log.Logger

/**
 * Drops what the routing client learned on the previous server when the routing source changes:
 * the match window, counters and backoff of RouteTracker.
 */
object ClockSource {
    fun invalidate(context: Context, reason: String) {
        Logger.instance.info("ClockSource: invalidated (%s, mode=%s)", reason, OsrmSettings.getMode(context))
        RouteTracker.reset()
    }
}
