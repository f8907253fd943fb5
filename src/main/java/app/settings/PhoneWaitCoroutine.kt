/*
 * Polls once a second for a phone paired to boundAddress since startedAt, while the coroutine is
 * active and the dialog is showing. Each pass updates the status text. When a pairing with an IP
 * appears, it applies a setting built from the host's current settings, waits 1.5 s, dismisses the
 * dialog and returns.
 */
package app.settings

import android.content.Context
import android.widget.TextView
import app.tracking.AppState
import app.tracking.OsrmSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import app.strings.StringDecoder

suspend fun CoroutineScope.runPhoneWait(
    dialog: androidx.appcompat.app.AlertDialog,
    startedAt: Long,
    boundAddress: String?,
    statusText: TextView,
    ctx: Context,
    host: SettingsFragment
) {
    while (isActive && dialog.isShowing) {
        val pairing = AppState.findPairing(boundAddress, startedAt)
        val phoneIp = pairing?.ip
        // Elapsed whole seconds. The text shows negatives as 0, for example when the clock moves
        // backwards.
        val waited = (System.currentTimeMillis() - startedAt) / 1000
        statusText.text = when {
            // A manual URL takes precedence over both the connected text and the waiting text.
            OsrmSettings.getManualUrl(ctx) != null ->
                "Задан ручной адрес — автопоиск выключен, связь окно не увидит. Закройте «Готово»"
            phoneIp != null -> "Телефон подключён ✓"
            else -> "Отсканируйте код в HW Fusion · ждём телефон… ${waited.coerceAtLeast(0)} с"
        }
        if (phoneIp != null) {
            host.applySetting(StringDecoder.decode(-8855046203503033283L), host.currentSettings())
            delay(1500)
            // The user may have closed the dialog during the delay, so it is dismissed only if
            // still showing.
            if (dialog.isShowing) dialog.dismiss()
            return
        }
        delay(1000)
    }
}
