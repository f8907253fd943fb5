package app.settings

import app.ui.activation.ActionType
import app.ui.activation.FailedState
import kotlinx.coroutines.coroutineScope

/** Fetches the registration QR code for the module's serial (the QR button's job). */
class FetchTask(private val owner: SettingsFragment) {
    suspend fun run() = coroutineScope {
        val serial = owner.deviceInfo?.serialNumber ?: owner.deviceSerial
        if (serial.isNullOrBlank()) {
            owner.setState(FailedState("Серийный номер модуля не получен", ActionType.FIND_MODULE))
            return@coroutineScope
        }
        owner.qrFetch(this, serial)
    }
}
