/*
 * Runs one of three callbacks on a single argument, chosen by kind and using the stored context.
 * Kind 0 reads a boolean preference named by the argument, defaulting to false. Kind 1 reports
 * whether the named package has a receiver for the FIND_ME broadcast action. Any other kind turns
 * a map-matching fallback event into a tag and key/value fields, logs them, and emits them to
 * DrEventLog.
 */
package app.device

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import app.log.Logger
import app.setup.DeviceHelper
import app.tracking.DrEventLog
import app.tracking.EndedState
import app.tracking.MmEvent
import app.tracking.OsrmSettings
import app.tracking.StartedState
import kotlin.Function1

public class FusionCallbacks(
    public val context: Context,
    public val kind: Int,
) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any =
        when (kind) {
            0 -> {
                DeviceHelper.getPrefBoolean(
                    context,
                    p1 as String,
                    false,
                )
            }
            1 -> {
                val pkg = p1 as String
                // Any failure during the query counts as having no receiver.
                val hasReceiver = try {
                    val intent = Intent("ru.hwgps.fusion.action.FIND_ME").setPackage(pkg)
                    // A non-empty result means at least one receiver in that package matches the
                    // intent.
                    context.getPackageManager().queryBroadcastReceivers(
                        intent,
                        0,
                    ).isNotEmpty()
                } catch (e: Throwable) {
                    false
                }
                hasReceiver
            }
            else -> {
                val ev = p1 as MmEvent
                // Both event kinds report whether fusion runs locally on the head unit ("hu") or
                // on the phone.
                val source = if (OsrmSettings.isLocalHu(context)) "hu" else "phone"
                // This when has no else branch, so StartedState and EndedState are the only
                // MmEvent cases it needs to cover. Millisecond fields are divided by 1000, so
                // 45000 ms becomes 45, and a null via becomes "-".
                val (tag, fields) = when (ev) {
                    is StartedState -> "mm_fallback" to listOf(
                        "reason" to ev.reason,
                        "errs" to ev.consecutive,
                        "seen" to (if (ev.seen) 1 else 0),
                        "fusion" to source,
                        "retry_s" to (ev.retryMs / 1000),
                    )
                    is EndedState -> "mm_fallback_end" to listOf(
                        "result" to ev.result,
                        "by" to (if (ev.manual) "manual" else "auto"),
                        "after_s" to (ev.afterMs / 1000),
                        "fusion" to source,
                        "via" to (ev.via?.label ?: "-"),
                        "checks" to ev.checks,
                        "srv_fail" to ev.serverFails,
                    )
                }
                // Fields are joined as space-separated k=v pairs, for example "errs=3 seen=1".
                Logger.info(
                    "FusionMonitor: %s %s",
                    tag,
                    fields.joinToString(" ") { (k, v) ->
                        "$k=$v"
                    },
                )
                // The event is stamped with SystemClock.elapsedRealtime(), which counts from boot.
                DrEventLog.emitWithCap(
                    SystemClock.elapsedRealtime(),
                    tag,
                    fields,
                )
                Unit
            }
        }
}
