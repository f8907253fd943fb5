/*
 * A Runnable whose kind picks one task. Kind 0 resizes the overlay window to fit its content, and
 * kind 1 notifies LocationTracker's status listener. Kinds 3 and 4 start and stop a PerfStats
 * reporting window, and kind 5 sends a one-off position hint to the receiver. Kind 6 and every
 * value not listed finish the StartupTimeline, each with its own reason, and kind 2 does nothing.
 * All state lives in shared singletons, so the caller only chooses kind.
 */
package app.overlay

import android.os.Process
import android.os.SystemClock
import android.view.View
import app.buffer.HeadingTracker
import app.device.model.BluetoothCommand
import app.device.model.CommandType2
import app.log.Logger
import app.tracking.AidingCallback
import app.tracking.AidingSettings
import app.tracking.LocationTracker
import app.tracking.PerfStats
import app.tracking.SpoofDetector
import app.tracking.StartupTimeline
import org.velneno.hwgps.service.MainService
import java.nio.ByteBuffer
import java.nio.ByteOrder

// Задачи плавающего окна, подсказки позиции, замера производительности
// и стартовой шкалы; какая задача выполняется, задаёт kind.
internal class TaskRunner(val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Skips the task when the overlay view, its layout params or its window manager is
                // missing.
                HudOverlay.rootLayout?.let { v ->
                    val lp = HudOverlay.layoutParams ?: return
                    val wm = HudOverlay.windowManager ?: return
                    // Any failure while measuring or updating is swallowed so that this task
                    // cannot throw to its caller.
                    try {
                        // UNSPECIFIED lets the view report its natural size, so content grown to
                        // 320×90 while lp is 300×90 triggers one updateViewLayout.
                        val specUnspec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                        v.measure(specUnspec, specUnspec)
                        val mw = v.measuredWidth
                        val mh = v.measuredHeight
                        // Zero sizes are ignored, and an unchanged size skips the relayout.
                        if (mw > 0 && mh > 0 && (lp.width != mw || lp.height != mh)) {
                            lp.width = mw
                            lp.height = mh
                            wm.updateViewLayout(v, lp)
                        }
                    } catch (_: Throwable) {
                    }
                }
            }
            1 -> {
                LocationTracker.statusListener?.invoke()
            }
            2 -> {
                // ничего не делает
            }
            3 -> {
                // Removing any pending reporter first keeps at most one report scheduled.
                PerfStats.getHandler().removeCallbacks(PerfStats.reporter)

                val now = SystemClock.uptimeMillis()
                PerfStats.start(now)

                PerfStats.timeoutMs = 60000L
                // The window start is the CPU time the process has used so far, and the timeout is
                // 60 s.
                PerfStats.windowStartMs = Process.getElapsedCpuTime()

                PerfStats.windowNanos = HeadingTracker.lastSyncMillis

                val stats = HeadingTracker.defaultReading
                // The reading's total count at this moment becomes the window's starting count.
                PerfStats.windowCount = stats.totalCount
                // The current reading becomes the baseline peak for this window.
                stats.peak = stats.current
                // The first report is due 250 ms after start on the uptime clock, the same clock
                // postAtTime uses.
                PerfStats.lastRunMs = now + 250L
                PerfStats.getHandler().postAtTime(PerfStats.reporter, PerfStats.lastRunMs)
            }
            4 -> {
                // Cancels only the pending report and leaves the window values as they are.
                PerfStats.getHandler().removeCallbacks(PerfStats.reporter)
            }
            5 -> {
                // Once the flag is set below, later runs stop here; runs that return before it is
                // set leave it clear and can try again.
                if (AidingSettings.enabled) return
                val service = MainService.instance ?: return

                // fixAt is read under StartupTimeline.lock, and 0 means no fix has been recorded
                // yet.
                val hasFix = synchronized(StartupTimeline.lock) {
                    StartupTimeline.fixAt != 0L
                }
                if (hasFix) {
                    Logger.instance.e("PositionAiding: фикс уже есть — подсказка не нужна")
                    return
                }

                val src = SpoofDetector.currentFix()
                if (src == null) {
                    Logger.instance.e("PositionAiding: позиции для подсказки нет (ни точки сессии, ни якоря)")
                    return
                }

                // Свежая (не старше суток) позиция подсказывается точнее.
                val ageMs = src.ageMs
                // An age of 2 h gives 5 000 m, while an age of 30 h or an unknown age gives 50 000
                // m.
                val accuracyM = if (ageMs != null && ageMs <= 24 * 3_600_000L) 5_000f else 50_000f

                // The flag is set before the command is built and sent; in the payload, a latitude
                // of 12.5 becomes 125 000 000 and 5 000 m becomes 5 000 000.
                AidingSettings.enabled = true
                // 13 байт LE: тип 14, широта и долгота ×1e7, точность в мм.
                val command = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
                    .put(14.toByte())
                    .putInt((src.lat * 1E7).toInt())
                    .putInt((src.lon * 1E7).toInt())
                    .putInt((1000f * accuracyM).toInt())
                    .array()
                // AidingCallback receives the same fix and accuracy that went into the command.
                service.sendCommand(
                    BluetoothCommand(
                        command,
                        CommandType2.UBX_COMMAND_REQUEST,
                        CommandType2.UBX_COMMAND_DONE,
                        false,
                        AidingCallback(src, accuracyM)
                    )
                )
                // The age is logged in whole minutes, so 125 000 ms shows as 2 мин, and "?" is
                // logged when the age is unknown.
                Logger.instance.e(
                    "PositionAiding: шлём позицию %.5f, %.5f ±%.0f м (%s, возраст %s)",
                    src.lat, src.lon, accuracyM, src.origin,
                    src.ageMs?.let { "${it / 60_000} мин" } ?: "?"
                )
            }
            6 -> {
                StartupTimeline.finishTimeline("timeout")
            }
            else -> {
                // Every kind not handled above, including negative ones, ends the timeline here.
                StartupTimeline.finishTimeline("shown_nov")
            }
        }
    }
}
