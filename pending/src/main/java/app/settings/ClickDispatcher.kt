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
