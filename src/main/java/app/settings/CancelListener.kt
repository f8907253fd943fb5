package app.settings

import android.content.DialogInterface

/** A dialog cancelled by back or an outside tap runs [onDone] (kind 2: NavDialogs' coordinates dialog). */
class CancelListener(private val onDone: (() -> Unit)?, private val kind: Int) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        onDone?.invoke()
    }
}
