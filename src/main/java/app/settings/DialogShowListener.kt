/*
 * Finishes setting up an AlertDialog once it appears: it applies text sizes, sizes the window,
 * marks a dialog as showing in AppState, and starts a DialogCoroutine. The launched job is written
 * to the shared jobRef so that DismissListener kind 0 can cancel it when the dialog closes.
 */
package app.settings

import android.content.Context
import android.content.DialogInterface
import android.util.DisplayMetrics
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import app.hints.DialogFactory
import app.tracking.AppState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal class DialogShowListener(
    private val dialog: AlertDialog,
    private val metrics: DisplayMetrics,
    private val jobRef: Ref.ObjectRef<Job?>,
    private val owner: SettingsFragment,
    private val startTime: Long,
    private val title: String,
    private val messageView: TextView,
    private val context: Context,
) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface?) {
        DialogFactory.applyTextSizes(dialog)
        try {
            // Width is 80% of the screen, e.g. 1080 pixels gives 864; errors are swallowed so the
            // coroutine still starts.
            dialog.window
                ?.setLayout(
                    (metrics.widthPixels * 0.8f)
                        .toInt(),
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
        } catch (t: Throwable) {
        }
        AppState.dialogShowing = true
        // Because the job is on the fragment's lifecycleScope, it also ends when that lifecycle is
        // destroyed.
        jobRef.element = owner.lifecycleScope.launch(
            block = DialogCoroutine(
                dialog,
                startTime,
                title,
                messageView,
                context,
                owner,
            ),
        )
    }
}
