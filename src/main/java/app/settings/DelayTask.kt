/*
 * A callback that switches on kind. Kind 0 toasts a message chosen by the Boolean result and
 * re-enables a preference button. Kind 1 passes a Boolean acknowledgement for an assist part to
 * the trace. Kind 2 writes an AssistLogEntry to the trace as a disk record and warns on failed
 * outcomes. Any other kind does nothing.
 */
package app.settings

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.sync.AssistLogEntry
import app.sync.AssistPart
import app.log.Logger
import app.usb.AssistTrace
import app.strings.StringDecoder
import org.velneno.hwgps.fragments.button.CustomButtonPreference

/**
 * The first and second arguments and the invoked value are cast according to kind, so a mismatched
 * pairing throws ClassCastException only when invoked, not when constructed.
 */
internal class DelayTask(private val kind: Int, private val first: Any, private val second: Any?) : (Any) -> Unit {
    override fun invoke(value: Any) {
        when (kind) {
            0 -> {
                val fragment = first as FirmwareSettingsFragment
                val preference = second as CustomButtonPreference
                val enabled = value as Boolean
                val context = fragment.requireContext()
                val message = StringDecoder.decode(if (enabled) -8855046143373491139L else -8855046177733229507L)
                // Posting to the main looper lets the toast show even when this callback runs off
                // the main thread.
                Handler(Looper.getMainLooper()).post { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
                fragment.requireActivity().runOnUiThread { preference.isEnabled = true }
            }
            1 -> {
                val trace = first as AssistTrace
                val part = second as AssistPart
                trace.ackPart(part.code, value as Boolean)
            }
            2 -> {
                val trace = first as AssistTrace
                val probe = second as String?
                val entry = value as AssistLogEntry
                // Empty lists become "-" and items join with "+", so a list [a, b] is written as
                // a+b; null fields are also written as "-".
                trace.emit(
                    "disk",
                    "src" to entry.src,
                    "took" to entry.took,
                    "out" to entry.outcome,
                    "got" to (if (entry.got.isEmpty()) listOf("-") else entry.got).joinToString("+"),
                    "skip" to (if (entry.skipped.isEmpty()) listOf("-") else entry.skipped).joinToString("+"),
                    "age" to (entry.age ?: "-"),
                    "probe" to (probe ?: "-"),
                    "at" to (entry.at ?: "-")
                )
                // Anything other than a clean result or no data is reported as a fallback failure
                if (entry.outcome != "ok" && entry.outcome != "none") {
                    Logger.warn("DiskAssistFallback: " + entry.src + " failed: " + entry.outcome)
                }
            }
        }
    }
}
