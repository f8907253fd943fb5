package app.diagnostics

import android.content.Context
import android.util.Log
import app.log.Tree
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A log tree that appends every line to one file in the app's files folder, so that the log can
 * be handed to the uploader when file logging is turned off.
 */
class FileLogger(context: Context) : Tree() {

    val file: File = File(context.filesDir, "app_log_" + System.currentTimeMillis() + ".txt")

    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    override fun f(priority: Int, tag: String?, message: String, t: Throwable?) {
        val level = when (priority) {
            Log.ERROR -> 'E'
            Log.WARN -> 'W'
            Log.INFO -> 'I'
            else -> 'D'
        }
        synchronized(this) {
            file.appendText("${stamp.format(Date())} $level ${tag ?: "-"}: $message\n")
        }
    }
}
