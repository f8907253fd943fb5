/*
 * Routes a view click to one of several actions on an untyped target, chosen by the integer kind.
 * Kind 0 toggles a log fragment's reset button and restarts its timer. Kind 1 forwards the click
 * to a switch. Kind 2 fires a button preference's change listener. Every other kind dismisses a
 * dialog held in a Ref. Each cast sits outside any try, so a target that does not match its kind
 * throws ClassCastException.
 */
package app.settings

import android.view.View
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref
import org.velneno.hwgps.fragments.button.CustomButtonPreference

class ClickDispatcher(val target: Any, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                val fragment = target as LogFragment
                try {
                    fragment.resetTimerButton.visibility =
                        if (fragment.resetTimerButton.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                    if (fragment.resetTimerButton.visibility == View.VISIBLE) {
                        val timer = fragment.timer
                        try { fragment.resetTimerButton.removeCallbacks(timer) } catch (_: Throwable) {}
                        // Removing the timer first leaves at most one pending run, so the timer
                        // always fires 30 s after the latest reveal.
                        fragment.resetTimerButton.postDelayed(timer, 30_000L)
                    }
                } catch (_: Throwable) {}
            }
            1 -> {
                (target as SwitchCompat).performClick()
            }
            2 -> {
                val button = target as CustomButtonPreference

                // A busy preference ignores the click, so no change is reported.
                if (!button.busy) {
                    button.callChangeListener(button.value)
                }
            }
            else -> {
                // Every kind other than 0, 1 and 2 reaches this branch, so the target must be a
                // Ref holding an AlertDialog.
                val dialogHolder = target as Ref.ObjectRef<*>
                ((dialogHolder.element) as AlertDialog).dismiss()
            }
        }
    }
}
