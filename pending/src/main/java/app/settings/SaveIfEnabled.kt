package app.settings

import app.device.model.CommandType2
import kotlinx.coroutines.CoroutineScope

class SaveIfEnabled(private val fragment: SettingsFragment, private val payload: ByteArray) {

	suspend operator fun invoke(scope: CoroutineScope) {
		// Without a connected module the payload is dropped and nothing happens.
		if (fragment.checked) {
			fragment.uploadFirmware(payload, CommandType2.CONFIG_WRITE_REQUEST, CommandType2.CONFIG_WRITE_DONE)
		}
	}
}
