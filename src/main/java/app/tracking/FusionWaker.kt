package app.tracking

import android.content.Context
import android.content.Intent
import app.log.Logger

/**
 * Wakes the HW Fusion app when its local service stops answering: a broadcast to each installed
 * fusion package, at most once per 30 s.
 */
object FusionWaker {
    val fusionPackages: List<String> = listOf("ru.hwgps.fusion")
    const val ACTION_WAKE = "ru.hwgps.fusion.action.WAKE"

    @Volatile private var lastWakeMs = 0L

    fun wake(context: Context, reason: String?) {
        val now = System.currentTimeMillis()
        if (now - lastWakeMs < 30_000L) return
        lastWakeMs = now
        for (pkg in fusionPackages) {
            try {
                context.sendBroadcast(
                    Intent(ACTION_WAKE).setPackage(pkg).putExtra("reason", reason)
                        .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                )
            } catch (e: Exception) {
                Logger.warn(e, "FusionWaker: wake failed")
            }
        }
    }
}
