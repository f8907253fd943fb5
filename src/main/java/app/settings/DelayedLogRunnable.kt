/*
 * Appends a message to a LogFragment's log. Kind 0 appends it unchanged. Any other kind first
 * formats it with a timestamp and a tag into one line. LogLineHandler posts these runnables to the
 * UI thread.
 */
package app.settings

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import app.strings.StringDecoder

class DelayedLogRunnable(
    val owner: LogFragment,
    val message: String,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                owner.appendLog(message)
            }
            else -> {
                val tag = StringDecoder.decode(-8854986628011670467L)
                val logTag = tag
                val ts = SimpleDateFormat(
                    StringDecoder.decode(-8854985605809454019L),
                    Locale.getDefault()
                ).format(Date())
                // The format arguments are timestamp, tag and message, in that order. The
                // timestamp uses the default locale, while the line format uses Locale.US.
                val line = String.format(Locale.US, StringDecoder.decode(-8854985644464159683L), ts, logTag, message)
                owner.appendLog(line)
            }
        }
    }

}
