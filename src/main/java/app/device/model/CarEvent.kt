package app.device.model

/** Commands sent to a device session (BluetoothCommand, OtaBridgeCommand). */
sealed class CarEvent

/** Asks the device session to read the module's settings again (sent 4 s after a settings change). */
object SourceAction : CarEvent() {
    override fun toString() = "SourceAction"
}
