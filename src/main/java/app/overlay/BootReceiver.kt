/*
 * One receiver class serves two overlays: mode 0 recreates FloatingOverlay and any other mode
 * recreates HudOverlay, each only when the intent action equals its own decoded string.
 */
package app.overlay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.strings.StringDecoder

class BootReceiver(private val mode: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (mode) {
            0 -> {
                if (intent.action == StringDecoder.decrypt(-8854526460920609731L)) {
                    // runCatching drops any failure from the teardown or show, so onReceive never
                    // throws.
                    runCatching {
                        FloatingOverlay.destroy(context)
                        FloatingOverlay.show(context)
                    }
                }
            }
            else -> {
                if (intent.action == StringDecoder.decrypt(-8854526714323680195L)) {
                    runCatching {
                        HudOverlay.hide(context)
                        HudOverlay.show(context)
                    }
                }
            }
        }
    }
}
