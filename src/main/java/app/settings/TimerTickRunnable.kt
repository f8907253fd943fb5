package app.settings

import app.log.Logger
import app.strings.StringDecoder
import app.ui.activation.FetchState
import app.debuglog.Utils

/** Mode 0 counts the countdown down by one; mode 1 refreshes the status rows once a second. */
class TimerTickRunnable private constructor(
    private val mode: Int,
    private val fragment: SettingsFragment,
) : Runnable {

    /**
     * The task only selects this mode and is not kept.
     */
    constructor(fragment: SettingsFragment, task: CountdownTask) : this(0, fragment)

    constructor(fragment: SettingsFragment) : this(1, fragment)

    override fun run() {
        when (mode) {
            0 -> {
                val fragment = this.fragment
                try {
                    val count = fragment.count
                    if (count != null) {
                        // The count drops by one per tick and finishes at 0. For example, a count
                        // of 3 ticks to 2, then 1, then 0, and the third tick cancels the timer.
                        if (count > 1) {
                            fragment.count = count - 1
                            fragment.updateStageLabels()
                        } else {
                            fragment.count = 0
                            fragment.refreshTimer.cancel()
                            // The profile is submitted only if the dialog is still showing and
                            // paused is set.
                            if (fragment.dialog2.isShowing && fragment.paused) {
                                fragment.setFetchState(FetchState.FETCHING)
                                fragment.submitProfile()
                            }
                        }
                    } else {
                        // Without a count there is nothing to tick down, so the timer stops.
                        fragment.refreshTimer.cancel()
                    }
                } catch (e: Exception) {
                    Logger.instance.logError(e, Utils.appendDecodedAndError(-8854964465980423107L, StringBuilder(), e))
                }
            }
            else -> {
                val fragment = this.fragment
                // With no container the rows are skipped, but the next tick is still scheduled.
                if (fragment.container != null) {
                    try {
                        // Refresh the status rows, then schedule the next tick.
                        fragment.putSetting(StringDecoder.decode(-8855067613915003843L), SettingsFragment.describeInternetState())
                        fragment.putSetting(StringDecoder.decode(-8855067678339513283L), fragment.describeStatus())
                        fragment.updateSummaries()
                        fragment.updateStatusViews(fragment.readStoredMode())
                    } catch (ignored: Throwable) {}
                }
                // The runnable reposts itself every 1000 ms with no stop condition here, so it
                // repeats until it is removed from mainHandler.
                fragment.mainHandler.postDelayed(this, 1000L)
            }
        }
    }
}
