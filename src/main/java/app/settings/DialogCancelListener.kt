package app.settings

import android.content.DialogInterface

/**
 * Both modes report false to the optional callback; only modes other than 0 also dismiss the
 * dialog explicitly.
 */
class DialogCancelListener(private val mode: Int, private val callback: ((Boolean) -> Unit)?) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (mode) {
            0 -> {
                callback?.invoke(false)
            }
            else -> {
                callback?.invoke(false)
                // 关闭对话框
                dialog.dismiss()
            }
        }
    }
}
