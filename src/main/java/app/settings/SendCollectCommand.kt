package app.settings

import app.device.model.BluetoothCommand
import app.device.model.CommandType2

/**
 * Hands the payload and its callbacks to the fragment's dialog service as a BluetoothCommand.
 */
class SendCollectCommand(
    private val service: SettingsFragment,
    private val payload: ByteArray,
    private val callback: CommandType2,
    private val errorCallback: CommandType2
) {
    fun run() {
        val dialogService = service.dialog()
        // Every command built here gets the same false and null values.
        dialogService.send(BluetoothCommand(payload, callback, errorCallback, false, null))
    }
}
