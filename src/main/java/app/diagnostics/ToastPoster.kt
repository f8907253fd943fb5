package app.diagnostics

import android.content.Context
import android.widget.Toast

/** Shows [text] as a toast when run; [duration] is Toast.LENGTH_SHORT (0) or LENGTH_LONG (1). */
class ToastPoster(val duration: Int, val context: Context, val text: String) : Runnable {
    override fun run() {
        Toast.makeText(context, text, duration).show()
    }
}
