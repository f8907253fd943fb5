/*
 * After a 15 second suspension, reports the local-mode connection state by choosing one of four
 * decoded messages, logging it and showing it as a long toast. It then calls service.Q1 only when
 * service.s() is true.
 */
package app.settings

import android.content.Context
import android.widget.Toast
import app.log.Logger
import app.tracking.AppState
import app.tracking.ConnectionTracker
import app.tracking.OsrmSettings
import app.tracking.PairKeyManager
import kotlinx.coroutines.delay
import app.strings.StringDecoder

/**
 * Waits 15 seconds; in local mode, reports the connection state
 * in the log and in a toast.
 */
class LocalCollectToast(
    private val context: Context,
    private val startTime: Long,
    private val service: SettingsFragment
) {

    suspend fun run() {
        delay(15_000L)
        // No report is made when no pair key is stored or the mode is not local.
        val pairKey = PairKeyManager.loadPairKey(context) ?: return
        if (OsrmSettings.getMode(context) != "local") return

        val hadSuccess = ConnectionTracker.lastSuccessTime >= startTime ||
            AppState.lookupRoute(pairKey, startTime) != null
        // Takes precedence over hadSuccess; with equal timestamps, the HU check still wins.
        val huCheckedNow = ConnectionTracker.lastHuTime >= startTime &&
            ConnectionTracker.lastHuTime >= ConnectionTracker.lastSuccessTime
        val msg = when {
            huCheckedNow -> StringDecoder.decode(-8854992911548824515L)
            hadSuccess -> StringDecoder.decode(-8854993207901567939L)
            // Reached only when neither flag holds; picked when the normalized base URL is null.
            OsrmSettings.normalizeLocalUrl2(OsrmSettings.getBaseUrl(context)) == null ->
                StringDecoder.decode(-8854993328160652227L)
            else -> StringDecoder.decode(-8854993534319082435L)
        }
        Logger.instance.e(StringDecoder.decode(-8854993667463068611L), msg)
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        if (service.s()) {
            service.Q1(StringDecoder.decode(-8854993774837251011L), service.Q0())
        }
    }
}
