/*
 * Dispatches each tracking sample by kind: kind 0 posts ShowDialogRunnable kind 3 to the UI
 * thread, and any other kind applies MainActivity's pending update.
 */
package app.settings

import app.tracking.SampleListener
import app.tracking.UpdatesSnapshot
import org.velneno.hwgps.MainActivity

internal class Actions(
    private val target: Any,
    private val kind: Int
) : SampleListener {
    override fun onSample(snapshot: UpdatesSnapshot) {
        when (kind) {
            0 -> {
                // Kind 0 needs a SettingsFragment target; nothing is posted when h() returns null.
                val target = this.target as SettingsFragment
                target.h()
                    ?.runOnUiThread(
                        ShowDialogRunnable(target, 3)
                    )
            }

            else -> MainActivity.applyPendingUpdate(target as MainActivity)
        }
    }
}
