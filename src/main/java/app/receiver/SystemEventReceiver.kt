package app.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.settings.FirmwareSettingsFragment
import org.velneno.hwgps.MainActivity

/**
 * One receiver class for several registrations; [kind] picks what a broadcast does with [target].
 * Kind 8: MainActivity's runtime receiver, which hands the broadcast to the activity's intent
 * handling (an extra there brings the pager back to the first tab). Kind 1: the firmware screen's
 * Wi-Fi scan results; the module's hotspot is named by its 12-hex-digit address.
 */
class SystemEventReceiver(val target: Any, val kind: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (kind) {
            8 -> (target as MainActivity).handleIntent(intent)
            1 -> {
                val fragment = target as FirmwareSettingsFragment
                fragment.wifiManager.scanResults.firstOrNull { it.SSID.matches(Regex("[0-9A-Fa-f]{12}")) }
                    ?.let { fragment.ssid = it.SSID }
            }
        }
    }
}
