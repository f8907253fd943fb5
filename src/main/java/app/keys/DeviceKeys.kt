package app.keys

import app.device.model.DeviceConfiguration

object DeviceKeys {
    /**
     * The module's serial, firmware build and boot count: the key changes when the module restarts
     * on new firmware (FirmwareUpdater confirms an install by it). Null without a serial.
     */
    fun formatDeviceKey(info: DeviceConfiguration?): String? {
        val serial = info?.serialNumber ?: return null
        return serial + "/" + info.fwVersion?.code + "/" + info.reboots
    }
}
