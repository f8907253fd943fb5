package app.diagnostics

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The file log: the tree planted while file logging is on, and the scope its upload runs on. */
object LogUploader {
    @Volatile var appContext: Context? = null
    @Volatile var fileLogger: FileLogger? = null
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** A long toast, posted to the main thread. */
    fun showToast(context: Context, text: String) {
        Handler(Looper.getMainLooper()).post(ToastPoster(Toast.LENGTH_LONG, context, text))
    }
}
