/*
 * On a long click, copies a TextView's trimmed text to the system clipboard with a fixed label and
 * shows a toast.
 */
package app.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.view.View
import android.widget.TextView
import app.debuglog.Utils
import app.strings.StringDecoder as StringTable

internal class CopyTextOnLongClick(private val textView: TextView, private val owner: SettingsFragment) : View.OnLongClickListener {
    override fun onLongClick(view: View?): Boolean {
        val copied: String
        val text = textView.text
        // Null text falls back to a table string; trimming makes whitespace-only text count as
        // empty.
        copied = text?.toString()?.trim()?.toString() ?: StringTable.get(-8854656400861182915L)
        // Returning false leaves an empty long click unconsumed; true marks it handled.
        return if (copied.length <= 0) false else {
            val label = StringTable.get(-8854656405156150211L)
            val clipboard = owner.N().getSystemService(StringTable.get(-8855155995752020931L)) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText(label, copied))
            Utils.showToast(-8855156339349404611L, owner.N(), 0)
            true
        }
    }
}
