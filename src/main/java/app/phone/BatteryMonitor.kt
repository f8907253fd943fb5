package app.phone

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

/**
 * Battery columns of the fusion log: level in percent and 1 while charging. The sticky battery
 * broadcast is read at most once per 10 s.
 */
object BatteryMonitor {
    @Volatile var context: Context? = null
    private var readAtMs = -1L
    private var columns = ","

    @Synchronized
    fun logColumns(nowMs: Long): String {
        if (readAtMs >= 0L && nowMs - readAtMs < 10_000L) return columns
        readAtMs = nowMs
        val intent = context?.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        columns = if (intent == null) "," else {
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
            val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
            val percent = if (level >= 0 && scale > 0) (level * 100 / scale).toString() else ""
            "$percent,${if (plugged) 1 else 0}"
        }
        return columns
    }
}
