package app.settings

import android.widget.LinearLayout
import android.widget.Toast
import app.network.AdditionalMessageState
import app.network.CodeMessageState
import app.network.FlaggedMessageState
import kotlinx.coroutines.CoroutineScope
import registration.RegistrationFailed

// The UI steps of ResolveAddressJob (registering the module serial on the tracking server). Each
// runs on the main thread; [withSuffix] picks which of the two tracking switches a failure turns off.

private fun SettingsFragment.trackingSwitchKey(withSuffix: Boolean): String =
    app.strings.StringDecoder.decode(if (withSuffix) -8855064126401559491L else -8855064203710970819L)

private fun SettingsFragment.tell(text: String) {
    if (isAdded) Toast.makeText(requireContext(), text, Toast.LENGTH_LONG).show()
}

/** No module serial is known yet: nothing can be registered. */
class NoSerialTask(private val host: SettingsFragment, unused: Any?, private val withSuffix: Boolean) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        host.setSwitchChecked(host.trackingSwitchKey(withSuffix), false)
        host.tell("Серийный номер модуля ещё не получен")
    }
}

/** The serial is registered on the server already: EnableDiagnosticsCoroutine stores its flag and says so. */
class RegisteredTask(private val host: SettingsFragment, unused: Any?, private val withSuffix: Boolean) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = EnableDiagnosticsCoroutine(host, withSuffix)(scope)
}

/** The serial is not registered: registration starts (ShowDiagnosticsCoroutine's toast). */
class RegisteringTask(private val host: SettingsFragment, unused: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = ShowDiagnosticsCoroutine(host)(scope)
}

/** Shows the server's answer to the registration; a refused one turns the switch off. */
class RegistrationResultTask(
    private val result: Any?,
    private val withSuffix: Boolean,
    private val host: SettingsFragment,
    private val container: LinearLayout,
    unused: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val text = when (result) {
            is FlaggedMessageState -> result.message
            is AdditionalMessageState -> result.message
            is CodeMessageState -> {
                host.setSwitchChecked(host.trackingSwitchKey(withSuffix), false)
                result.message
            }
            else -> result?.toString() ?: return
        }
        host.tell(text)
    }
}

/** The registration check itself failed. */
class RegistrationFailedTask(
    private val host: SettingsFragment,
    private val withSuffix: Boolean,
    private val status: RegistrationFailed,
    unused: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        host.setSwitchChecked(host.trackingSwitchKey(withSuffix), false)
        host.tell(status.message)
    }
}

/** The tracking server in the settings is not one that registers devices. */
class UnsupportedValueTask(private val host: SettingsFragment, unused: Any?, private val withSuffix: Boolean) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        host.setSwitchChecked(host.trackingSwitchKey(withSuffix), false)
        host.tell("Этот сервер отслеживания не регистрирует устройства")
    }
}
