package app.settings

import java.util.TimerTask

/** Ticks the QR code's countdown once a second on the main thread (TimerTickRunnable mode 0). */
class CountdownTask(private val fragment: SettingsFragment) : TimerTask() {
    override fun run() {
        fragment.mainHandler.post(TimerTickRunnable(fragment, this))
    }
}
