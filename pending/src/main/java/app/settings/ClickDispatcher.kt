// Branches of app/settings/ClickDispatcher.kt kept as text (pages): kinds 3-6 run Material internals
// (MaterialCalendar's month toggle, the TextInputLayout end-icon delegates: clear text, dropdown,
// password toggle); no caller creates these kinds and they cannot compile against the public API.
import android.text.method.PasswordTransformationMethod
import com.google.android.material.datepicker.l_2
import n1.d_2
import n1.k_2
import n1.w_2

            3 -> {
                (target as l_2).U()
            }
            4 -> {
                val editText = (target as d_2).i
                // With no edit text nothing is cleared and p() is not called.
                if (editText != null) {
                    editText.text?.clear()
                    target.p()
                }
            }
            5 -> {
                (target as k_2).t()
            }
            6 -> {
                val editText = (target as w_2).f
                if (editText != null) {
                    // Read before swapping the transformation method, then restored, so the cursor
                    // stays put.
                    val selection = editText.selectionEnd
                    if (target.f?.transformationMethod is PasswordTransformationMethod)
                        target.f.transformationMethod = null
                    else target.f.transformationMethod = PasswordTransformationMethod.getInstance()
                    // selectionEnd is -1 with no selection, which setSelection rejects.
                    if (selection >= 0) target.f.setSelection(selection)
                    target.p()
                }
            }

// ---- the built part of this class (moved here while it does not compile yet) ----
package app.settings

import android.view.View
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref
import org.velneno.hwgps.fragments.button.CustomButtonPreference

/**
 * kind picks the branch, and target must have the matching type or the cast throws
 * ClassCastException.
 */
class ClickDispatcher(val target: Any, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                val fragment = target as LogFragment
                try {
                    // Toggles visibility; the timer is armed only when the button becomes visible.
                    fragment.resetTimerButton.visibility =
                        if (fragment.resetTimerButton.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                    if (fragment.resetTimerButton.visibility == View.VISIBLE) {
                        val timer = fragment.timer
                        // Removing first keeps one pending timer, so repeated taps restart the 30
                        // s window instead of stacking.
                        try { fragment.resetTimerButton.removeCallbacks(timer) } catch (_: Throwable) {}
                        fragment.resetTimerButton.postDelayed(timer, 30_000L)
                    }
                } catch (_: Throwable) {}
            }
            1 -> {
                (target as SwitchCompat).performClick()
            }
            2 -> {
                val button = target as CustomButtonPreference

                if (!button.busy) {
                    button.callChangeListener(button.value)
                }
            }
            else -> {
                // element must already hold the dialog when the click arrives.
                val dialogHolder = target as Ref.ObjectRef<*>
                ((dialogHolder.element) as AlertDialog).dismiss()
            }
        }
    }
}
