package app.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.velneno.hwgps.MainActivity

/**
 * One receiver class for several registrations; [kind] picks what a broadcast does with [target].
 * Kind 8: MainActivity's runtime receiver, which hands the broadcast to the activity's intent
 * handling (an extra there brings the pager back to the first tab).
 */
class SystemEventReceiver(val target: Any, val kind: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (kind) {
            8 -> (target as MainActivity).handleIntent(intent)
        }
    }
}
