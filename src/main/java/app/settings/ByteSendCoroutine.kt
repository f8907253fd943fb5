package app.settings

import app.device.model.BluetoothCommand
import app.device.model.CommandType2
import kotlinx.coroutines.CoroutineScope

/** Coroutine block that hands the payload and its two command types to the view model. */
class ByteSendCoroutine(
    private val fragment: CalibrationDialogFragment,
    private val payload: ByteArray,
    private val firstType: CommandType2,
    private val secondType: CommandType2,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The payload and both types are passed in constructor order. The scope argument is not
        // used.
        fragment.viewModel.emitSignal(BluetoothCommand(payload, firstType, secondType, false, null))
    }
}
