package app.settings

import android.content.DialogInterface

/**
 * The status page's dialogs: kind 0 confirms the tracker reset (ActionFunction 4), kind 1 is the
 * status menu, whose rows ActionFunction builds in the order of DiagnosticsActionTask 0-2 (logging,
 * DR test, antispoof) followed by the reset, which asks for confirmation first.
 */
class ConfirmDialogClickListener(private val kind: Int, private val owner: SummaryFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            0 -> DiagnosticsActionTask(3, owner).invoke()
            else -> if (which in 0..2) DiagnosticsActionTask(which, owner).invoke() else ActionFunction(4, owner).invoke()
        }
    }
}
