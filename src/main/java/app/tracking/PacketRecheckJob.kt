/*
 * Runs one probe of the resolved endpoint and reports it to FusionGate as a PACKET event. It does
 * nothing when no endpoint is configured; FusionMonitor launches it for both packet and local
 * rechecks.
 */
package app.tracking

import android.content.Context
import app.log.Logger

class PacketRecheckJob (private val context: Context) {
    suspend operator fun invoke() {
        val endpoint = OsrmSettings.resolveSettings(context) ?: return
        val result: Probe = FusionMonitor.runProbe(
            context = context,
            endpoint = endpoint,
        )

        Logger.instance.e("FusionMonitor: packet recheck -> %s", result.result.label)
        FusionGate.onTrigger(
            result.result == FusionStatus.OK,
            ServerEvent.PACKET
        )
    }
}
