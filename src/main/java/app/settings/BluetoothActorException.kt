package app.settings

/** The result of a device request made for the settings (DeviceHttpResult, DeviceHttpResultB). */
sealed interface BluetoothActorException
