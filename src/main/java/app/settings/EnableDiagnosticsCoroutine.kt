/*
 * Stores true under one of two decoded keys, chosen by the enable flag, then shows a short toast.
 * The flag picks which key is written, not the value written.
 */
package app.settings

import android.widget.Toast
import app.setup.DeviceHelper
import app.debuglog.Utils
import app.strings.StringDecoder
import kotlinx.coroutines.CoroutineScope

class EnableDiagnosticsCoroutine(
    private val host: SettingsFragment,
    private val enable: Boolean
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val key = StringDecoder.a(if (enable) -8854663418837744579L else -8854663496147155907L)
        val context = host.N()
        val value = true
        DeviceHelper.putPrefBoolean(context, key, value)
        val msgId = -8854663650765978563L
        Utils.showToast(msgId, host.N(), Toast.LENGTH_SHORT)
    }
}
