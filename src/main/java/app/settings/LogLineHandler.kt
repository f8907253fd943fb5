/*
 * A one-argument callback whose kind decides how a value reaches a LogFragment's log. Kind 0
 * prepends a tracked location's description to the log view. Kind 1 appends non-empty strings
 * directly. Kind 2 posts a timestamped DelayedLogRunnable to the UI thread, and any other kind
 * posts a plain one.
 */
package app.settings

import app.device.model.BaseFix
import app.device.model.TrackedLocation
import app.strings.StringDecoder

class LogLineHandler(val owner: LogFragment, val kind: Int) : Function1<Any?, Unit> {
    override fun invoke(v: Any?) {
        when (kind) {
            0 -> {
                val fix = v as BaseFix?
                if (fix is TrackedLocation) {
                    // Only TrackedLocation fixes are counted and shown. Null and other fix types
                    // are ignored.
                    owner.pollCount.getAndIncrement()
                    val totalLength = owner.logView.lineCount
                    // lineCount counts laid-out lines. Below 100, the new text is only prepended.
                    // At 100 or more, everything after the last separator is dropped first, which
                    // keeps the view bounded.
                    if (totalLength < 100) {
                        owner.logView.text = (fix.formatDescription() + StringDecoder.decode(-8854985872097426371L)) + owner.logView.text
                    } else {
                        // Keep the log bounded: drop the tail before prepending the new line
                        val fullText = owner.logView.text.toString()
                        owner.logView.text = (fix.formatDescription() + StringDecoder.decode(-8854985979471608771L)) +
                            fullText.substringBeforeLast(StringDecoder.decode(-8854986039601150915L))
                    }
                }
            }
            1 -> {
                val s = v as String?
                if (!s.isNullOrEmpty()) { owner.appendLog(s) }
            }
            2 -> {
                // The cast throws if v is not a String.
                v as String
                // A null activity drops the message silently.
                owner.activity?.runOnUiThread(DelayedLogRunnable(owner, v, 1))
            }
            else -> {
                v as String
                owner.activity?.runOnUiThread(DelayedLogRunnable(owner, v, 0))
            }
        }
    }
}
