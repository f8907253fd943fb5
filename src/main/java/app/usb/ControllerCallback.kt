package app.usb

/**
 * The session callbacks DeviceSyncJob hands AssistFeeder: ids 0, 2, 4, 5 ask whether the link is
 * usable, 1 and 3 queue a config re-read. ConfigFlagTask serves a USB session, ConfigFlagTask2 a
 * BLE one.
 */
class ControllerCallback<R>(private val owner: DeviceSession, private val kind: Int) : () -> R {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): R = when (owner) {
        is UsbSerialMonitor -> ConfigFlagTask(owner, kind).invoke()
        else -> ConfigFlagTask2(owner as BluetoothGpsConnection, kind).invoke()
    } as R
}
