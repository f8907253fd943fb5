package app.settings

import android.content.Context
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.CoroutineScope

/** The pairing dialog's wait for the phone (runPhoneWait); [title] is the bound address shown. */
class DialogCoroutine(
    private val dialog: AlertDialog,
    private val startTime: Long,
    private val title: String,
    private val messageView: TextView,
    private val context: Context,
    private val owner: SettingsFragment,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scope.runPhoneWait(dialog, startTime, title, messageView, context, owner)
    }
}
