/*
 * Emits one BluetoothCommand carrying the given payload through the summary fragment's view model,
 * framed by the UBX request and done types, with no callback.
 */
package app.settings

import app.device.model.BluetoothCommand
import app.device.model.CommandType2
import kotlinx.coroutines.CoroutineScope

class SendCommandLambda(val activity: SummaryFragment, val payload: ByteArray) :
    suspend (CoroutineScope) -> Unit {

    init {
        CommandType2.OTA_REQUEST
        CommandType2.OTA_REQUEST
    }

    override suspend fun invoke(scope: CoroutineScope) {
        activity.viewModel.emitSignal(BluetoothCommand(payload, CommandType2.UBX_COMMAND_REQUEST, CommandType2.UBX_COMMAND_DONE, false, null))
    }
}
