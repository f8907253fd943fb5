package app.settings

import app.device.model.BluetoothCommand
import app.device.model.CommandType2
import e2.y_2

/** Coroutine block that hands the payload and its two command types to the view model. */
class ByteSendCoroutine(
    private val fragment: CalibrationDialogFragment,
    private val payload: ByteArray,
    private val firstType: CommandType2,
    private val secondType: CommandType2,
) : suspend (y_2) -> Unit {

    override suspend fun invoke(scope: y_2) {
        // The payload and both types are passed in constructor order. The scope argument is not
        // used.
        fragment.viewModel.sendImmediately(BluetoothCommand(payload, firstType, secondType, false, null))
    }
}
