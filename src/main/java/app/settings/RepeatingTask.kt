package app.settings

import java.util.TimerTask

/**
 * Timer ticks handed to the UI thread: kind 0 counts down the DFU code's validity in the firmware
 * popup (the last number of its status line, the timer ends at zero), kind 1 shows the log page's
 * poll rate, kind 2 ticks the connection page's countdown dialog.
 */
class RepeatingTask(private val kind: Int, private val target: Any) : TimerTask() {
    override fun run() {
        when (kind) {
            0 -> {
                val fragment = target as FirmwareSettingsFragment
                fragment.activity?.runOnUiThread {
                    val text = fragment.statusText.text.toString()
                    val last = Regex("\\d+").findAll(text).lastOrNull()
                    val seconds = last?.value?.toIntOrNull()
                    if (last == null || seconds == null || seconds <= 0) {
                        fragment.timer?.cancel()
                    } else {
                        fragment.statusText.text = text.replaceRange(last.range, (seconds - 1).toString())
                    }
                }
            }
            1 -> {
                val fragment = target as LogFragment
                fragment.activity?.runOnUiThread(fragment.tickListener)
            }
            else -> {
                val fragment = target as CalibrationDialogFragment
                fragment.activity?.runOnUiThread(TaskRunnable(fragment, 0))
            }
        }
    }
}
