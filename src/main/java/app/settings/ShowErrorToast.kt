/*
 * Reports an exception by unchecking the switch whose key the flag selects, then showing a long
 * toast made of a fixed prefix and the exception message.
 */
package app.settings

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import app.strings.StringDecoder as NonRestartableChannel

class ShowErrorToast(private val host: SettingsFragment, private val flag: Boolean, private val error: Exception) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val key = NonRestartableChannel.decode(if (flag) -8855064126401559491 else -8855064203710970819)
        host.setSwitchChecked(key, false)
        Toast.makeText(host.requireContext(), NonRestartableChannel.decode(-8855064272430447555) + error.message, Toast.LENGTH_LONG).show()
    }
}
