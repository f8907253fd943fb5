/*
 * Shows a short toast for a fixed message id, using the value from the host's N().
 */
package app.settings

import android.widget.Toast
import app.debuglog.Utils
import kotlinx.coroutines.CoroutineScope

class ShowDiagnosticsCoroutine(
    private val host: SettingsFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val msgId = -8855048561440078787L
        Utils.showToast(msgId, host.N(), Toast.LENGTH_SHORT)
    }
}
