package app.settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

class SaveIfEnabled(private val fragment: SettingsFragment, private val payload: ByteArray) {

	suspend operator fun invoke(scope: CoroutineScope) {
		// When the service is disabled the payload is dropped and nothing happens.
		if (fragment.isServiceEnabled()) {
			fragment.textSizes(payload)
		}
	}

	/** The same in a scope of its own (ConfigFileLoader). */
	suspend fun run() = coroutineScope { invoke(this) }
}
