/*
 * A click listener for a dialog button that performs no action for any kind value.
 */
package app.settings

import android.content.DialogInterface

class DialogDismissListener(
    private val kind: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> Unit
            else -> Unit
        }
    }
}
