package app.device.model

/** Commands sent to a device session (BluetoothCommand, OtaBridgeCommand). */
sealed class CarEvent
