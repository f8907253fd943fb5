/*
 * Cache event carrying a DeviceConfiguration; equality and hash defer to that configuration, so
 * two events match when their configurations compare equal field by field.
 */
package app.device.model

import app.strings.StringDecoder

class DeviceConfigChanged(
    val config: DeviceConfiguration,
) : CacheEvent() {
    override fun toString() = "${StringDecoder.decode(-8854700686268971971L)}$config)"

    override fun hashCode() = config.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeviceConfigChanged) return false
        if (config != other.config) return false
        return true
    }
}
