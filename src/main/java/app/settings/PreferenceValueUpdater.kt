package app.settings

import android.view.View
import android.widget.TextView
import android.widget.Toast

/**
 * Hands the text typed into a row's edit dialog to the row's handler. A handler that returns false
 * refused the value: the row keeps its text and a toast says so; otherwise the row shows the value.
 */
class PreferenceValueUpdater(
    private val callback: (Any?) -> Any?,
    private val key: String,
    private val fragment: SettingsFragment,
    private val anchor: View,
    private val valueView: TextView,
) : PermissionPromptListener {
    override fun invoke(text: String) {
        val accepted = callback(text)
        if (accepted == false) {
            Toast.makeText(fragment.requireContext(), "Недопустимое значение: $text", Toast.LENGTH_SHORT).show()
            return
        }
        valueView.text = text
    }
}
